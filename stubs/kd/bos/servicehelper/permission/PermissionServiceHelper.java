// Host platform stand-in: function permission checks, answered from the run's data: the user's roles (perm_userrole: user, role) and their permission items (perm_rolepermdetail: role, app, entity, permitem).
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class PermissionServiceHelper {
    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        return checkPermission(userId, appId, entityNum, permItemId);
    }

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        for (DynamicObject userRole : Store.get().query("perm_userrole", new QFilter[] {new QFilter("user", "=", userId)}, null)) {
            QFilter filter = new QFilter("role", "=", userRole.get("role.id")).and("app", "=", appId).and("entity", "=", entityNum).and("permitem", "=", permItemId);
            if (!Store.get().query("perm_rolepermdetail", new QFilter[] {filter}, null).isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
