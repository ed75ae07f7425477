/*
 * Carries the inputs of one preset index calculation from the report engine to
 * IPresetIndexService.calculate: row and column fields, the dimension role of each field, the
 * value rows to compute, the filters and the department dimension info. It is a plain holder with
 * no checks: each getter returns the very list or map given to its setter, so a caller that adds
 * to getValueList() or getParamList() changes what the service sees, as the tests do.
 */
package kd.hr.hrptmc.business.preindex.model;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.hr.hrptmc.business.repdesign.info.AdminOrgSummaryInfo;

/**
 * 预置指标计算参数
 */
public class PresetIndexBusinessServiceParam {
    /**
     * 行字段
     */
    private List<String> rowList;
    /**
     * 列字段
     */
    private List<String> columnList;
    /**
     * 字段 → 维度关系（如 preindexparam → adminorg）
     */
    private Map<String, Map<String, String>> dimMap;
    /**
     * 值行：行字段的值在前，列字段的值在后
     */
    private List<Object[]> valueList;
    /**
     * 平台传入的过滤条件
     */
    private List<QFilter> paramList;
    /**
     * Selected and loaded departments plus the name of the department field; the AdminOrg map and
     * flat-map functions are built from this object.
     */
    private AdminOrgSummaryInfo adminOrgSummaryInfo;

    public List<String> getRowList() {
        return rowList;
    }

    public void setRowList(List<String> rowList) {
        this.rowList = rowList;
    }

    public List<String> getColumnList() {
        return columnList;
    }

    public void setColumnList(List<String> columnList) {
        this.columnList = columnList;
    }

    public Map<String, Map<String, String>> getDimMap() {
        return dimMap;
    }

    public void setDimMap(Map<String, Map<String, String>> dimMap) {
        this.dimMap = dimMap;
    }

    /**
     * Results of calculate line up with these rows by index, so a row appended here gets a result
     * at the matching position.
     */
    public List<Object[]> getValueList() {
        return valueList;
    }

    public void setValueList(List<Object[]> valueList) {
        this.valueList = valueList;
    }

    public List<QFilter> getParamList() {
        return paramList;
    }

    public void setParamList(List<QFilter> paramList) {
        this.paramList = paramList;
    }

    public AdminOrgSummaryInfo getAdminOrgSummaryInfo() {
        return adminOrgSummaryInfo;
    }

    public void setAdminOrgSummaryInfo(AdminOrgSummaryInfo adminOrgSummaryInfo) {
        this.adminOrgSummaryInfo = adminOrgSummaryInfo;
    }
}
