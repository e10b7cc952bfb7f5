/*
 * Finds an administrative organization's nearest ancestor of a given organization type, either a
 * group or a company. It loads the starting org, optionally steps to its parent, then climbs
 * parent links one load per level until the type's standard id matches.
 */
package kd.hr.hrcs.bussiness.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;

/**
 * 管理策略的行政组织查询
 */
public class StrategyServiceHelper {

    private static final String ENTITY_ADMINORG = "bos_adminorg";

    private StrategyServiceHelper() {
    }

    /**
     * 行政组织，含组织类型(orgtype.adminorgtypestd)和上级(parent)
     */
    public static DynamicObject getAdminOrgById(Long orgId) {
        // A null id returns null without any query.
        return orgId == null ? null : new HRBaseServiceHelper(ENTITY_ADMINORG).loadSingle(orgId);
    }

    /**
     * 祖先集团
     *
     * @param self 是否允许返回自身
     */
    public static DynamicObject getCompanyByAdminOrgId(Long orgId, boolean self) {
        return findAncestor(orgId, self, ManageStrategyConstants.ID_ORGTYPE_GROUP);
    }

    /**
     * 所属公司
     *
     * @param self 是否允许返回自身
     */
    public static DynamicObject getOnlyCompanyByAdminOrgId(Long orgId, boolean self) {
        return findAncestor(orgId, self, ManageStrategyConstants.ID_ORGTYPE_COMPANY);
    }

    private static DynamicObject findAncestor(Long orgId, boolean self, Long typeStdId) {
        DynamicObject org = getAdminOrgById(orgId);
        // With self false the search starts at the parent, so the org itself is never returned
        // even when its type matches.
        if (org != null && !self) {
            org = parentOf(org);
        }
        // 向上逐级查找，防止数据成环
        for (int depth = 0; org != null && depth < 100; depth++) {
            // Matches on the standard id of the org type, not on the org type itself.
            if (typeStdId.equals(org.getLong("orgtype.adminorgtypestd.id"))) {
                return org;
            }
            org = parentOf(org);
        }
        return null;
    }

    private static DynamicObject parentOf(DynamicObject org) {
        DynamicObject parent = org.getDynamicObject("parent");
        // Reloads the parent by id so that its org type and its own parent can be read on the next
        // level.
        return parent == null ? null : getAdminOrgById(parent.getLong("id"));
    }
}
