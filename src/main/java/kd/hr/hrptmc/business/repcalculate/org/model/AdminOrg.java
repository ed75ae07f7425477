/*
 * Immutable department node kept in maps by id and by long number; callers follow getParentOrgId
 * back into those maps to walk upward, 0 meaning no parent.
 */
package kd.hr.hrptmc.business.repcalculate.org.model;

/**
 * 行政组织：id、上级 id（0 表示无上级）与长编码
 */
public class AdminOrg {
    private final long orgId;
    private final long parentOrgId;
    private final String longNumber;

    public AdminOrg(long orgId, long parentOrgId, String longNumber) {
        this.orgId = orgId;
        this.parentOrgId = parentOrgId;
        this.longNumber = longNumber;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getParentOrgId() {
        return parentOrgId;
    }

    public String getLongNumber() {
        return longNumber;
    }
}
