/*
 * Holds the department dimension of one report query: the selected ids, the loaded departments
 * indexed by id and by long number, the include-sub flag, the department field name and an
 * optional authority set. The maps are filled once in the constructor and handed out directly, so
 * the AdminOrg functions share them; adminOrgSelectField must be set before those functions are
 * built, since they look it up in the row layout.
 */
package kd.hr.hrptmc.business.repdesign.info;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.hrptmc.business.repcalculate.org.model.AdminOrg;

/**
 * 报表的行政组织维度信息：选定的部门、已加载的部门（includeSubOrg 时含全部下级）与统计字段
 */
public class AdminOrgSummaryInfo {
    private final List<Long> adminOrgIds;
    private final Map<Long, AdminOrg> adminOrgIdMap = new HashMap<>();
    private final Map<String, AdminOrg> adminLongNumberMap = new HashMap<>();
    private final boolean includeSubOrg;
    private String adminOrgSelectField;
    private Set<Long> authorityOrgIds;

    /**
     * @param adminOrgIds 选定的部门 id
     * @param adminOrgs 已加载的部门
     * @param includeSubOrg 是否包含下级部门
     */
    public AdminOrgSummaryInfo(List<Long> adminOrgIds, Collection<AdminOrg> adminOrgs, boolean includeSubOrg) {
        // The selected list is kept as given, not copied.
        this.adminOrgIds = adminOrgIds;
        this.includeSubOrg = includeSubOrg;
        for (AdminOrg adminOrg : adminOrgs) {
            // For a repeated id or long number, the department given later replaces the earlier
            // one.
            adminOrgIdMap.put(adminOrg.getOrgId(), adminOrg);
            adminLongNumberMap.put(adminOrg.getLongNumber(), adminOrg);
        }
    }

    public List<Long> getAdminOrgIds() {
        return adminOrgIds;
    }

    public Map<Long, AdminOrg> getAdminOrgIdMap() {
        return adminOrgIdMap;
    }

    public Map<String, AdminOrg> getAdminLongNumberMap() {
        return adminLongNumberMap;
    }

    public boolean getIncludeSubOrg() {
        return includeSubOrg;
    }

    public String getAdminOrgSelectField() {
        return adminOrgSelectField;
    }

    public void setAdminOrgSelectField(String adminOrgSelectField) {
        this.adminOrgSelectField = adminOrgSelectField;
    }

    /**
     * 权限范围内的部门 id，为空时不限制
     */
    public Set<Long> getAuthorityOrgIds() {
        return authorityOrgIds;
    }

    public void setAuthorityOrgIds(Set<Long> authorityOrgIds) {
        this.authorityOrgIds = authorityOrgIds;
    }

    /**
     * 需查询的部门 id：全部已加载的部门，includeSubOrg 时含下级部门
     */
    public Set<Long> _getQueryOrgIds() {
        // A new set each call, so callers may change it freely; it holds the loaded ids, not the
        // selected ones, and is empty when nothing was loaded.
        return new HashSet<>(adminOrgIdMap.keySet());
    }
}
