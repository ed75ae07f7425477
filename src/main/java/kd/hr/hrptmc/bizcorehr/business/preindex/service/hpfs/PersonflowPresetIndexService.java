/*
 * Counts current primary-position records in hrpi_empposorgrel per administrative organization for
 * a preset index, and writes each count into the result slot of every matching value row.
 * calculate drives the flow: parseSelectField picks the grouping columns and the value-array
 * position that holds the org id, parseQFilter builds the query conditions, the query is grouped
 * with a count, adminOrgReduceGroup can roll the counts up by org long number, and addResultList
 * maps the counts back by org id. The static field maps are filled once in the static block and
 * only read after that. adminOrgReduceGroup rewrites the select field on the shared
 * AdminOrgSummaryInfo, so parseSelectField must run before it.
 */
package kd.hr.hrptmc.bizcorehr.business.preindex.service.hpfs;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.algox.output.AlgoxOutputHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.preindex.IPresetIndexService;
import kd.hr.hrptmc.business.preindex.model.PresetIndexBusinessServiceParam;
import kd.hr.hrptmc.business.repcalculate.org.func.AdminOrgFlatMapFunction;
import kd.hr.hrptmc.business.repcalculate.org.func.AdminOrgLongNumberMapFunction;
import kd.hr.hrptmc.business.repcalculate.org.func.AdminOrgReduceFunction;
import kd.hr.hrptmc.business.repcalculate.org.model.AdminOrg;
import kd.hr.hrptmc.business.repdesign.info.AdminOrgSummaryInfo;

/**
 * @description : 人员异动指标预置批量计算服务
 */
public class PersonflowPresetIndexService implements IPresetIndexService {
    private static final Log LOG = LogFactory.getLog(PersonflowPresetIndexService.class);
    /**
     * Job key passed to queryDataSet for the grouped query in calculate.
     */
    private static final String ALGO_KEY = PersonflowPresetIndexService.class.getSimpleName() + "_calculate";
    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("hrpi_empposorgrel");
    /**
     * Maps a dimension's preindexparam value to the property that is selected and grouped. Only
     * adminorg is registered, so any other dimension adds no select column.
     */
    private static final Map<String, String> DIMENSION_FIELD_MAP = new ConcurrentHashMap<>(16);
    /**
     * Maps a dimension's preindexparam value to the property that a copied parameter filter is
     * renamed to. In analyzeFilter, a filter on a dimension missing here is dropped.
     */
    private static final Map<String, String> FILTER_FIELD_MAP = new ConcurrentHashMap<>(16);
    /**
     * Name of the count column made by groupBy in calculate and read back from each row in
     * addResultList, so both places must use this constant.
     */
    private static final String COUNT_FIELD = "count\u03b1sum";
    private static final String ADMINORG_BOID = "adminorg.boid";
    private static final String QUERYDATE = "querydate";

    static {
        DIMENSION_FIELD_MAP.put("adminorg", "adminorg.name"); // 职能组织
        FILTER_FIELD_MAP.put("adminorg", ADMINORG_BOID);
        FILTER_FIELD_MAP.put(QUERYDATE, QUERYDATE);
        FILTER_FIELD_MAP.put("postype", "postype");
        FILTER_FIELD_MAP.put("laborreltype", "laborreltype");
        FILTER_FIELD_MAP.put("issuborg", "issuborg");

    }

    @Override
    public List<Object> calculate(PresetIndexBusinessServiceParam params) {
        long startTime = System.currentTimeMillis();
        LOG.info("[repcalculate-ALGOX] PersonflowPersetIndexService calculate params.getRowList():{}", params.getRowList());
        LOG.info("[repcalculate-ALGOX] PersonflowPersetIndexService calculate params.getColumnList():{}", params.getColumnList());
        LOG.info("[repcalculate-ALGOX] PersonflowPersetIndexService calculate params.getDimMap():{}", params.getDimMap());
        LOG.info("[repcalculate-ALGOX] PersonflowPersetIndexService calculate params.getValueList():{}", params.getValueList() != null ? params.getValueList().size() : 0);
        LOG.info("[repcalculate-ALGOX] PersonflowPersetIndexService calculate params.getParamList():{}", params.getParamList());
        Map<String, Map<String, String>> dimMap = params.getDimMap();
        List<Object[]> valueList = params.getValueList();
        // The list starts with one null per value row. A slot that no dataset row matches stays
        // null, and the whole list is returned this way when dimMap is empty or nothing is
        // selected.
        ArrayList<Object> resultList = new ArrayList<>(Arrays.asList(new Integer[valueList.size()]));
        if (CollectionUtils.isEmpty(dimMap)) {
            return  resultList;
        }
        // Positions inside each value array. addResultList reads only the first entry, as the slot
        // that holds the org id.
        List<Integer> indexList = new ArrayList<>(); // 写入结果集的位置（从0开始）
        List<String> selectFieldList = new ArrayList<>();
        parseSelectField(params, indexList, selectFieldList);
        List<QFilter> qFilterList = new ArrayList<>();
        parseQFilter(params, qFilterList);

        if (selectFieldList.size() > 0) {
            String selectProperties = String.join(",", selectFieldList);
            DataSet dataSet = SERVICE_HELPER.queryDataSet(ALGO_KEY, selectProperties, qFilterList.toArray(new QFilter[0]));
            // Gives one row per distinct combination of the selected fields. For example, 5
            // matching records under org 100 become a single row with org 100 and a count of 5.
            dataSet = dataSet.groupBy(selectFieldList.toArray(new String[0])).count(COUNT_FIELD).finish();
            AdminOrgSummaryInfo adminOrgSummaryInfo = params.getAdminOrgSummaryInfo();
            // Rolls up only when sub-orgs are included. Otherwise counts stay per org, exactly as
            // grouped.
            if (this.checkNeedOrgGroup(adminOrgSummaryInfo)) {
                dataSet = this.adminOrgReduceGroup(adminOrgSummaryInfo, dataSet);
            }
            // When there is no summary info, an empty map is used, so addResultList never swaps
            // keys and matches on the row's own adminorg.boid.
            Map<String, AdminOrg> adminLongNumberMap = Optional.ofNullable(params.getAdminOrgSummaryInfo()).map(AdminOrgSummaryInfo::getAdminLongNumberMap).orElseGet(Collections::emptyMap);
            addResultList(adminLongNumberMap, valueList, resultList, indexList, dataSet);
        }
        LOG.info("[repcalculate-ALGOX] PersonflowPersetIndexService doHandler end resultList.size():{},costTime:{}", resultList.size(), System.currentTimeMillis() - startTime);
        return resultList;
    }

    private boolean checkNeedOrgGroup(AdminOrgSummaryInfo adminOrgSummaryInfo) {
        // True only when summary info exists and getIncludeSubOrg reports true.
        return adminOrgSummaryInfo != null && adminOrgSummaryInfo.getIncludeSubOrg();
    }

    private DataSet adminOrgReduceGroup(AdminOrgSummaryInfo adminOrgSummaryInfo, DataSet dataSet) {
        String algoXJobKey = "PersonflowPersetIndexService";
        LOG.info("[repcalculate-ALGOX] PersonflowPersetIndexService adminOrgReduceGroup algoXJobKey:{}", algoXJobKey);
        // Both maps are required. If either is null, the grouped dataset is returned unchanged and
        // no rollup happens.
        if (adminOrgSummaryInfo.getAdminOrgIdMap() != null && adminOrgSummaryInfo.getAdminLongNumberMap() != null) {
            long startTime = System.currentTimeMillis();
            AlgoxOutputHelper outputHelper = new AlgoxOutputHelper(algoXJobKey);
            DataSetX dataSetX = outputHelper.getSession().fromInput(new DataSetInput(dataSet));
            // The select field is set to adminorg.boid before the functions are built from this
            // info object, and set to empmanageadminorgbo.id after output. The object keeps that
            // value after return, whatever it held on entry.
            adminOrgSummaryInfo.setAdminOrgSelectField(ADMINORG_BOID);
            DataSetX addLongStructNumberDataSetX = dataSetX.map(new AdminOrgLongNumberMapFunction(adminOrgSummaryInfo, dataSetX.getRowMeta()));
            // The row meta is read after the map step, so the flatMap and reduce functions are
            // built with the columns that the map adds.
            RowMeta newRowMeta = addLongStructNumberDataSetX.getRowMeta();
            // Rows are grouped, reduced and ordered by ROW_FIELD_ADMIN_ORG_LONG_NUMBER.
            // addResultList looks for this column to tell a rolled-up dataset from a plain one.
            DataSetX newResultDataSetX = addLongStructNumberDataSetX.flatMap(new AdminOrgFlatMapFunction(adminOrgSummaryInfo, newRowMeta)).groupBy(new String[]{"ROW_FIELD_ADMIN_ORG_LONG_NUMBER"}).reduceGroup(new AdminOrgReduceFunction(newRowMeta, Collections.emptySet())).orderBy(new String[]{"ROW_FIELD_ADMIN_ORG_LONG_NUMBER"});
            // Turns the AlgoX result back into a DataSet, which replaces the grouped one.
            dataSet = outputHelper.dataSetOutput(newResultDataSetX);
            adminOrgSummaryInfo.setAdminOrgSelectField("empmanageadminorgbo.id");
            LOG.info("[repcalculate-ALGOX] PersonflowPersetIndexService adminOrgReduceGroup costTime:{}", System.currentTimeMillis() - startTime);
        }
        return dataSet;
    }

    /**
     * 解析查询字段
     *
     * @param params          参数
     * @param indexList       写入结果集的index
     * @param selectFieldList select字段
     */
    private void parseSelectField(PresetIndexBusinessServiceParam params, List<Integer> indexList, List<String> selectFieldList) {
        List<String> rowList = params.getRowList();
        List<String> columnList = params.getColumnList();
        Map<String, Map<String, String>> dimMap = params.getDimMap();
        AdminOrgSummaryInfo adminOrgSummaryInfo = params.getAdminOrgSummaryInfo();
        // Column positions continue after the rows. With 2 rows, column 1 is recorded as index 3.
        int currIndex = 0;
        if (!CollectionUtils.isEmpty(rowList)) {
            for (int i = 0; i < rowList.size(); i++) {
                String row = rowList.get(i);
                Map<String, String> dimRelationMap = dimMap.get(row);
                if (CollectionUtils.isEmpty(dimRelationMap)) {
                    continue;
                }
                // A row dimension mapped in DIMENSION_FIELD_MAP adds a select column but no index.
                // Only a column dimension records its position.
                String dimensionField = DIMENSION_FIELD_MAP.get(dimRelationMap.get("preindexparam"));
                if (HRStringUtils.isNotEmpty(dimensionField)) {
                    selectFieldList.add(dimensionField);
                }
            }
            // 行行政组织
            if (null != adminOrgSummaryInfo) {
                // A row whose key equals the info's select field adds adminorg.boid and records
                // its row position. When such a row exists, it is the first index and so becomes
                // the value-array slot read as the org id.
                String adminOrgSelectField = adminOrgSummaryInfo.getAdminOrgSelectField();
                for (int i = 0; i < rowList.size(); i++) {
                    String row = rowList.get(i);
                    if (HRStringUtils.equals(adminOrgSelectField, row)) {
                        selectFieldList.add(ADMINORG_BOID);
                        indexList.add(i);
                    }
                }
            }
            currIndex = rowList.size();
        }
        if (!CollectionUtils.isEmpty(columnList)) {
            for (int i = 0; i < columnList.size(); i++) {
                String column = columnList.get(i);
                Map<String, String> dimRelationMap = dimMap.get(column);
                if (CollectionUtils.isEmpty(dimRelationMap)) {
                    continue;
                }
                // Same lookup as for rows, but here the position is recorded as well, offset by
                // the row count.
                String dimensionField = DIMENSION_FIELD_MAP.get(dimRelationMap.get("preindexparam"));
                if (HRStringUtils.isNotEmpty(dimensionField)) {
                    selectFieldList.add(dimensionField);
                    indexList.add(currIndex + i);
                }
            }
            // 列行政组织
            if (null != adminOrgSummaryInfo) {
                // The column match is checked after every row, so a row match always comes earlier
                // in indexList than a column match.
                String adminOrgSelectField = adminOrgSummaryInfo.getAdminOrgSelectField();
                for (int i = 0; i < columnList.size(); i++) {
                    String column = columnList.get(i);
                    if (HRStringUtils.equals(adminOrgSelectField, column)) {
                        selectFieldList.add(ADMINORG_BOID);
                        indexList.add(currIndex + i);
                    }
                }
            }
        }
    }

    /**
     * 解析过滤条件
     *
     * @param params       参数
     * @param qFilterList  qfilter
     */
    private void parseQFilter(PresetIndexBusinessServiceParam params, List<QFilter> qFilterList) {
        List<QFilter> paramList = params.getParamList();
        Map<String, Map<String, String>> dimMap = params.getDimMap();
        AdminOrgSummaryInfo adminOrgSummaryInfo = params.getAdminOrgSummaryInfo();
        // These five conditions are always added, whatever the parameters.
        qFilterList.add(new QFilter("isprimary", "=", "1")); // 主任职
        qFilterList.add(new QFilter("assignment.isprimary", "=", "1")); // 主兼任
        qFilterList.add(new QFilter("isdeleted", "=", "0")); // 未被删除
        qFilterList.add(new QFilter("ismaxtimeseqrecord", "=", "1")); // 时间线当前数据
        qFilterList.add(new QFilter("posstatus.poststatecls", "=", 1010L)); // 任职
        if (!CollectionUtils.isEmpty(paramList)) {
            for (QFilter qFilter : paramList) {
                analyzeFilter(qFilterList, dimMap, qFilter);
                // Each nested filter is analyzed on its own, and whatever it yields is added as a
                // separate entry in qFilterList.
                List<QFilter.QFilterNest> nestList = qFilter.getNests(false);
                for (QFilter.QFilterNest nest : nestList) {
                    analyzeFilter(qFilterList, dimMap, nest.getFilter());
                }
            }
        } else {
            // With no parameters, only records valid today are counted. When parameters exist but
            // none is querydate, no date condition is added.
            Date currDate = HRDateTimeUtils.getNowDate();
            qFilterList.add(new QFilter("startdate", "<=", currDate));
            qFilterList.add(new QFilter("enddate", ">=", currDate));
        }

        // 行政组织顶层节点过滤
        if (adminOrgSummaryInfo != null && !CollectionUtils.isEmpty(adminOrgSummaryInfo.getAdminOrgIdMap())
                && !CollectionUtils.isEmpty(adminOrgSummaryInfo._getQueryOrgIds())) {
            // Limits to the queried org ids, but only when both the id map and the query id set
            // are non-empty.
            qFilterList.add(new QFilter(ADMINORG_BOID, "in", adminOrgSummaryInfo._getQueryOrgIds()));
        }

        // 数据权限
        Set<Long> authorityOrgIds = getAuthorityOrgIds(adminOrgSummaryInfo);
        // An empty or missing authority set adds no restriction.
        if (!CollectionUtils.isEmpty(authorityOrgIds)) {
            qFilterList.add(new QFilter(ADMINORG_BOID, "in", authorityOrgIds));
        }
        LOG.info("[repcalculate-ALGOX] PersonflowPersetIndexService parseQFilter:{}", qFilterList);
    }

    private void analyzeFilter(List<QFilter> qFilterList, Map<String, Map<String, String>> dimMap, QFilter qFilter) {
        String property = qFilter.getProperty();
        Object value = qFilter.getValue();
        if (HRStringUtils.equals(QUERYDATE, property)) {
            // The query date is cut to its day, then matched as startdate <= date <= enddate.
            Date date = getQueryDate((Date) value);
            qFilterList.add(new QFilter("startdate", "<=", date));
            qFilterList.add(new QFilter("enddate", ">=", date));
        } else if ("laborreltype.id".equals(property)) {
            QFilter laborRelTypeFilter = new QFilter("laborreltype.id", "in", value);
            // Looks up employees who hold the given labor relation types in hrpi_empentrel. Their
            // ids replace the original filter. When none are found, the in-list is empty.
            DynamicObject[] empEntRels = new HRBaseServiceHelper("hrpi_empentrel").queryOriginalArray("employee.id", new QFilter[]{laborRelTypeFilter});
            List<Long> employeeIds = Arrays.stream(empEntRels).map(empEntRel -> empEntRel.getLong("employee.id")).collect(Collectors.toList());
            qFilterList.add(new QFilter("employee.id", "in", employeeIds));
        } else {
            Map<String, String> dimRelationMap = dimMap.get(property);
            if (CollectionUtils.isEmpty(dimRelationMap)) {
                return;
            }
            // Any other property must be a known dimension whose preindexparam has a filter field.
            // The filter is copied and renamed, so the caller's filter is left unchanged.
            String filterField = FILTER_FIELD_MAP.get(dimRelationMap.get("preindexparam"));
            if (HRStringUtils.isNotEmpty(filterField)) {
                QFilter copyFilter = qFilter.copy();
                copyFilter.__setProperty(filterField);
                qFilterList.add(copyFilter);
            }
        }
    }

    public static Date getQueryDate(Date queryDate) {
        if (queryDate == null) {
            // A null date means now.
            queryDate = new Date();
        }
        try {
            // Formats the date and parses it back with yyyy-MM-dd, so the result falls at the
            // start of that day. A parse failure is rethrown as KDBizException.
            queryDate = HRDateTimeUtils.parseDate(HRDateTimeUtils.format(queryDate), "yyyy-MM-dd");
        } catch (ParseException e) {
            throw new KDBizException(e, new ErrorCode("", "PersonflowPresetIndexService queryDate format error."));
        }
        return queryDate;
    }

    /**
     * 统计权限行政组织
     *
     * @param adminOrgSummaryInfo
     * @return {@link Set< Long>}
     */
    private Set<Long> getAuthorityOrgIds(AdminOrgSummaryInfo adminOrgSummaryInfo) {
        // Returns the info's own set when it is non-empty, and otherwise a new empty set, which
        // the caller treats as no restriction.
        if (adminOrgSummaryInfo != null && !CollectionUtils.isEmpty(adminOrgSummaryInfo.getAuthorityOrgIds())) {
            return adminOrgSummaryInfo.getAuthorityOrgIds();
        }
        return new HashSet<>();
    }


    private void addResultList(Map<String, AdminOrg> adminLongNumberMap, List<Object[]> valueList, ArrayList<Object> resultList, List<Integer> indexList, DataSet dataSet) {
        try {
            if (CollectionUtils.isEmpty(indexList)) {
                return;
            }
            // Groups value-row indexes by org id, so one dataset row can fill several slots.
            Map<Long, List<Integer>> valueListMap = new HashMap<>(valueList.size());
            for (int i = 0; i < valueList.size(); i++) {
                // The key is read at indexList.get(0) and cast to long, so that slot must hold a Long;
                // a row without an org keeps its null result.
                // For example, value rows with keys 100, 200, 100 give {100=[0,2], 200=[1]}.
                Object[] valueArr = valueList.get(i);
                if (valueArr[indexList.get(0)] == null) {
                    continue;
                }
                // 根据获取的字段顺序，先默认按职能组织boid取（index=0）
                long key = (long) valueArr[indexList.get(0)];
                List<Integer> valueIndexList = valueListMap.getOrDefault(key, new ArrayList<>());
                valueIndexList.add(i);
                valueListMap.put(key, valueIndexList);
            }
            LOG.info("[repcalculate-ALGOX] PersonflowPersetIndexService addResultList valueListMap.keySet():{}", valueListMap.keySet());
            // The long-number column is present only when adminOrgReduceGroup has run.
            Optional<Field> longNumberField = Arrays.stream(dataSet.getRowMeta().getFields()).filter(field -> field.getName().equals("ROW_FIELD_ADMIN_ORG_LONG_NUMBER")).findAny();
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Object count = row.get(COUNT_FIELD);
                Object adminOrgId = row.get(ADMINORG_BOID);
                // The row's org id is the default key. The cast requires adminorg.boid to be a
                // non-null Long.
                long key = (long) adminOrgId;
                // 按组织长编码汇总时，转换为对应的行政组织id
                if (longNumberField.isPresent() && !HRObjectUtils.isEmpty(longNumberField.get())) {
                    // In a rolled-up dataset, the long number is resolved through
                    // adminLongNumberMap to the org's id. If it is not found, the row's own
                    // adminorg.boid stays the key.
                    Object longNumber = row.get("ROW_FIELD_ADMIN_ORG_LONG_NUMBER");
                    if (!HRObjectUtils.isEmpty(longNumber)) {
                        AdminOrg adminOrg = adminLongNumberMap.get(longNumber.toString());
                        if (adminOrg != null) {
                            key = adminOrg.getOrgId();
                        }
                    }
                }
                List<Integer> valueIndexList = valueListMap.get(key);
                // Orgs that no value row asked for are skipped.
                if (CollectionUtils.isEmpty(valueIndexList)) {
                    continue;
                }
                for (Integer index : valueIndexList) {
                    // With the map above and a row for org 100 counting 5, the result becomes [5,
                    // null, 5].
                    resultList.set(index, count);
                }
            }
        } finally {
            // The dataset is closed even when a cast or lookup throws.
            dataSet.close();
        }
    }

}
