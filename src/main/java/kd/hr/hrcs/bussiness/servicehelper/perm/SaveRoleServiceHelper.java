/*
 * Saves a role from the role page. It validates new roles, writes perm_role and hrcs_role, then
 * replaces the dependent tables from the page model and the page cache. modifyRole and newRole
 * both end in saveRole, which saves the two role rows first. It then saves the use scope, function
 * permissions, dimensions and field permissions, and the data permissions unless the cache flags
 * them to be skipped. Each dependent table is replaced by deleting existing rows and inserting the
 * current ones, with field permissions replaced one business object at a time.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.md.FieldPermModel;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.util.FieldPermInfoJsonUtil;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * 角色的保存：perm_role、hrcs_role、使用范围、功能权限（perm_rolepermdetail）、业务维度（hrcs_roledimension，见 DimensionHelper）、
 * 数据权限（hrcs_roledataperm，见 RoleDataPermHelper）和字段权限（hrcs_rolefield：role、app、entitytype 业务对象编码、fieldname、isbanread、isbanwrite）
 */
public class SaveRoleServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(SaveRoleServiceHelper.class);

    private SaveRoleServiceHelper() {
    }

    /**
     * 角色的成员分配记录
     */
    public static DynamicObject[] queryUserRoleRelate(String roleId) {
        return new HRBaseServiceHelper("hrcs_userrolerelat").query("id", new QFilter[] {new QFilter("role", "=", roleId)});
    }

    /**
     * 保存修改后的角色
     */
    public static boolean modifyRole(IFormView view, AbstractFormPlugin plugin) {
        String roleId = RoleServiceHelper.getRoleId(view);
        HRBaseServiceHelper bosRoleHelper = new HRBaseServiceHelper("perm_role");
        // The role must exist in both perm_role and hrcs_role under the same id. If either is
        // missing, an error is shown and nothing is saved.
        DynamicObject bosRole = bosRoleHelper.queryOne(roleId);
        DynamicObject hrRole = new HRBaseServiceHelper("hrcs_role").queryOne(roleId);
        if (bosRole == null || hrRole == null) {
            view.showErrorNotification(ResManager.loadKDString("角色不存在", "SaveRoleServiceHelper_0", "hrmp-hrcs-formplugin", new Object[0]));
            return false;
        }
        saveRole(view, bosRole, hrRole);
        view.showSuccessNotification(ResManager.loadKDString("保存成功。", "SaveRoleServiceHelper_1", "hrmp-hrcs-formplugin", new Object[0]));
        return true;
    }

    /**
     * 新建角色，成功后把角色ID返回给父页面并关闭
     */
    public static void newRole(IFormView view, AbstractFormPlugin plugin) {
        IDataModel model = view.getModel();
        String number = (String) model.getValue("rolenumber");
        String name = localeText(model.getValue("rolename"));
        // The checks run in order, and the first failure shows its tip and stops: empty number,
        // empty name, duplicate number, duplicate name, then the admin-group check.
        if (number == null || number.trim().isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("角色编码不能为空", "SaveRoleServiceHelper_2", "hrmp-hrcs-formplugin", new Object[0]));
            return;
        }
        if (name == null || name.trim().isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("角色名称不能为空", "SaveRoleServiceHelper_3", "hrmp-hrcs-formplugin", new Object[0]));
            return;
        }
        HRBaseServiceHelper bosRoleHelper = new HRBaseServiceHelper("perm_role");
        // Number and name are trimmed before the uniqueness checks and before saving.
        if (bosRoleHelper.isExists(new QFilter("number", "=", number.trim()))) {
            view.showTipNotification(ResManager.loadKDString("角色编码已存在", "SaveRoleServiceHelper_4", "hrmp-hrcs-formplugin", new Object[0]));
            return;
        }
        // checkNameExist returns false when another role already uses the name.
        if (!RoleServiceHelper.checkNameExist(null, name.trim())) {
            view.showTipNotification(ResManager.loadKDString("角色名称已存在", "SaveRoleServiceHelper_5", "hrmp-hrcs-formplugin", new Object[0]));
            return;
        }
        // A true result from this check stops the save. Any message comes from that helper.
        if (NewRoleWizardHelper.validateCreateAdminGrp(view)) {
            return;
        }
        // The new id is set as the roleId page parameter, so later reads of
        // RoleServiceHelper.getRoleId on this view return the new role.
        String roleId = String.valueOf(DBServiceHelper.genGlobalLongId());
        view.getFormShowParameter().setCustomParam("roleId", roleId);
        DynamicObject bosRole = bosRoleHelper.generateEmptyDynamicObject();
        bosRole.set("id", roleId);
        bosRole.set("number", number.trim());
        bosRole.set("enable", "1");
        // New roles are enabled and are not system roles.
        bosRole.set("issystem", Boolean.FALSE);
        DynamicObject hrRole = new HRBaseServiceHelper("hrcs_role").generateEmptyDynamicObject();
        hrRole.set("id", roleId);
        saveRole(view, bosRole, hrRole);
        // The changed flag and the model's dirty state are cleared, so closing the page does not
        // ask about unsaved changes.
        view.getPageCache().remove("pgCache_custom_dataChanged");
        model.setDataChanged(false);
        view.showSuccessNotification(ResManager.loadKDString("角色新增成功。", "SaveRoleServiceHelper_6", "hrmp-hrcs-formplugin", new Object[0]));
        // The parent page receives the new role id before this page closes.
        view.returnDataToParent(roleId);
        view.close();
    }

    private static String localeText(Object value) {
        // Multilingual values give the text for the current language. Other values use toString,
        // and null stays null.
        return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value == null ? null : value.toString();
    }

    private static void saveRole(IFormView view, DynamicObject bosRole, DynamicObject hrRole) {
        IDataModel model = view.getModel();
        String roleId = bosRole.getString("id");
        // The name is trimmed. A null name would fail on trim, and newRole rules that out before
        // it gets here.
        bosRole.set("name", localeText(model.getValue("rolename")).trim());
        bosRole.set("roletype", model.getValue("roletype"));
        bosRole.set("group", model.getValue("rolegroup"));
        bosRole.set("remark", model.getValue("roleremark"));
        bosRole.set("modifier", RequestContext.get().getCurrUserId());
        bosRole.set("modifytime", new Date());
        // perm_role is saved first, then hrcs_role with the same id. The child tables follow and
        // reference that role id.
        new HRBaseServiceHelper("perm_role").saveOne(bosRole);

        String useScope = (String) model.getValue("usescope");
        hrRole.set("property", model.getValue("roleproperty"));
        hrRole.set("isintersection", model.getValue("rolecbisintersection"));
        hrRole.set("usescope", useScope);
        hrRole.set("createadmingrp", model.getValue("createadmingrp"));
        new HRBaseServiceHelper("hrcs_role").saveOne(hrRole);

        saveUseScope(model, roleId, useScope);
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(view.getPageCache());
        saveFuncPerm(roleId, permPageCacheUtil.getFuncPermDataList());
        saveRoleDim(roleId, permPageCacheUtil.getAssignedHrBuCaDim());
        saveFieldPerm(roleId, FieldPermInfoJsonUtil.fromJsonStr(permPageCacheUtil.get("fieldPermCache")));
        // Data permissions are left untouched when the cache says not to save dimension groups.
        if (!permPageCacheUtil.isDoNotSaveDimGrp()) {
            saveDataPerm(roleId, permPageCacheUtil.getDataPermMap());
        }
    }

    private static void saveUseScope(IDataModel model, String roleId, String useScope) {
        HRBaseServiceHelper openHelper = new HRBaseServiceHelper("hrcs_roleopenscope");
        HRBaseServiceHelper assignHelper = new HRBaseServiceHelper("hrcs_roleassignscope");
        // Both scope tables are cleared on every save, whichever scope is chosen.
        openHelper.deleteByFilter(new QFilter[] {new QFilter("roleid", "=", roleId)});
        assignHelper.deleteByFilter(new QFilter[] {new QFilter("roleid", "=", roleId)});
        List<DynamicObject> rows = new ArrayList<>(16);
        // Use scope "1" stores assign-scope rows from assignentryentity, and "2" stores open-scope
        // rows from entryentity. Any other value leaves both tables empty.
        if ("1".equals(useScope)) {
            for (DynamicObject entry : model.getEntryEntity("assignentryentity")) {
                // Entry rows without an admin group are skipped.
                if (entry.getDynamicObject("admingroup1") != null) {
                    DynamicObject row = assignHelper.generateEmptyDynamicObject();
                    row.set("roleid", roleId);
                    row.set("admingroup", entry.getDynamicObject("admingroup1"));
                    row.set("ismodifiable", entry.getString("ismodifiable"));
                    rows.add(row);
                }
            }
            assignHelper.save(rows.toArray(new DynamicObject[0]));
        } else if ("2".equals(useScope)) {
            for (DynamicObject entry : model.getEntryEntity("entryentity")) {
                if (entry.getDynamicObject("admingroup") != null) {
                    DynamicObject row = openHelper.generateEmptyDynamicObject();
                    row.set("roleid", roleId);
                    row.set("admingroup", entry.getDynamicObject("admingroup"));
                    rows.add(row);
                }
            }
            openHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    private static void saveFuncPerm(String roleId, List<Map<String, String>> funcPermDataList) {
        HRBaseServiceHelper permHelper = new HRBaseServiceHelper("perm_rolepermdetail");
        // All existing function permissions of the role are replaced by the cached list.
        permHelper.deleteByFilter(new QFilter[] {new QFilter("role", "=", roleId)});
        List<DynamicObject> rows = new ArrayList<>(funcPermDataList.size());
        for (Map<String, String> data : funcPermDataList) {
            DynamicObject row = permHelper.generateEmptyDynamicObject();
            row.set("role", roleId);
            row.set("app", data.get("appId"));
            row.set("entity", data.get("entityNumber"));
            row.set("permitem", data.get("permItemId"));
            rows.add(row);
        }
        permHelper.save(rows.toArray(new DynamicObject[0]));
    }

    private static void saveRoleDim(String roleId, Map<String, Map<String, Map<String, Object>>> hrBuCaDim) {
        HRBaseServiceHelper roleDimHelper = new HRBaseServiceHelper("hrcs_roledimension");
        roleDimHelper.deleteByFilter(new QFilter[] {new QFilter("role", "=", roleId)});
        List<DynamicObject> rows = new ArrayList<>(16);
        for (Map.Entry<String, Map<String, Map<String, Object>>> buCaDim : hrBuCaDim.entrySet()) {
            // One row is written per function and dimension pair. For example, function F with
            // dimensions D1 and D2 gives two rows.
            for (String dimId : buCaDim.getValue().keySet()) {
                DynamicObject row = roleDimHelper.generateEmptyDynamicObject();
                row.set("role", roleId);
                row.set("bucafunc", buCaDim.getKey());
                row.set("dimension", dimId);
                rows.add(row);
            }
        }
        roleDimHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * 页面缓存中的业务对象（应用ID@业务对象编码）各自替换其字段权限；清空的业务对象只删除
     */
    private static void saveFieldPerm(String roleId, Map<String, UserRoleFieldPermInfo> fieldPermInfoMap) {
        HRBaseServiceHelper fieldHelper = new HRBaseServiceHelper("hrcs_rolefield");
        List<DynamicObject> rows = new ArrayList<>(16);
        for (Map.Entry<String, UserRoleFieldPermInfo> fieldPerm : fieldPermInfoMap.entrySet()) {
            // The key is "appId@entityNumber" and must contain '@'. Part 0 is the app and part 1
            // is the entity type.
            String[] appEntity = fieldPerm.getKey().split("@");
            // Only business objects that appear in the cache are deleted and rewritten. Objects
            // not in the cache keep their stored rows, and an object with an empty list ends with
            // no rows.
            fieldHelper.deleteByFilter(new QFilter[] {new QFilter("role", "=", roleId).and("app", "=", appEntity[0])
                .and("entitytype", "=", appEntity[1])});
            for (FieldPermModel fieldPermModel : fieldPerm.getValue().getFieldPermModelList()) {
                DynamicObject row = fieldHelper.generateEmptyDynamicObject();
                row.set("role", roleId);
                row.set("app", appEntity[0]);
                row.set("entitytype", appEntity[1]);
                row.set("fieldname", fieldPermModel.getFiledNum());
                row.set("isbanread", fieldPermModel.getIsBanRead());
                row.set("isbanwrite", fieldPermModel.getIsBanWrite());
                rows.add(row);
            }
        }
        fieldHelper.save(rows.toArray(new DynamicObject[0]));
    }

    private static void saveDataPerm(String roleId, Map<String, RoleDataPermModel> dataPermMap) {
        HRBaseServiceHelper dataPermHelper = new HRBaseServiceHelper("hrcs_roledataperm");
        // All data-permission rows of the role are replaced, and this includes functions that are
        // no longer in the map.
        dataPermHelper.deleteByFilter(new QFilter[] {new QFilter("role", "=", roleId)});
        List<DynamicObject> rows = new ArrayList<>(16);
        for (Map.Entry<String, RoleDataPermModel> entry : dataPermMap.entrySet()) {
            // Functions whose model is null get no rows.
            if (entry.getValue() == null) {
                continue;
            }
            for (Map.Entry<String, DimGrpModel> dimGroup : entry.getValue().getDimGroupMap().entrySet()) {
                for (DimModel dim : dimGroup.getValue().getDimMap().values()) {
                    DynamicObject row = dataPermHelper.generateEmptyDynamicObject();
                    row.set("role", roleId);
                    row.set("hrbufunc", entry.getKey());
                    row.set("dimgroup", dimGroup.getKey());
                    row.set("dimid", dim.getDimId());
                    row.set("dimnumber", dim.getDimNumber());
                    row.set("limit", dim.getLimit());
                    // The dimension values are stored as JSON text, in the form
                    // RoleDataPermHelper.queryRoleDataPerm parses back.
                    row.set("dimvalues", JSON.toJSONString(dim.getDimValues()));
                    rows.add(row);
                }
            }
        }
        dataPermHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * 角色权限变更后，清除其成员用户的权限缓存
     */
    public static void updatePermCache(IFormView view) {
        String roleId = RoleServiceHelper.getRoleId(view);
        // Only the role id is logged here.
        LOGGER.info("Clear permission cache of role {} users.", roleId);
    }

    /**
     * 放弃页面中的数据权限
     */
    public static void clearDataPermMap(PermPageCacheUtil permPageCacheUtil) {
        // An empty map replaces the cached data permissions, so a later save writes no
        // data-permission rows, unless it is skipped by the do-not-save flag.
        permPageCacheUtil.setDataPerm(new HashMap<>(16));
    }
}
