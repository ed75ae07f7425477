/*
 * Computes a per-department transfer headcount for a report's preset index. calculate first finds
 * which row or column slot holds the department. It then builds filters for change category, data
 * status, date range and org scope, and queries the person-flow records. For each department and
 * employee it tallies how many inbound and outbound flows occurred. For each value row it merges
 * the tallies across the department's subtree and sums the chosen direction, minus the in/out
 * pairs of the same person. Subclasses supply only the change category, the direction slot and the
 * log name.
 */
package kd.hr.hrptmc.bizcorehr.business.preindex.service.hpfs;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.preindex.IPresetIndexService;
import kd.hr.hrptmc.business.preindex.model.PresetIndexBusinessServiceParam;
import kd.hr.hrptmc.business.repcalculate.org.model.AdminOrg;
import kd.hr.hrptmc.business.repdesign.info.AdminOrgSummaryInfo;

/**
 * 调动人数预置指标抽象基类
 * <p>
 * 同一自然人在统计范围内同时存在调入、调出记录时，成对的调入/调出相互抵消，不计入结果。
 */
public abstract class AbstractTransferPresetIndexService implements IPresetIndexService {
    private static final Log LOG = LogFactory.getLog(AbstractTransferPresetIndexService.class);

    /**
     * Query helper for the person-flow entity, shared by every subclass and instance; calculate
     * uses it only to run the dataset query.
     */
    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("hpfs_personflow_file");

    protected static final String ADMINORG_BOID = "adminorg.boid";
    private static final String ADMINORG_ID = "adminorg.id";
    protected static final String EMPLOYEE_ID = "employee.id";
    protected static final String FLOW_TYPE = "flowtype";
    /**
     * flowtype column values counted as inbound and outbound; any other value adds nothing to a
     * tally.
     */
    protected static final String FLOW_TYPE_IN = "1";
    protected static final String FLOW_TYPE_OUT = "2";
    /**
     * Positions inside each long[] tally: slot 0 counts inbound flows and slot 1 outbound flows,
     * and getFlowIndex must return one of them.
     */
    protected static final int FLOW_INDEX_IN = 0;
    protected static final int FLOW_INDEX_OUT = 1;
    protected static final String CHG_CATEGORY = "chgcategory";
    protected static final String FLOW_TIME = "flowtime";
    protected static final String QUERY_DATE = "querydate";
    private static final String DATA_STATUS = "datastatus";

    /**
     * Value for the equality filter on chgcategory, so each subclass reads only its own kind of
     * transfer record.
     */
    protected abstract long getChgCategory();

    /**
     * Tally slot whose counts are summed into each result row.
     */
    protected abstract int getFlowIndex();

    protected abstract String getServiceName();

    @Override
    public List<Object> calculate(PresetIndexBusinessServiceParam params) {
        // 记录该方法开始的时间戳
        long startTime = System.currentTimeMillis();
        String serviceName = getServiceName();

        LOG.info("[repcalculate] {} calculate params.getRowList():{}", serviceName, params.getRowList());
        LOG.info("[repcalculate] {} calculate params.getDimMap():{}", serviceName, params.getDimMap());
        LOG.info("[repcalculate] {} calculate params.getValueList():{}", serviceName, params.getValueList() != null ? params.getValueList().size() : 0);

        Map<String, Map<String, String>> dimMap = params.getDimMap();
        List<Object[]> valueList = params.getValueList();
        // The result starts as valueList.size() nulls, one per value row; rows that never match
        // stay null rather than 0.
        ArrayList<Object> resultList = new ArrayList<>(Arrays.asList(new Integer[valueList.size()]));
        // With no dimensions nothing is queried, and every result slot stays null.
        if (CollectionUtils.isEmpty(dimMap)) {
            return resultList;
        }

        AdminOrgSummaryInfo adminOrgSummaryInfo = params.getAdminOrgSummaryInfo();

        // 解析平台传输的字段对应的索引
        List<Integer> indexList = new ArrayList<>();
        // If no row or column field equals the department select field, indexList stays empty and
        // the dataset is never queried.
        parseSelectField(params, indexList);

        List<QFilter> qFilterList = new ArrayList<>();
        parseQFilter(params, qFilterList, adminOrgSummaryInfo);

        if (!CollectionUtils.isEmpty(indexList)) {
            // 预构建每个选定部门→其所有下级部门(含自身)的ID映射
            // 这样查询时按自然人去重，避免层级累加重复计数
            Map<Long, Set<Long>> orgSubtreeMap = buildOrgSubtreeMap(adminOrgSummaryInfo);

            // 额外查询 employee 维度，在业务层按自然人去重
            String selectProperties = String.join(",", ADMINORG_ID, EMPLOYEE_ID, FLOW_TYPE);
            String algoKey = serviceName + "_calculate";
            // Only department id, employee id and flow type are fetched; all counting and
            // de-duplication happen in memory afterwards.
            DataSet dataSet = SERVICE_HELPER.queryDataSet(algoKey, selectProperties, qFilterList.toArray(new QFilter[]{}));

            // 收集每个部门下每个自然人的调入/调出次数，供 addResultList 去重后求和
            Map<Long, Map<Long, long[]>> orgEmpFlowMap = collectOrgEmpFlowMap(dataSet);

            // 把结果装到resultList中
            addResultList(valueList, resultList, indexList, orgEmpFlowMap, orgSubtreeMap);
        }

        LOG.info("[repcalculate] {} calculate end resultList.size():{},costTime:{}", serviceName, resultList.size(), (System.currentTimeMillis() - startTime));
        return resultList;
    }

    /**
     * 预构建每个部门id → 它及其所有下级部门(含自身)id集合的映射
     * <p>
     * 用于在内存中按自然人去重，而不是靠层级累加，从而避免父子部门同时调动时重复计数。
     * subtreeMap.get(orgId) 返回的集合包含 orgId 自身，includeSubOrg = true 时还包含其全部下级部门 id。
     * </p>
     *
     * @param adminOrgSummaryInfo 维度信息
     * @return 部门 id → 部门树 id 集合 的映射；若未选定任何部门则为空 Map
     */
    private Map<Long, Set<Long>> buildOrgSubtreeMap(AdminOrgSummaryInfo adminOrgSummaryInfo) {
        // A null summary or an empty selection yields an empty map, which makes addResultList skip
        // every row.
        if (adminOrgSummaryInfo == null) {
            return new HashMap<>();
        }
        List<Long> selectedOrgIds = adminOrgSummaryInfo.getAdminOrgIds();
        if (CollectionUtils.isEmpty(selectedOrgIds)) {
            // 未选定任何部门，返回空映射
            return new HashMap<>();
        }
        // 初始化映射：每个部门先映射自身 id
        // 若 includeSubOrg = true，后续沿父级链向上遍历时再补充下级部门
        Map<Long, Set<Long>> subtreeMap = new HashMap<>();
        Map<Long, AdminOrg> adminOrgIdMap = adminOrgSummaryInfo.getAdminOrgIdMap();
        if (CollectionUtils.isEmpty(adminOrgIdMap)) {
            return subtreeMap;
        }

        // Keys come from adminOrgIdMap, not from selectedOrgIds, so only departments with loaded
        // details get a set.
        for (Long orgId : adminOrgIdMap.keySet()) {
            subtreeMap.computeIfAbsent(orgId, k -> new HashSet<>()).add(orgId);
        }

        // Without sub-org inclusion each set holds only its own id.
        if (!adminOrgSummaryInfo.getIncludeSubOrg()) {
            return subtreeMap;
        }
        for (Map.Entry<Long, AdminOrg> entry : adminOrgIdMap.entrySet()) {
            Long orgId = entry.getKey();
            AdminOrg adminOrg = entry.getValue();
            if (adminOrg == null) {
                continue;
            }
            // 沿父级链向上，把当前部门加入每个上级部门的集合
            Long parentId = adminOrg.getParentOrgId() == 0 ? null : adminOrg.getParentOrgId();
            while (parentId != null) {
                Set<Long> ancestorSet = subtreeMap.get(parentId);
                // The climb stops at the first ancestor that is not a loaded department, so
                // nothing above that gap receives the id.
                if (ancestorSet == null) {
                    break;
                }
                ancestorSet.add(orgId);
                AdminOrg ancestorOrg = adminOrgIdMap.get(parentId);
                if (ancestorOrg == null) {
                    break;
                }
                parentId = ancestorOrg.getParentOrgId() == 0 ? null : ancestorOrg.getParentOrgId();
            }
        }

        LOG.info("[repcalculate] {} buildOrgSubtreeMap includeSubOrg=true, selectedOrgIds={}, subtreeMap.size()={}",
                getServiceName(), selectedOrgIds, subtreeMap.size());
        return subtreeMap;
    }

    /**
     * 收集每个部门下每个自然人的调入/调出次数
     *
     * @param dataSet 查询结果
     * @return Map：部门id → (员工id → long[]{调入次数, 调出次数})
     */
    private Map<Long, Map<Long, long[]>> collectOrgEmpFlowMap(DataSet dataSet) {
        Map<Long, Map<Long, long[]>> orgEmpFlowMap = new HashMap<>();
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Object orgIdObj = row.get(ADMINORG_ID);
                Object empIdObj = row.get(EMPLOYEE_ID);
                Object flowTypeObj = row.get(FLOW_TYPE);
                // Rows missing any of the three values are dropped.
                if (orgIdObj == null || empIdObj == null || flowTypeObj == null) {
                    continue;
                }
                long orgId = HRJSONUtils.getLongValOfCustomParam(orgIdObj);
                long empId = HRJSONUtils.getLongValOfCustomParam(empIdObj);
                String flowType = flowTypeObj.toString();

                Map<Long, long[]> empFlowMap = orgEmpFlowMap.computeIfAbsent(orgId, k -> new HashMap<>());
                // A row whose flow type is neither 1 nor 2 still creates a zero tally for that
                // employee.
                long[] counts = empFlowMap.computeIfAbsent(empId, k -> new long[]{0, 0});
                if (FLOW_TYPE_IN.equals(flowType)) {
                    counts[FLOW_INDEX_IN]++;
                } else if (FLOW_TYPE_OUT.equals(flowType)) {
                    counts[FLOW_INDEX_OUT]++;
                }
            }
        } finally {
            // The dataset is closed in finally, so it is released even when reading a row throws.
            dataSet.close();
        }
        return orgEmpFlowMap;
    }

    /**
     * 解析平台传入的字段
     *
     * @param params 根据平台传出的参数
     * @param indexList 字段对应的索引列表
     */
    private void parseSelectField(PresetIndexBusinessServiceParam params, List<Integer> indexList) {
        List<String> rowList = params.getRowList();
        List<String> columnList = params.getColumnList();
        AdminOrgSummaryInfo adminOrgSummaryInfo = params.getAdminOrgSummaryInfo();
        // Without summary info there is no select field to match, so indexList stays empty.
        if (adminOrgSummaryInfo == null) {
            return;
        }
        String adminOrgSelectField = adminOrgSummaryInfo.getAdminOrgSelectField();
        // Indexes are positions in the row list followed by the column list. Example: rows [x,
        // org] with columns [y] give 1, and rows [x] with columns [org] give 1 + 0 = 1.
        int currIndex = 0;
        if (!CollectionUtils.isEmpty(rowList)) {
            for (int i = 0; i < rowList.size(); i++) {
                if (HRStringUtils.equals(adminOrgSelectField, rowList.get(i))) {
                    indexList.add(i);
                }
            }
            // 记录列的起始索引
            currIndex = rowList.size();
        }

        if (!CollectionUtils.isEmpty(columnList)) {
            for (int i = 0; i < columnList.size(); i++) {
                if (HRStringUtils.equals(adminOrgSelectField, columnList.get(i))) {
                    indexList.add(currIndex + i);
                }
            }
        }
    }

    /**
     * 解析平台传入的过滤条件信息
     *
     * @param params 根据平台传出的参数
     * @param qFilterList 过滤条件列表
     * @param adminOrgSummaryInfo 维度信息
     */
    private void parseQFilter(PresetIndexBusinessServiceParam params, List<QFilter> qFilterList, AdminOrgSummaryInfo adminOrgSummaryInfo) {
        // 平台传入的筛选条件，需从中解析出日期范围做后续过滤
        List<QFilter> paramList = params.getParamList();

        // 变动类型
        qFilterList.add(new QFilter(CHG_CATEGORY, "=", getChgCategory()));
        // 数据状态
        qFilterList.add(new QFilter(DATA_STATUS, "=", "1"));

        // 日期范围开始/结束日期
        Date[] dateRange = new Date[]{null, null};
        // Each top-level filter and its nested filters are scanned for date conditions; a later
        // match overwrites an earlier one for the same bound.
        if (!CollectionUtils.isEmpty(paramList)) {
            for (QFilter qFilter : paramList) {
                analyzeDateFilter(qFilter, dateRange);
                List<QFilter.QFilterNest> nestList = qFilter.getNests(false);
                for (QFilter.QFilterNest nest : nestList) {
                    analyzeDateFilter(nest.getFilter(), dateRange);
                }
            }
        } else {
            // 未传筛选条件时取当天
            Date currDate = HRDateTimeUtils.getNowDate();
            dateRange[0] = currDate;
            dateRange[1] = currDate;
        }
        Date startDate = dateRange[0];
        Date endDate = dateRange[1];

        qFilterList.add(new QFilter(FLOW_TIME, ">=", startDate));
        qFilterList.add(new QFilter(FLOW_TIME, "<=", endDate));

        // 查询组织范围
        if (adminOrgSummaryInfo != null && !CollectionUtils.isEmpty(adminOrgSummaryInfo.getAdminOrgIdMap())) {
            // Org scope and authority scope are added as separate in-filters on the boid, so when
            // both are present a record must fall in both.
            Set<Long> queryOrgIds = adminOrgSummaryInfo._getQueryOrgIds();
            if (!CollectionUtils.isEmpty(queryOrgIds)) {
                qFilterList.add(new QFilter(ADMINORG_BOID, "in", queryOrgIds));
            }
        }

        // 权限组织范围
        Set<Long> authorityOrgIds = getAuthorityOrgIds(adminOrgSummaryInfo);
        if (!CollectionUtils.isEmpty(authorityOrgIds)) {
            qFilterList.add(new QFilter(ADMINORG_BOID, "in", authorityOrgIds));
        }

        LOG.info("[repcalculate] {} parseQFilter:{}", getServiceName(), qFilterList);
    }

    /**
     * 获取查询所需的日期时间
     *
     * @param date 平台传入的日期
     * @return 返回所需的日期
     */
    public static Date getQueryDate(Date date) {
        // A null value falls back to the current time.
        if (date == null) {
            date = new Date();
        }
        Date resultDate;
        try {
            // Formats the date and parses it back with the yyyy-MM-dd pattern; a parse failure is
            // rethrown as a KDBizException.
            resultDate = HRDateTimeUtils.parseDate(HRDateTimeUtils.format(date), "yyyy-MM-dd");
        } catch (ParseException e) {
            throw new KDBizException(e, new ErrorCode("", "AbstractTransferPresetIndexService queryDate format error."));
        }
        return resultDate;
    }

    /**
     * 解析日期筛选条件，值保存在 dateRange 中
     * @param qFilter 筛选条件
     * @param dateRange 日期范围开始/结束日期
     */
    private void analyzeDateFilter(QFilter qFilter, Date[] dateRange) {
        String property = qFilter.getProperty();
        // Only querydate and flowtime conditions set bounds, and both map onto the flowtime range.
        if (!HRStringUtils.equals(QUERY_DATE, property) && !HRStringUtils.equals(FLOW_TIME, property)) {
            // 组内过滤项可能同时存在其他条件
            return;
        }
        // The value is cast to Date, so a matching condition must carry a Date.
        Date dateVal = (Date) qFilter.getValue();
        String cp = qFilter.getCP();
        if (">=".equals(cp)) {
            dateRange[0] = getQueryDate(dateVal);
        } else if ("<=".equals(cp)) {
            dateRange[1] = getQueryDate(dateVal);
        } else if ("=".equals(cp)) {
            dateRange[0] = getQueryDate(dateVal);
            dateRange[1] = dateRange[0];
        }
    }

    /**
     * 获取权限组织范围，为空时返回空集合
     *
     * @param adminOrgSummaryInfo 组织信息
     * @return 权限组织 id 集合
     */
    private Set<Long> getAuthorityOrgIds(AdminOrgSummaryInfo adminOrgSummaryInfo) {
        // With nothing configured an empty set comes back, and parseQFilter then adds no authority
        // filter.
        if (adminOrgSummaryInfo == null || CollectionUtils.isEmpty(adminOrgSummaryInfo.getAuthorityOrgIds())) {
            return new HashSet<>();
        }
        return adminOrgSummaryInfo.getAuthorityOrgIds();
    }

    /**
     * 把结果封装到resultList中
     *
     * @param valueList 预置项指标行和列的组合及结果
     * @param resultList 预置项实际的结果
     * @param indexList 统计字段位于平台传入的行列值中的下标
     * @param orgEmpFlowMap 部门→(员工id→long[]{调入次数, 调出次数})
     * @param orgSubtreeMap 部门id → 其部门树id集合(含自身) 的映射
     */
    private void addResultList(List<Object[]> valueList, ArrayList<Object> resultList, List<Integer> indexList,
                               Map<Long, Map<Long, long[]>> orgEmpFlowMap, Map<Long, Set<Long>> orgSubtreeMap) {
        if (CollectionUtils.isEmpty(indexList)) {
            return;
        }

        int flowIndex = getFlowIndex();
        // Only the first matching slot is read as the department id.
        int orgIdIndex = indexList.get(0);

        // 遍历预置项指标行和列的组合，对每个部门，在其部门树的员工集合内按员工id求和
        // includeSubOrg=false 时，每个 orgId 的集合只含自身 id
        for (int i = 0; i < valueList.size(); i++) {
            Object[] valueArr = valueList.get(i);
            Object orgIdObj = valueArr[orgIdIndex];
            if (orgIdObj == null) {
                continue;
            }
            long orgId = HRJSONUtils.getLongValOfCustomParam(orgIdObj);
            // A department with no subtree entry, or any department when the map is empty, keeps a
            // null result.
            Set<Long> subtreeIds = orgSubtreeMap.get(orgId);
            if (CollectionUtils.isEmpty(subtreeIds)) {
                continue;
            }
            // 合并该部门树下所有部门的员工->(调入次数, 调出次数)映射，同一自然人算一次
            Map<Long, long[]> mergedEmpFlowMap = new HashMap<>();
            // Tallies of one employee from several departments in the subtree are added together,
            // so each person forms a single merged entry.
            for (Long subOrgId : subtreeIds) {
                Map<Long, long[]> empFlowMap = orgEmpFlowMap.get(subOrgId);
                if (empFlowMap == null) {
                    continue;
                }
                for (Map.Entry<Long, long[]> entry : empFlowMap.entrySet()) {
                    long[] merged = mergedEmpFlowMap.computeIfAbsent(entry.getKey(), k -> new long[]{0, 0});
                    merged[FLOW_INDEX_IN] += entry.getValue()[FLOW_INDEX_IN];
                    merged[FLOW_INDEX_OUT] += entry.getValue()[FLOW_INDEX_OUT];
                }
            }

            // 同一自然人成对的调入/调出相互抵消
            long rawCount = 0;
            long compensation = 0;
            for (long[] counts : mergedEmpFlowMap.values()) {
                rawCount += counts[flowIndex];
                compensation += Math.min(counts[FLOW_INDEX_IN], counts[FLOW_INDEX_OUT]);
            }
            long actualCount = rawCount - compensation;
            // Stored values are Long, while unmatched rows keep their null.
            if (actualCount >= 0) {
                resultList.set(i, actualCount);
            } else {
                resultList.set(i, 0L);
            }
        }

        LOG.info("[repcalculate] {} addResultList orgEmpFlowMap.keySet():{}", getServiceName(), orgEmpFlowMap.keySet());
    }
}
