/*
 * Builds the RoleExcel for a role-permission export from a list of role ids. It first reads the
 * roles and records id -> number so that later records can name their role. It then loads the
 * whole HR function permission catalog and keeps only the role permission details found in it,
 * grouping them by their four display names. Dimension, data rule and field records follow, one
 * row per record ordered by role number, with progress reported after the role list and at the
 * end.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.init.PermRoleDataPckService;
import kd.hr.hrcs.bussiness.servicehelper.HRCloudServiceHelper;
import kd.hr.hrcs.formplugin.web.perm.role.AllFuncPermTreeUtil;

import org.apache.commons.lang3.tuple.Triple;

/**
 * 读取角色及其功能权限（perm_rolepermdetail）、维度（hrcs_roledimension）、数据范围、字段权限（hrcs_rolefield），供角色权限模板导出
 */
public class PermRoleSheetHelper {

    public static RoleExcel getRole(Consumer<Triple<String, Long, Long>> feedbackProgress, String[] roleIds) {
        // Each id must parse as a long; otherwise NumberFormatException is thrown before any query
        // runs.
        Object[] ids = Arrays.stream(roleIds).map(Long::valueOf).toArray();
        QFilter[] byRole = new QFilter[]{new QFilter("role", "in", ids)};
        RoleExcel roleExcel = new RoleExcel();
        Map<String, String> roleNumbers = new HashMap<>(16);
        HRBaseServiceHelper hrRoleHelper = new HRBaseServiceHelper("hrcs_role");
        for (DynamicObject role : new HRBaseServiceHelper("perm_role")
                .query("id", new QFilter[]{new QFilter("id", "in", ids)}, "number")) {
            // Each role costs an extra hrcs_role query; a missing record gives empty texts for
            // property, scope and intersection.
            DynamicObject hrRole = hrRoleHelper.queryOne(role.get("id"));
            roleNumbers.put(role.getString("id"), role.getString("number"));
            roleExcel.getRoleRows().add(new String[]{role.getString("number"), role.getString("name"),
                    text(PermRoleDataPckService.ROLE_PROPERTY, hrRole, "property"),
                    text(PermRoleDataPckService.USE_SCOPE, hrRole, "usescope"),
                    text(PermRoleDataPckService.ROLE_BC, hrRole, "isintersection")});
        }
        feedbackProgress.accept(Triple.of(ResManager.loadKDString("解析中", "PermSheetHelper_62", "hrmp-hrcs-formplugin"), 100L, 20L));
        Map<String, Map<String, String>> catalog = new HashMap<>(16);
        // Catalog of every permission item in all HR clouds, keyed by permKey so that details can
        // be matched by app, entity and permission item.
        for (Map<String, String> data : AllFuncPermTreeUtil.queryPermData(HRCloudServiceHelper.getAllHRCloudId(), null, null)) {
            catalog.put(AllFuncPermTreeUtil.permKey(data), data);
        }
        for (DynamicObject func : new HRBaseServiceHelper("perm_rolepermdetail").query("role,app,entity,permitem", byRole)) {
            Map<String, String> data = catalog.get(AllFuncPermTreeUtil.permKey(func.getString("app"), func.getString("entity"), func.getString("permitem")));
            // Details not found in the catalog are dropped without producing a row.
            if (data != null) {
                List<String> key = Arrays.asList(data.get("cloudName"), data.get("appName"), data.get("entityName"), data.get("permItemName"));
                // The key is the cloud, app, entity and item names; the LinkedHashSet collapses
                // duplicate details for the same role, e.g. two details of role R1 on one item
                // give one R1 entry.
                roleExcel.getFuncRows().computeIfAbsent(key, k -> new LinkedHashSet<>(4)).add(roleNumbers.get(func.getString("role")));
            }
        }
        for (DynamicObject dim : new HRBaseServiceHelper("hrcs_roledimension").query("id", byRole, "role.number")) {
            roleExcel.getDimRows().add(new String[]{dim.getString("role.number"), dim.getString("bucafunc.name"),
                    dim.getString("dimension.number"), dim.getString("dimension.name")});
        }
        for (DynamicObject rule : new HRBaseServiceHelper("hrcs_roledatarule").query("id", byRole, "role.number")) {
            roleExcel.getDataRangeRows().add(new String[]{rule.getString("role.number"), rule.getString("entitytype.number"),
                    rule.getString("permitem.name"), rule.getString("rule")});
        }
        for (DynamicObject field : new HRBaseServiceHelper("hrcs_rolefield").query("id", byRole, "role.number")) {
            roleExcel.getFieldRows().add(new String[]{field.getString("role.number"), field.getString("entitytype"),
                    field.getString("fieldname"), PermHelper.fieldPerm(field)});
        }
        feedbackProgress.accept(Triple.of(ResManager.loadKDString("解析中", "PermSheetHelper_62", "hrmp-hrcs-formplugin"), 100L, 60L));
        return roleExcel;
    }

    /**
     * 编码转为模板中的显示文本
     */
    private static String text(Map<String, String> textCodeMap, DynamicObject hrRole, String field) {
        // Reverse lookup in a display text -> code map: returns the first text whose code equals
        // the record's value, or "" when the record is missing or no code matches.
        String code = hrRole == null ? null : hrRole.getString(field);
        return textCodeMap.entrySet().stream().filter(it -> it.getValue().equals(code))
                .map(Map.Entry::getKey).findFirst().orElse("");
    }
}
