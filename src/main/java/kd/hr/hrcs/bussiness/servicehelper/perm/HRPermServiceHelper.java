/*
 * Answers permission questions for the current request user through the admin groups returned by
 * HRRolePermHelper. It covers the lowest group level, the org teams managed under given structure
 * projects, and all managed orgs. getUserGroupIds runs the group lookup once for each public call.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.role.HRRolePermHelper;

/**
 * 当前用户的管理员组权限
 */
public class HRPermServiceHelper {

    private HRPermServiceHelper() {
    }

    /**
     * 当前用户所在管理员组的最小级次，不在任何管理员组时为 -1
     */
    public static long getUserGroupMinLevel() {
        // With no groups, -1 is returned without querying levels.
        Set<Long> groupIds = getUserGroupIds();
        if (groupIds.isEmpty()) {
            return -1L;
        }
        DynamicObject[] groups = new HRBaseServiceHelper("perm_admingroup").query("level", new QFilter[]{new QFilter("id", "in", groupIds)});
        // orElse(-1) also covers groups whose rows are not found. For example, levels 3 and 1 give
        // 1.
        return Arrays.stream(groups).mapToLong(group -> group.getLong("level")).min().orElse(-1L);
    }

    /**
     * 当前用户所在管理员组在所给结构方案下管理的组织团队
     */
    public static Collection<Long> getAdminGroupOrgTeams(List<Long> structProjects) {
        Set<Long> groupIds = getUserGroupIds();
        if (groupIds.isEmpty()) {
            // No groups returns an empty set without a query.
            return new java.util.HashSet<>();
        }
        DynamicObject[] orgs = new HRBaseServiceHelper("perm_admingrouporg").query("org.id", new QFilter[]{
                new QFilter("usergroup", "in", groupIds), new QFilter("structproject", "in", structProjects)});
        // Collecting to a set drops an org that several groups or projects share.
        return Arrays.stream(orgs).map(org -> org.getLong("org.id")).collect(Collectors.toSet());
    }

    /**
     * 当前用户所在管理员组管理的组织
     */
    public static List<Long> getUserPermFile() {
        Set<Long> groupIds = getUserGroupIds();
        // There is no empty-group shortcut here, so the query runs even with an empty id set.
        DynamicObject[] orgs = new HRBaseServiceHelper("perm_admingrouporg").query("org.id", new QFilter[]{new QFilter("usergroup", "in", groupIds)});
        // distinct removes duplicates and keeps the first-seen order.
        return Arrays.stream(orgs).map(org -> org.getLong("org.id")).distinct().collect(Collectors.toList());
    }

    private static Set<Long> getUserGroupIds() {
        // The user comes from the current request context, so results depend on the calling
        // session.
        return HRRolePermHelper.queryUserAdminGroups(RequestContext.get().getCurrUserId());
    }
}
