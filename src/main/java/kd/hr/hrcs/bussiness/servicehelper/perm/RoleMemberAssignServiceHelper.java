/*
 * Read-only queries and lock helpers used by the role-member assignment page. They cover the
 * validity-time switch, role names, member relations, permission files and their groups, and a
 * user's main department. The mutex methods go through the platform MutexHelper keyed by entity,
 * data id and operation. getRelationGroupByPermFile flattens relation rows into plain maps keyed
 * by page field names.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
        // A missing parameter row counts as disabled.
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
        // The arguments are passed on in the order entity, data id, operation, which differs from
        // this method's own parameter order.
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
            // The lock is taken on entity hrcs_role, with the role's localized name as the data id
            // and "assign" as the operation. Nothing is locked when the role row is not found. The
            // require result and its message builder are ignored here.
            MutexHelper.require(view, "hrcs_role", role.getLocaleString("name").getLocaleValue(), "assign", true, new StringBuilder());
        }
    }

    /**
     * 权限档案：用户（头像、姓名、工号、禁用状态）、所属组织及档案状态
     */
    public static DynamicObject getPermFileById(Long permFileId) {
        return new HRBaseServiceHelper("hrcs_userpermfile").queryOne("user,org,permfileenable", permFileId);
    }

    /**
     * 权限档案所在的档案分组，没有分组时为空
     */
    public static DynamicObject getGrpByPermFile(Long permFileId) {
        return new HRBaseServiceHelper("hrcs_permfilegrprel").queryOne("permfilegrp",
            new QFilter[] {new QFilter("permfile", "=", permFileId)});
    }

    /**
     * 用户的主职部门（非兼职的任职部门），没有时为0
     */
    public static long getMainDepIdByUser(Long userId) {
        // The user row is loaded only for its position entries.
        DynamicObject user = new HRBaseServiceHelper("bos_user").queryOne("entryentity", userId);
        if (user == null) {
            return 0L;
        }
        DynamicObjectCollection positions = user.getDynamicObjectCollection("entryentity");
        // The department is taken from the first entry whose ispartjob is false. The result is 0
        // when the user is missing, has no entries, or only has part-time entries.
        return positions.stream().filter(it -> !it.getBoolean("ispartjob")).findFirst()
            .map(it -> it.getLong("dpt")).orElse(0L);
    }

    /**
     * 权限档案的角色分配记录，按分配时间排列
     */
    public static List<Map<String, Object>> getRelationGroupByPermFile(Long permFileId) {
        DynamicObject[] relations = new HRBaseServiceHelper(USER_ROLE_RELATE).query(
            "id,role,customenable,validstart,validend,createtime,creator",
            new QFilter[] {new QFilter("permfile", "=", permFileId)}, "createtime");
        List<Map<String, Object>> result = new ArrayList<>(relations.length);
        for (DynamicObject relation : relations) {
            Map<String, Object> row = new HashMap<>(16);
            // "role.id" reads the id of the referenced role, not the reference object.
            row.put("role", relation.getString("role.id"));
            row.put("customenable", relation.getString("customenable"));
            // The relation id is exposed under the key userrolerelateid rather than id.
            row.put("userrolerelateid", relation.getLong("id"));
            row.put("validstart", relation.getDate("validstart"));
            row.put("validend", relation.getDate("validend"));
            row.put("createtime", relation.getDate("createtime"));
            row.put("creator", relation.getLong("creator"));
            result.add(row);
        }
        return result;
    }
}
