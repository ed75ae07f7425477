/*
 * Appends one column holding the long number of the row's department, looked up by the department
 * field among the loaded departments, so later steps can group or roll up by long number.
 * AdminOrgFlatMapFunction finds this column by ROW_FIELD_ADMIN_ORG_LONG_NUMBER.
 */
package kd.hr.hrptmc.business.repcalculate.org.func;

import java.util.Arrays;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.hr.hrptmc.business.repcalculate.org.model.AdminOrg;
import kd.hr.hrptmc.business.repdesign.info.AdminOrgSummaryInfo;

/**
 * 追加列 ROW_FIELD_ADMIN_ORG_LONG_NUMBER：统计字段所指部门的长编码，未加载的部门为 null
 */
public class AdminOrgLongNumberMapFunction extends MapFunction {
    public static final String ROW_FIELD_ADMIN_ORG_LONG_NUMBER = "ROW_FIELD_ADMIN_ORG_LONG_NUMBER";
    private final Map<Long, AdminOrg> adminOrgIdMap;
    private final int orgIdIndex;
    private final RowMeta resultRowMeta;

    public AdminOrgLongNumberMapFunction(AdminOrgSummaryInfo adminOrgSummaryInfo, RowMeta rowMeta) {
        adminOrgIdMap = adminOrgSummaryInfo.getAdminOrgIdMap();
        orgIdIndex = rowMeta.getFieldIndex(adminOrgSummaryInfo.getAdminOrgSelectField());
        String[] names = rowMeta.getFieldNames();
        // The new column goes last, which is the slot map fills at row.length.
        names = Arrays.copyOf(names, names.length + 1);
        names[names.length - 1] = ROW_FIELD_ADMIN_ORG_LONG_NUMBER;
        resultRowMeta = new RowMeta(names);
    }

    @Override
    public Object[] map(Object[] row) {
        // Copies into an array one longer, so the input row is left untouched and the new slot
        // starts as null. Example: [11, x] becomes [11, x, '01.01'].
        Object[] result = Arrays.copyOf(row, row.length + 1);
        // Reading the id through Number accepts Integer as well as Long values.
        AdminOrg adminOrg = row[orgIdIndex] == null ? null : adminOrgIdMap.get(((Number) row[orgIdIndex]).longValue());
        result[row.length] = adminOrg == null ? null : adminOrg.getLongNumber();
        return result;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
