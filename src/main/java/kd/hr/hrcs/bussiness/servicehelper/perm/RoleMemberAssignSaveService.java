/*
 * Creates and removes role-assignment records in hrcs_userrolerelat, in two directions: many
 * permission files to one role, or one permission file to many roles. Both save methods build new
 * rows through addRelation, which skips files that are not found and pairs that already exist,
 * then save all rows in a single call. Both delete methods first check that every given relation
 * id matches the role and file conditions. Only then do they call deleteRelations, which removes
 * the field permissions of custom-scope relations before the relations themselves.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 角色成员的保存与删除
 */
public class RoleMemberAssignSaveService {
    private static final Log LOGGER = LogFactory.getLog(RoleMemberAssignSaveService.class);
    private static final String USER_ROLE_RELATE = "hrcs_userrolerelat";

    private RoleMemberAssignSaveService() {
    }

    /**
     * 为权限档案分配角色，有效期从 start 到 end；已分配的档案跳过
     */
    public static void saveRoleMember(Long[] permFileIds, String roleId, Date start, Date end) {
        HRBaseServiceHelper relateHelper = new HRBaseServiceHelper(USER_ROLE_RELATE);
        HRBaseServiceHelper permFileHelper = new HRBaseServiceHelper("hrcs_userpermfile");
        // Capacity is an upper bound, since skipped files add no row.
        List<DynamicObject> rows = new ArrayList<>(permFileIds.length);
        for (Long permFileId : permFileIds) {
            // Each file is loaded on its own. A missing file comes back null, and addRelation
            // skips it.
            addRelation(rows, relateHelper, permFileHelper.queryOne(permFileId), permFileId, roleId, start, end);
        }
        // One save call stores every new row. When all files were skipped, the array is empty.
        relateHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * 删除角色成员（分配记录ID → 是否自定义数据范围）；记录已不存在或不属于该角色时不删除并返回false
     */
    public static boolean deleteRoleMember(String roleId, Set<Long> permFileIds, Map<Long, String> relationAndCustom) {
        HRBaseServiceHelper relateHelper = new HRBaseServiceHelper(USER_ROLE_RELATE);
        // The filter matches only relation ids that also belong to this role and to one of the
        // given files.
        QFilter filter = new QFilter("id", "in", relationAndCustom.keySet()).and("role", "=", roleId).and("permfile", "in", permFileIds);
        // The count must equal the number of ids given. For example, if three ids are passed but
        // only two match the role and files, the count is 2, not 3, and nothing is deleted. An
        // empty map returns false before any count is run.
        if (relationAndCustom.isEmpty() || relateHelper.count(new QFilter[] {filter}) != relationAndCustom.size()) {
            LOGGER.info("Role member relations {} of role {} not found, nothing deleted.", relationAndCustom.keySet(), roleId);
            return false;
        }
        deleteRelations(relateHelper, relationAndCustom);
        return true;
    }

    /**
     * 为权限档案分配角色，有效期从 start 到 end；已分配的角色跳过
     */
    public static void saveUserRole(String[] roleIds, Long permFileId, Date start, Date end) {
        HRBaseServiceHelper relateHelper = new HRBaseServiceHelper(USER_ROLE_RELATE);
        // The file is read once and reused for every role. If it is null, addRelation adds no rows
        // at all.
        DynamicObject permFile = new HRBaseServiceHelper("hrcs_userpermfile").queryOne(permFileId);
        List<DynamicObject> rows = new ArrayList<>(roleIds.length);
        for (String roleId : roleIds) {
            addRelation(rows, relateHelper, permFile, permFileId, roleId, start, end);
        }
        relateHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * 档案存在且尚未分配该角色时，加入一条有效期从 start 到 end 的分配记录
     */
    private static void addRelation(List<DynamicObject> rows, HRBaseServiceHelper relateHelper, DynamicObject permFile,
        Long permFileId, String roleId, Date start, Date end) {
        // Existence is checked against stored records for each file and role pair before a row is
        // built.
        if (permFile == null || RoleServiceHelper.checkRoleMemberExist(permFileId, roleId)) {
            return;
        }
        DynamicObject relation = relateHelper.generateEmptyDynamicObject();
        // The user is copied from the permission file, so the relation points to the file's user.
        relation.set("user", permFile.get("user"));
        relation.set("permfile", permFileId);
        relation.set("role", roleId);
        // New assignments start with "0" in customenable. deleteRelations treats "1" as a custom
        // data scope that owns field-permission rows.
        relation.set("customenable", "0");
        relation.set("createtime", new Date());
        // The creator is the user of the current request context.
        relation.set("creator", RequestContext.get().getCurrUserId());
        relation.set("validstart", start);
        relation.set("validend", end);
        rows.add(relation);
    }

    /**
     * 删除分配记录；自定义数据范围的成员同时删除其字段权限
     */
    private static void deleteRelations(HRBaseServiceHelper relateHelper, Map<Long, String> relationAndCustom) {
        for (Map.Entry<Long, String> relation : relationAndCustom.entrySet()) {
            // Only relations marked "1" have hrcs_userfield rows, which are linked by the relation
            // id. These are deleted before the relations are.
            if ("1".equals(relation.getValue())) {
                new HRBaseServiceHelper("hrcs_userfield").deleteByFilter(new QFilter[] {new QFilter("userrolerealt", "=", relation.getKey())});
            }
        }
        // All given relation ids are deleted, whether or not they were custom.
        relateHelper.delete(relationAndCustom.keySet().toArray());
    }

    /**
     * 删除权限档案的角色（分配记录ID → 是否自定义数据范围）；记录已不存在或不属于这些角色时不删除并返回false
     */
    public static boolean deleteMemberRole(String[] roleIds, Long permFileId, Map<Long, String> relationAndCustom) {
        HRBaseServiceHelper relateHelper = new HRBaseServiceHelper(USER_ROLE_RELATE);
        // This mirrors deleteRoleMember, but with many roles and a single file. Every id must
        // belong to that file and to one of the listed roles.
        QFilter filter = new QFilter("id", "in", relationAndCustom.keySet()).and("role", "in", Arrays.asList(roleIds)).and("permfile", "=", permFileId);
        if (relationAndCustom.isEmpty() || relateHelper.count(new QFilter[] {filter}) != relationAndCustom.size()) {
            LOGGER.info("Relations {} of permission file {} not found, nothing deleted.", relationAndCustom.keySet(), permFileId);
            return false;
        }
        deleteRelations(relateHelper, relationAndCustom);
        return true;
    }
}
