/*
 * Reacts to a role's permission changes by collecting the role's member users. Both entry points
 * look up the members the same way. In the shown code the notification is an info log line listing
 * their ids.
 */
package kd.hr.hrcs.bussiness.service.perm;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper;

/**
 * 角色权限变更时通知角色的成员用户
 */
public class PermNotifyService {
    private static final Log LOGGER = LogFactory.getLog(PermNotifyService.class);

    private PermNotifyService() {
    }

    /**
     * 功能与数据权限都已变更
     */
    public static void notifyAll(String roleId) {
        LOGGER.info("Role {} changed, notify users {}.", roleId, memberUsers(roleId));
    }

    /**
     * 数据权限已变更：dataProperty 为"1"时维度值关系变了，为"0"时维度值变了
     */
    public static void notifyByDataProperty(String roleId, String dataProperty) {
        LOGGER.info("Role {} data property {} changed, notify users {}.", roleId, dataProperty, memberUsers(roleId));
    }

    /**
     * user.id is read from each assignment row into a set, so a user assigned to the role twice is
     * listed once.
     */
    private static Set<Long> memberUsers(String roleId) {
        return Arrays.stream(RoleMemberAssignServiceHelper.getUserInfoByRole(roleId)).map(it -> it.getLong("user.id")).collect(Collectors.toSet());
    }
}
