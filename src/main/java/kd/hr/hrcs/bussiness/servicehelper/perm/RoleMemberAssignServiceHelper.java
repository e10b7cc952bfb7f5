package kd.hr.hrcs.bussiness.servicehelper.perm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 角色成员分配服务
 */
public class RoleMemberAssignServiceHelper {
    private static final String USER_ROLE_RELATE = "hrcs_userrolerelat";

    private RoleMemberAssignServiceHelper() {
    }

    /**
     * 是否启用权限有效期（系统参数 hrcs_permparam.enablevalidtime）
     */
    public static boolean enablePermValidateTime() {
        DynamicObject param = new HRBaseServiceHelper("hrcs_permparam").queryOne("enablevalidtime", new QFilter[0]);
        return param != null && param.getBoolean("enablevalidtime");
    }

    /**
     * 角色（含多语言名称）
     */
    public static DynamicObject getRoleName(String roleId) {
        return new HRBaseServiceHelper("perm_role").queryOne("name", roleId);
    }

    /**
     * 数据是否被某个操作加了互斥锁
     */
    public static boolean isMutexDataLock(String dataId, String entity, String operation) {
        return MutexHelper.isLocked(entity, dataId, operation);
    }

    /**
     * 角色的成员分配记录
     */
    public static DynamicObject[] getUserInfoByRole(String roleId) {
        return new HRBaseServiceHelper(USER_ROLE_RELATE).query(
            "id,user,permfile,customenable,createtime,creator,validstart,validend", new QFilter[] {new QFilter("role", "=", roleId)});
    }

    /**
     * 分配成员时以角色名称加互斥锁，角色修改时据此拒绝
     */
    public static void roleAssignMembHandleLock(IFormView view) {
        DynamicObject role = getRoleName(RoleServiceHelper.getRoleId(view));
        if (role != null) {
            MutexHelper.require(view, "hrcs_role", role.getLocaleString("name").getLocaleValue(), "assign", true, new StringBuilder());
        }
    }
}
