/*
 * Answers admin-group and role questions from the admin-group tables, where a group's long number
 * joins its ancestors with '!'. A user's groups come from membership rows and their long numbers
 * from the group table. Role visibility compares a role's creating group with those long numbers
 * by equality or strict prefix.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.role;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 管理员组与角色的权限关系（管理员组 perm_admingroup：longnumber 以"!"分级；组成员 perm_useradmingroup：user、usergroup）
 */
public class HRRolePermHelper {
    private static final String LONG_NUMBER_SPLIT = "!";

    private HRRolePermHelper() {
    }

    /**
     * 用户所在的管理员组ID
     */
    public static Set<Long> queryUserAdminGroups(long userId) {
        // Insertion order follows the query result, and duplicate memberships collapse.
        Set<Long> groupIds = new LinkedHashSet<>(16);
        for (DynamicObject userGroup : new HRBaseServiceHelper("perm_useradmingroup").query("usergroup",
            new QFilter[] {new QFilter("user", "=", userId)})) {
            groupIds.add(userGroup.getLong("usergroup.id"));
        }
        return groupIds;
    }

    /**
     * 用户所在的管理员组：ID → 长编码
     */
    public static Map<Long, String> queryUserAdminGroupInfos(long userId) {
        Map<Long, String> infos = new LinkedHashMap<>(16);
        for (DynamicObject group : new HRBaseServiceHelper("perm_admingroup").query("id,longnumber",
            new QFilter[] {new QFilter("id", "in", queryUserAdminGroups(userId))})) {
            infos.put(group.getLong("id"), group.getString("longnumber"));
        }
        return infos;
    }

    /**
     * 用户的某个管理员组是否为角色创建管理员组的上级
     */
    public static boolean isTopAdminGroupModify(String roleGrpLongNumber, Set<String> userLongNumbers) {
        if (roleGrpLongNumber == null || roleGrpLongNumber.isEmpty()) {
            return false;
        }
        // Strict ancestry only: user group '1!2' matches role group '1!2!3' but not '1!2' itself
        // or '1!23'; null entries are ignored.
        return userLongNumbers.stream().anyMatch(it -> it != null && roleGrpLongNumber.startsWith(it + LONG_NUMBER_SPLIT));
    }

    /**
     * 管理员组的成员名称，以"，"分隔
     */
    public static String queryAdminGrpUsers(long adminGroupId) {
        StringJoiner users = new StringJoiner("，");
        for (DynamicObject userGroup : new HRBaseServiceHelper("perm_useradmingroup").query("user",
            new QFilter[] {new QFilter("usergroup", "=", adminGroupId)})) {
            DynamicObject user = userGroup.getDynamicObject("user");
            if (user != null) {
                // Members without a user are skipped; a group with no members gives an empty
                // string.
                users.add(user.getLocaleString("name").getLocaleValue());
            }
        }
        return users.toString();
    }

    /**
     * 使用范围可选的管理员组：角色创建管理员组的下级组
     */
    public static QFilter buildAdminGroupFilter(DynamicObject dataEntity) {
        DynamicObject createAdminGrp = dataEntity.getDynamicObject("createadmingrp");
        if (createAdminGrp == null) {
            // With no creating group, the filter asks for id 0 instead of a long-number prefix.
            return new QFilter("id", "=", 0L);
        }
        // Strict descendants only: for '1!2' the pattern '1!2!%' excludes the creating group
        // itself.
        return new QFilter("longnumber", "like", createAdminGrp.getString("longnumber") + LONG_NUMBER_SPLIT + "%");
    }

    /**
     * 用户可见的角色：由其所在管理员组或下级组创建的角色
     */
    public static Set<String> queryViewableRoles(long userId) {
        Collection<String> userLongNumbers = queryUserAdminGroupInfos(userId).values();
        Set<String> roleIds = new LinkedHashSet<>(16);
        // Scans every role without a filter and tests each one in memory.
        for (DynamicObject role : new HRBaseServiceHelper("hrcs_role").query("id,createadmingrp", new QFilter[0])) {
            String roleGrpLongNumber = role.getString("createadmingrp.longnumber");
            // A role is visible when its creating group is one of the user's groups or lies
            // beneath one; user '1!2' sees roles of '1!2' and '1!2!3'.
            if (userLongNumbers.contains(roleGrpLongNumber) || isTopAdminGroupModify(roleGrpLongNumber, new HashSet<>(userLongNumbers))) {
                roleIds.add(role.getString("id"));
            }
        }
        return roleIds;
    }
}
