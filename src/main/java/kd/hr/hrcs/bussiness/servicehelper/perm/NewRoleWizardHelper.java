/*
 * Shared steps of the new-role wizard: checking admin-group entries for the chosen use scope,
 * rebuilding the dimension card from the cached business functions, and adding function-permission
 * rows into the two-way node maps that HRRoleFunctionPermHelper reads.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.DimensionHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;

/**
 * 角色向导的公共处理
 */
public class NewRoleWizardHelper {
    private NewRoleWizardHelper() {
    }

    /**
     * 使用范围为分配或公开时，须有创建管理员组，且每行都选了管理员组
     *
     * @return 校验不通过时为true
     */
    public static boolean validateCreateAdminGrp(IFormView view) {
        // Reads the current data entity of the view's model.
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        String useScope = dataEntity.getString("usescope");
        // Only use scope "1" or "2" needs admin groups; any other value passes the check.
        if (!"1".equals(useScope) && !"2".equals(useScope)) {
            return false;
        }
        if (dataEntity.getDynamicObject("createadmingrp") == null) {
            view.showTipNotification(ResManager.loadKDString("请选择所属管理员组", "NewRoleWizardHelper_0", "hrmp-hrcs-formplugin", new Object[0]));
            return true;
        }
        // Scope "1" checks assignentryentity.admingroup1, while scope "2" checks
        // entryentity.admingroup.
        String entry = "1".equals(useScope) ? "assignentryentity" : "entryentity";
        String field = "1".equals(useScope) ? "admingroup1" : "admingroup";
        // An empty entry has no missing rows, so it passes this check.
        boolean emptyRow = dataEntity.getDynamicObjectCollection(entry).stream().anyMatch(it -> it.getDynamicObject(field) == null);
        if (emptyRow) {
            view.showTipNotification(ResManager.loadKDString("请选择使用范围的管理员组", "NewRoleWizardHelper_1", "hrmp-hrcs-formplugin", new Object[0]));
        }
        return emptyRow;
    }

    /**
     * 业务维度卡片：重新加载时取已分配业务功能的维度，再列出这些维度
     */
    public static void showDimEntryCard(IFormView view, boolean reload, PermPageCacheUtil permPageCacheUtil) {
        // Without reload, the dimensions already cached are shown as they are.
        Map<String, Map<String, Map<String, Object>>> assigned = permPageCacheUtil.getAssignedHrBuCaDim();
        if (reload) {
            Set<String> buCaFuncIds = new LinkedHashSet<>(16);
            // Function ids from all clouds are pooled into one set, which removes duplicates
            // before the dimension query.
            permPageCacheUtil.getAssignedBuCaFunc().values().forEach(buCaFuncIds::addAll);
            assigned = DimensionHelper.queryBuCaFuncDim(buCaFuncIds);
            permPageCacheUtil.setAssignedHrBuCaDim(assigned);
        }
        IDataModel model = view.getModel();
        // Rows are deleted and recreated between beginInit and endInit, so the card is rebuilt
        // from scratch each time.
        model.beginInit();
        model.deleteEntryData("dimentryentity");
        for (Map<String, Map<String, Object>> dims : assigned.values()) {
            for (Map<String, Object> dim : dims.values()) {
                int row = model.createNewEntryRow("dimentryentity");
                model.setValue("dimname", dim.get("name"), row);
            }
        }
        model.endInit();
        // The entry is refreshed explicitly so the rebuilt rows appear on the page.
        view.updateView("dimentryentity");
    }

    /**
     * 把功能权限数据中还不在树上的节点补到上下级关系中
     */
    public static void addRelatedNodeMap(Map<String, Map<String, String>> nodeMap, Map<String, Map<String, String>> parentMap,
        List<Map<String, String>> funcPermDataList) {
        // Each data row links root to cloud to app to entity to permission item, using the
        // HRRoleFunctionPermHelper id formats.
        for (Map<String, String> data : funcPermDataList) {
            String cloud = HRRoleFunctionPermHelper.cloudNodeId(data);
            String app = HRRoleFunctionPermHelper.appNodeId(data);
            String entity = HRRoleFunctionPermHelper.entityNodeId(data);
            String permItem = HRRoleFunctionPermHelper.permItemNodeId(data);
            // The root has no text, so its parent text stays null.
            link(nodeMap, parentMap, HRRoleFunctionPermHelper.ROOT_ID, null, cloud, data.get("cloudName"));
            link(nodeMap, parentMap, cloud, data.get("cloudName"), app, data.get("appName"));
            link(nodeMap, parentMap, app, data.get("appName"), entity, data.get("entityName"));
            link(nodeMap, parentMap, entity, data.get("entityName"), permItem, data.get("permItemName"));
        }
    }

    private static void link(Map<String, Map<String, String>> nodeMap, Map<String, Map<String, String>> parentMap, String parent,
        String parentText, String child, String childText) {
        // putIfAbsent keeps the first text stored for a link, so later rows never overwrite names.
        // nodeMap maps parent to child text, and parentMap maps child to parent text.
        nodeMap.computeIfAbsent(parent, k -> new LinkedHashMap<>()).putIfAbsent(child, childText);
        parentMap.computeIfAbsent(child, k -> new LinkedHashMap<>()).putIfAbsent(parent, parentText);
    }
}
