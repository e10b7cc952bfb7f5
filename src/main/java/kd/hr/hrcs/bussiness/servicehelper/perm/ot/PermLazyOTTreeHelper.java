/*
 * Lists the direct children of an organisation within the given structure schemes, sorted by
 * structure long number, and flags each child as a leaf or not and as administrable by the current
 * user or not; the permission and leaf tests come from PermOTLazyTreeCommonHelper.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.ot;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.model.OrgTeamTreeBean;

/**
 * 组织团队懒加载树：逐级加载下级组织
 */
public class PermLazyOTTreeHelper {

    private PermLazyOTTreeHelper() {
    }

    /**
     * 所给方案中该组织的直接下级，标记当前用户是否有管理权限
     */
    public static List<OrgTeamTreeBean> getHasAdminPermOrgList(Long parentId, List<Long> structProjects, Long relyOnStructProject) {
        DynamicObject[] rows = new HRBaseServiceHelper(PermOTLazyTreeCommonHelper.ENTITY_ORG_STRUCTURE).query("orgteam,parentorgteam,structproject,structlongnumber,otclassify", new QFilter[]{
                new QFilter("parentorgteam", "=", parentId), new QFilter("structproject", "in", structProjects)}, "structlongnumber");
        // Fetched once for all children; null means the user may administer every organisation.
        Set<String> permLongNumbers = PermOTLazyTreeCommonHelper.getPermLongNumbers(structProjects);
        List<OrgTeamTreeBean> beans = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            long orgId = row.getLong("orgteam.id");
            // Leaf status costs one existence query per child and is checked across all the given
            // schemes.
            beans.add(PermOTLazyTreeCommonHelper.toBean(row, permLongNumbers, PermOTLazyTreeCommonHelper.isLeaf(orgId, structProjects)));
        }
        return beans;
    }
}
