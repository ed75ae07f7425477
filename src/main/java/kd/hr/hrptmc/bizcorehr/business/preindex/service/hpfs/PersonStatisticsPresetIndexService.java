/*
 * Computes a headcount for each row of a preset report index. It takes the query date from the
 * filters and finds which selected field holds the admin-org id. It then collects the distinct org
 * ids from the value rows and asks the haos staff service for staff numbers as of that date's
 * month. A flag read by reflection from AdminOrgSummaryInfo chooses between two remote methods
 * that return differently shaped maps. Each result goes at the same position as its source row,
 * and missing inputs produce an empty list.
 */
package kd.hr.hrptmc.bizcorehr.business.preindex.service.hpfs;

import com.google.common.collect.Lists;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.org.staff.StaffResponse;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.preindex.IPresetIndexService;
import kd.hr.hrptmc.business.preindex.model.PresetIndexBusinessServiceParam;
import kd.hr.hrptmc.business.repdesign.info.AdminOrgSummaryInfo;

public class PersonStatisticsPresetIndexService implements IPresetIndexService {

    private static final Log LOGGER = LogFactory.getLog(PersonStatisticsPresetIndexService.class);

    @Override
    public List<Object> calculate(PresetIndexBusinessServiceParam params) {
        long startTime = System.currentTimeMillis();
        List<String> rowList = params.getRowList();
        List<String> columnList = params.getColumnList();
        Map<String, Map<String, String>> dimMap = params.getDimMap();
        List<Object[]> valueList = params.getValueList();
        List<QFilter> paramList = params.getParamList();
        AdminOrgSummaryInfo adminOrgSummaryInfo = params.getAdminOrgSummaryInfo();
        LOGGER.info("PersonStatisticsPresetIndexService calculate params.getRowList():{}", rowList);
        LOGGER.info("PersonStatisticsPresetIndexService calculate params.getColumnList():{}", columnList);
        LOGGER.info("PersonStatisticsPresetIndexService calculate params.getDimMap():{}", dimMap);
        LOGGER.info("PersonStatisticsPresetIndexService calculate params.getParamList():{}", paramList);
        LOGGER.info("PersonStatisticsPresetIndexService calculate params.getValueList():{}", SerializationUtils.toJsonString(valueList));
        // 结果集
        ArrayList<Object> resultList = Lists.newArrayListWithExpectedSize(valueList != null ? valueList.size() : 16);
        if (CollectionUtils.isEmpty(dimMap)) {
            return resultList;
        }
        if (CollectionUtils.isEmpty(paramList)) {
            return resultList;
        }
        if (CollectionUtils.isEmpty(valueList)) {
            return resultList;
        }
        Object queryDate = null;
        // Each top-level filter is checked before its nests, and the first non-null querydate
        // value ends both loops, so earlier filters take priority over later ones.
        for (QFilter qFilter : paramList) {
            queryDate = this.analyzeFilter(qFilter);
            if (!Objects.isNull(queryDate)) {
                break;
            }
            // nest
            List<QFilter.QFilterNest> nestList = qFilter.getNests(false);
            for (QFilter.QFilterNest nest : nestList) {
                queryDate = this.analyzeFilter(nest.getFilter());
                if (!Objects.isNull(queryDate)) {
                    break;
                }
            }
            if (!Objects.isNull(queryDate)) {
                break;
            }
        }
        LOGGER.info("PersonStatisticsPresetIndexService calculate queryDate():{}", queryDate);
        // 日期是必填项，校验一下，如果不存在，直接返回
        if (Objects.isNull(queryDate)) {
            return resultList;
        }
        // 第几个字段是行政组织
        int index = this.parseSelectField(params);
        LOGGER.info("PersonStatisticsPresetIndexService calculate index():{}", index);
        if (index < 0) {
            return resultList;
        }
        List<Long> orgIds = Lists.newArrayListWithCapacity(16);
        // Only Long values are collected, and contains() removes duplicates, so rows holding org
        // 101, 101 and 202 give orgIds [101, 202].
        for (Object[] valueArr : valueList) {
            Object orgIdObj = valueArr[index];
            if (orgIdObj instanceof Long && !orgIds.contains(orgIdObj)) {
                orgIds.add((Long) orgIdObj);
            }
        }
        LOGGER.info("PersonStatisticsPresetIndexService calculate orgIds():{}", orgIds);
        try {
            // 时间统一截取到月
            Date date = HRDateTimeUtils.parseDate(HRDateTimeUtils.formatDate((Date) queryDate), "yyyy-MM");
            // checkNeedOrgGroup
            if (!checkNeedOrgGroup(adminOrgSummaryInfo)) {
                LOGGER.info("PersonStatisticsPresetIndexService not sub");
                // The response data is keyed by the org id as a string, and each value is a map
                // that carries "staffNum".
                StaffResponse staffResponse = (StaffResponse) HRMServiceHelper.invokeHRMPService("haos", "IHAOSStaffService", "queryUseStaffInfo", new Object[]{date, orgIds});
                LOGGER.info("PersonStatisticsPresetIndexService 0 staffResponse.toString());" + staffResponse.toString());
                if (staffResponse.isSuccess()) {
                    // key: org  value: staffInfoMap
                    Map<String, Map<String, Object>> data = (Map<String, Map<String, Object>>) staffResponse.getData();
                    // Row i gets result i. Null rows are skipped, and an org that is absent from
                    // the response gets 0.
                    for (int i = 0; i < valueList.size(); i++) {
                        if (valueList.get(i) != null) {
                            Object orgIdObj = valueList.get(i)[index];
                            // 这里可能为空,比如切负责组织，这里是全组织视图，就为空了，不好处理，只能填充为0
                            Map<String, Object> staffInfoMap = data.get(String.valueOf(orgIdObj));
                            if (staffInfoMap != null) {
                                // The "staffNum" entry is cast to int, which unboxes it, so it
                                // must be an Integer.
                                int staffNum = (int) staffInfoMap.get("staffNum");
                                resultList.add(i, staffNum);
                            } else {
                                resultList.add(i, 0); // 这里没数据就填充为0
                            }

                        }
                    }
                } else {
                    // When the service reports failure, the error is only logged, and the list is
                    // returned without any results.
                    LOGGER.error(staffResponse.getErrorMsg().toString());
                }
            } else {
                // 包含下级组织
                StaffResponse staffResponse = (StaffResponse) HRMServiceHelper.invokeHRMPService("haos", "IHAOSStaffService", "queryIncludeSubStaffInfo", new Object[]{date, orgIds});
                LOGGER.info("PersonStatisticsPresetIndexService 0 staffResponse.toString());" + staffResponse.toString());
                if (staffResponse.isSuccess()) {
                    // key: org  value: staffNum
                    Map<Long, Integer> data = (Map<Long, Integer>) staffResponse.getData();
                    for (int i = 0; i < valueList.size(); i++) {
                        Object orgIdObj = valueList.get(i)[index];
                        // The row value goes through String.valueOf and then Long.parseLong to
                        // match the Long keys, so 101L becomes "101" and then 101.
                        Integer staffNum = Objects.isNull(orgIdObj) ? null : data.get(Long.parseLong(String.valueOf(orgIdObj)));
                        // As in the other branch, a row without an org, or an org that is missing
                        // from the map, gets 0.
                        resultList.add(i, staffNum != null ? staffNum : 0);
                    }
                } else {
                    LOGGER.error(staffResponse.getErrorMsg().toString());
                }
            }
        } catch (ParseException e) {
            LOGGER.error(e);
        }
        // Elapsed time is measured from the startTime taken at entry.
        LOGGER.info("PersonStatisticsPresetIndexService doHandler end resultList.size():{},costTime:{}", resultList.size(), (System.currentTimeMillis() - startTime));
        return resultList;
    }

    /**
     * Returns the filter's value only when its property is exactly "querydate", and null
     * otherwise; the comparison operator is not looked at.
     */
    private Object analyzeFilter(QFilter qFilter) {
        String property = qFilter.getProperty();
        Object value = null;
        if (HRStringUtils.equals(property, "querydate")) {
            value = qFilter.getValue();
        }
        return value;
    }

    /**
     * Rows are scanned first, then columns, for the first dimension whose dimMap entry has
     * preindexparam "adminorg". The text before its first dot is the prefix, and the method then
     * looks for the position of "<prefix>.id". For example, rowList ["org.name","org.id"] with
     * "org.name" marked adminorg gives the prefix "org" and returns 1.
     */
    private int parseSelectField(PresetIndexBusinessServiceParam params) {
        List<String> rowList = params.getRowList();
        List<String> columnList = params.getColumnList();
        Map<String, Map<String, String>> dimMap = params.getDimMap();
        int currIndex = -1;
        String prefix = null;
        // 先从行上找行政组织字段
        if (!CollectionUtils.isEmpty(rowList)) {
            for (String s : rowList) {
                Map<String, String> dimRelationMap = dimMap.get(s);
                if (!CollectionUtils.isEmpty(dimRelationMap) && HRStringUtils.equals(dimRelationMap.get("preindexparam"), "adminorg")) {
                    prefix = s.split("\\.")[0];
                    break;
                }
            }
            // This runs even when no adminorg dimension was found; then it compares against
            // "null.id", and currIndex stays -1.
            for (int i = 0; i < rowList.size(); i++) {
                if (HRStringUtils.equals(rowList.get(i), prefix + ".id")) {
                    currIndex = i;
                    break;
                }
            }
        }
        // Once an adminorg dimension is found in the rows, the columns are never searched, even if
        // no matching ".id" row exists and -1 is returned.
        if (!Objects.isNull(prefix)) {
            return currIndex;
        }
        // 不存在上面的拿下面的
        if (CollectionUtils.isEmpty(columnList)) {
            return currIndex;
        }
        for (String s : columnList) {
            Map<String, String> dimRelationMap = dimMap.get(s);
            if (!CollectionUtils.isEmpty(dimRelationMap) && HRStringUtils.equals(dimRelationMap.get("preindexparam"), "adminorg")) {
                prefix = s.split("\\.")[0];
                break;
            }
        }
        // Unlike the row pass, a column is matched only if it has its own non-empty dimMap entry,
        // so the ".id" field itself must be configured in dimMap.
        for (int i = 0; i < columnList.size(); i++) {
            Map<String, String> dimRelationMap = dimMap.get(columnList.get(i));
            if (CollectionUtils.isEmpty(dimRelationMap)) {
                continue;
            }
            if (HRStringUtils.equals(columnList.get(i), prefix + ".id")) {
                currIndex = i;
                break;
            }
        }
        return currIndex;
    }

    /**
     * Returns false for null. Otherwise it scans the public methods for isIncludeSubOrg or
     * getIncludeSubOrg and returns the first one's result, unboxed to boolean.
     */
    private boolean checkNeedOrgGroup(AdminOrgSummaryInfo adminOrgSummaryInfo) {
        if (adminOrgSummaryInfo == null)
            return false;
        Class<AdminOrgSummaryInfo> adminOrgSummaryInfoClass = AdminOrgSummaryInfo.class;
        Method[] methods = adminOrgSummaryInfoClass.getMethods();
        for (Method method : methods) {
            if (HRStringUtils.equals(method.getName(), "isIncludeSubOrg")) {
                try {
                    Method isIncludeSubOrg = adminOrgSummaryInfoClass.getMethod("isIncludeSubOrg");
                    return (boolean) isIncludeSubOrg.invoke(adminOrgSummaryInfo);
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    LOGGER.error(e);
                }
            } else if (HRStringUtils.equals(method.getName(), "getIncludeSubOrg")) {
                try {
                    Method getIncludeSubOrg = adminOrgSummaryInfoClass.getMethod("getIncludeSubOrg");
                    return (boolean) getIncludeSubOrg.invoke(adminOrgSummaryInfo);
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    LOGGER.error(e);
                }
            }
        }
        // Reached when neither accessor exists or both fail, so the service falls back to
        // own-organization counts.
        return false;
    }

}
