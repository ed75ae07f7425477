/*
 * Fans each row out to its department's loaded ancestors, so that a later grouping by department
 * id or long number also counts a sub-department's rows under every loaded parent. The long number
 * column appended by AdminOrgLongNumberMapFunction must already be in rowMeta, so that map runs
 * first; the output keeps the input layout.
 */
package kd.hr.hrptmc.business.repcalculate.org.func;

import java.util.Map;
import java.util.function.Consumer;

import kd.bos.algo.RowMeta;
import kd.bos.algox.FlatMapFunction;
import kd.hr.hrptmc.business.repcalculate.org.model.AdminOrg;
import kd.hr.hrptmc.business.repdesign.info.AdminOrgSummaryInfo;

/**
 * 每行按本部门长编码输出一次，再按每个已加载的上级部门输出一次（部门 id 与长编码换成上级的），
 * 以便按长编码汇总时上级部门包含下级部门的数据
 */
public class AdminOrgFlatMapFunction extends FlatMapFunction {
    private final Map<Long, AdminOrg> adminOrgIdMap;
    private final RowMeta rowMeta;
    private final int orgIdIndex;
    private final int longNumberIndex;

    public AdminOrgFlatMapFunction(AdminOrgSummaryInfo adminOrgSummaryInfo, RowMeta rowMeta) {
        adminOrgIdMap = adminOrgSummaryInfo.getAdminOrgIdMap();
        this.rowMeta = rowMeta;
        orgIdIndex = rowMeta.getFieldIndex(adminOrgSummaryInfo.getAdminOrgSelectField());
        longNumberIndex = rowMeta.getFieldIndex(AdminOrgLongNumberMapFunction.ROW_FIELD_ADMIN_ORG_LONG_NUMBER);
    }

    @Override
    public void flatMap(Object[] row, Consumer<Object[]> collector) {
        // The original row goes out first and unchanged, so it still counts for its own
        // department.
        collector.accept(row);
        // A null department, or one not among the loaded departments, gets no ancestor rows.
        AdminOrg adminOrg = row[orgIdIndex] == null ? null : adminOrgIdMap.get(((Number) row[orgIdIndex]).longValue());
        // Climbs parent by parent until a parent is not loaded. Example: 11 under 1, both loaded,
        // emits the row for 11, then a copy with id 1 and long number '01'.
        while (adminOrg != null && (adminOrg = adminOrgIdMap.get(adminOrg.getParentOrgId())) != null) {
            // One copy per ancestor, so rows already emitted keep their own id and long number.
            Object[] ancestorRow = row.clone();
            ancestorRow[orgIdIndex] = adminOrg.getOrgId();
            ancestorRow[longNumberIndex] = adminOrg.getLongNumber();
            collector.accept(ancestorRow);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
