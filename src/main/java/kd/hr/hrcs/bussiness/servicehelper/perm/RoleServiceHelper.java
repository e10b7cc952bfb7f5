/*
 * Shared helpers for the role page and its child forms. They read the role id from page
 * parameters, take and release mutex locks, check name uniqueness, open forms, and read entity
 * field metadata. The largest part, reloadDataPermContainer, aligns the cached data permissions
 * with the cached business-function dimensions. It closes the containers it opened last time and
 * opens one hrcs_dimgrpcontainer per function and dimension group, with the control layout built
 * by controlMap. State moves between calls through the page cache, using the keys dataPermPageIds,
 * viewStatus, editStatus and the PermPageCacheUtil entries.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * 角色服务：角色页面的公共处理
 */
public class RoleServiceHelper {
    private RoleServiceHelper() {
    }

    /**
     * 页面参数中的角色ID
     */
    public static String getRoleId(IFormView view) {
        // The roleId custom parameter is cast to String. Other helpers that need the current role
        // read it through this method.
        return (String) view.getFormShowParameter().getCustomParam("roleId");
    }

    /**
     * 释放页面持有的角色互斥锁
     */
    public static void releaseLock(IFormView view) {
        MutexHelper.release(view);
    }

    /**
     * 业务对象的字段：字段编码 → 字段名称
     */
    public static Map<String, String> getEntityFieldMap(String entityNum) {
        Map<String, String> fieldMap = new LinkedHashMap<>(16);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNum);
        for (DynamicProperty property : entityType.getProperties()) {
            // The id property and collection properties such as entry entities are skipped, so
            // only plain fields remain, in metadata order.
            if (!"id".equals(property.getName()) && !property.isCollection()) {
                fieldMap.put(property.getName(), property.getDisplayName().toString());
            }
        }
        return fieldMap;
    }

    /**
     * 权限档案是否仍分配有该角色
     */
    public static boolean checkRoleMemberExist(Long permFileId, String roleId) {
        return new HRBaseServiceHelper("hrcs_userrolerelat").isExists(
            new QFilter[] {new QFilter("permfile", "=", permFileId).and("role", "=", roleId)});
    }

    /**
     * 为页面加数据互斥锁；已被他人持有时提示 msg 并返回false
     */
    public static boolean handleLock(String id, String entity, IFormView view, String opKey, String msg) {
        // Every lock request here is made with the same flag value true and a fresh message
        // builder whose text is not used.
        if (!MutexHelper.require(view, entity, id, opKey, true, new StringBuilder())) {
            view.showTipNotification(msg);
            return false;
        }
        return true;
    }

    /**
     * 打开页面
     */
    public static void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType,
                                FormShowParameter fsp, IFormView view) {
        fsp.setFormId(formId);
        // A null params leaves the custom parameters already set on fsp unchanged.
        if (params != null) {
            fsp.setCustomParams(params);
        }
        fsp.setCloseCallBack(closeCallBack);
        fsp.getOpenStyle().setShowType(showType);
        view.showForm(fsp);
    }

    /**
     * 页面是否持有角色的修改锁
     */
    public static boolean handleRoleModifyLock(String roleId, String entity, IFormView view) {
        // This returns whether the "modify" lock was obtained, without telling the user.
        return MutexHelper.require(view, entity, roleId, "modify", true, new StringBuilder());
    }

    public static void setEditStatus(IPageCache pageCache) {
        // The editStatus cache key holds "1" while set and is absent otherwise.
        pageCache.put("editStatus", "1");
    }

    public static void removeEditStatus(IPageCache pageCache) {
        pageCache.remove("editStatus");
    }

    /**
     * 标记功能权限已变更，关闭时提示
     */
    public static void markFunctionChanged(IFormView view) {
        // newRole removes this key again after a successful save.
        view.getPageCache().put("pgCache_custom_dataChanged", "true");
    }

    /**
     * 角色名称是否可用（没有其他角色使用）
     */
    public static boolean checkNameExist(String roleId, String name) {
        // The method returns true when the name is free. For a new role roleId is null, so every
        // role is compared. For an existing role its own row is excluded, so keeping the same name
        // still passes.
        QFilter filter = new QFilter("name", "=", name);
        if (roleId != null) {
            filter.and("id", "!=", roleId);
        }
        return !new HRBaseServiceHelper("perm_role").isExists(filter);
    }

    /**
     * 角色类型下拉项（perm_roletype：number、name）
     */
    public static void initRoleTypeMulCombo(IFormView view) {
        List<ComboItem> items = new ArrayList<>(16);
        for (DynamicObject roleType : new HRBaseServiceHelper("perm_roletype").query("number,name", new QFilter[0])) {
            // The display text is built from the plain name string, and the value is the role type
            // number.
            items.add(new ComboItem(new LocaleString(roleType.getString("name")), roleType.getString("number")));
        }
        ComboEdit combo = view.getControl("roletype");
        combo.setComboItems(items);
    }

    /**
     * 在成员面板中显示角色成员
     */
    public static void showMember(IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hrcs_rolememassign");
        // The child page id comes from the parent page id plus "_member", and it is opened inside
        // the memberpanel container.
        parameter.setPageId(view.getPageId() + "_member");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("memberpanel");
        parameter.setCustomParam("roleId", getRoleId(view));
        parameter.setCustomParam("roleProperty", view.getModel().getValue("roleproperty"));
        parameter.setCustomParam("viewStatus", view.getPageCache().get("viewStatus"));
        view.showForm(parameter);
    }

    /**
     * 在数据权限面板中重新加载角色的维度组：有维度的每个业务功能的每个维度组一个容器，业务功能还没有维度组时新建一个（以业务功能ID为标识）；
     * 容器的控件（controlMap）按各维度的展示方式生成；先关闭上次打开的容器
     */
    public static void reloadDataPermContainer(IFormView view) {
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(view.getPageCache());
        Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim = permPageCacheUtil.getAssignedHrBuCaDim();
        Map<String, RoleDataPermModel> dataPermMap = permPageCacheUtil.getDataPermMap();
        // Data permissions of functions that no longer have assigned dimensions are dropped. For
        // example, if the assigned functions are A and B and the cache holds A and C, then C is
        // removed and B is added below.
        dataPermMap.keySet().retainAll(assignedHrBuCaDim.keySet());
        for (String buCaFunc : assignedHrBuCaDim.keySet()) {
            RoleDataPermModel dataPerm = dataPermMap.computeIfAbsent(buCaFunc, key -> new RoleDataPermModel());
            // A function without groups gets one group whose key is the function id itself, so
            // each assigned function has at least one container.
            if (dataPerm.getDimGroupMap().isEmpty()) {
                dataPerm.getDimGroupMap().put(buCaFunc, new DimGrpModel());
            }
        }
        // The aligned map is written back so the cache matches the containers about to open.
        permPageCacheUtil.setDataPerm(dataPermMap);
        String openPageIds = view.getPageCache().get("dataPermPageIds");
        // Containers opened by the previous reload are closed first, using the page ids stored at
        // the end of that run. The first run finds no stored list.
        for (String pageId : openPageIds == null ? new ArrayList<String>() : JSON.parseArray(openPageIds, String.class)) {
            IFormView container = view.getView(pageId);
            if (container != null) {
                container.close();
            }
        }
        List<String> pageIds = new ArrayList<>(16);
        for (Map.Entry<String, RoleDataPermModel> dataPerm : dataPermMap.entrySet()) {
            // This lookup always succeeds, because the two maps were given the same keys above.
            Collection<Map<String, Object>> dims = assignedHrBuCaDim.get(dataPerm.getKey()).values();
            for (String dimGroup : dataPerm.getValue().getDimGroupMap().keySet()) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("hrcs_dimgrpcontainer");
                // For example, main page p1, function F and group G give the page id p1_F_G.
                parameter.setPageId(view.getPageId() + "_" + dataPerm.getKey() + "_" + dimGroup);
                parameter.getOpenStyle().setShowType(ShowType.InContainer);
                parameter.getOpenStyle().setTargetKey("datapermpanel");
                parameter.setCustomParam("mainPageId", view.getPageId());
                parameter.setCustomParam("currentHRbuCaFunc", dataPerm.getKey());
                parameter.setCustomParam("dimensionGroup", dimGroup);
                parameter.setCustomParam("dimension", dims.stream().map(dim -> (String) dim.get("dimensionNumber")).collect(Collectors.toList()));
                // The key prefix for that example is "F#G#", so a dimension D gets control keys
                // ending in "F#G#D".
                parameter.setCustomParam("controlMap", controlMap(dataPerm.getKey() + "#" + dimGroup + "#", dims));
                parameter.setCustomParam("viewStatus", view.getPageCache().get("viewStatus"));
                view.showForm(parameter);
                pageIds.add(parameter.getPageId());
            }
        }
        // The ids are stored as JSON so the next reload can close these containers.
        view.getPageCache().put("dataPermPageIds", JSON.toJSONString(pageIds));
    }

    /**
     * 维度组容器的控件，标识形如 前缀#业务功能#维度组#维度id：不受限复选框，及按展示方式的多选基础资料（list）、
     * 树形选择的展示、入口与查看（tree）、每个结构方案的团队展示、入口与查看（teamblock，标识后加 #结构方案）或各枚举值的复选框（checkbox）
     */
    private static Map<String, Map<String, Object>> controlMap(String keyPrefix, Collection<Map<String, Object>> dims) {
        // Entries are ordered per dimension: the value controls come first, and the not-limit
        // checkbox is added last.
        Map<String, Map<String, Object>> controlMap = new LinkedHashMap<>(16);
        for (Map<String, Object> dim : dims) {
            String key = keyPrefix + dim.get("dimId");
            Map<String, Object> notLimit = control(dim, "checkbox");
            if ("list".equals(dim.get("showType"))) {
                controlMap.put("dynbasedata#" + key, control(dim, "mulbasedata"));
                // The not-limit checkbox points to the field it controls through fieldControl, and
                // also through htmlControl for tree dimensions.
                notLimit.put("fieldControl", "dynbasedata#" + key);
            } else if ("tree".equals(dim.get("showType"))) {
                controlMap.put("customhtml#" + key, control(dim, "html"));
                Map<String, Object> vector = control(dim, "vector");
                vector.put("htmlPanelControlKey", "htmlpanel#" + key);
                controlMap.put("customvector#" + key, vector);
                notLimit.put("htmlControl", "customhtml#" + key);
                notLimit.put("fieldControl", "customvector#" + key);
                // Dimensions whose dataSource is "hrbu" use a funcdimcustomview key, and all
                // others use basedatadimcustomview.
                controlMap.put(("hrbu".equals(dim.get("dataSource")) ? "funcdimcustomview#" : "basedatadimcustomview#") + key, control(dim, "view"));
            } else if ("teamblock".equals(dim.get("showType"))) {
                // Structure projects are queried once for every teamblock dimension. Each project
                // adds three controls under a key ending in "#" plus the project id, and notLimit
                // gets no fieldControl in this case.
                for (DynamicObject structProject : new HRBaseServiceHelper("haos_structproject").query(new QFilter[0])) {
                    String projectKey = key + "#" + structProject.getLong("id");
                    controlMap.put("customhtmlteamblock#" + projectKey, control(dim, "html"));
                    controlMap.put("customteamblock#" + projectKey, control(dim, "vector"));
                    controlMap.put("customview#" + projectKey, control(dim, "view"));
                }
            } else if ("checkbox".equals(dim.get("showType"))) {
                List<String> enumKeys = new ArrayList<>(8);
                for (Object enumId : (List<?>) dim.get("enumIdList")) {
                    // For example, enum id 5 for dimension key F#G#D gives "cbx5#F#G#D". The
                    // not-limit checkbox stores all such keys as a JSON array.
                    String enumKey = "cbx" + enumId + "#" + key;
                    enumKeys.add(enumKey);
                    controlMap.put(enumKey, control(dim, "checkbox"));
                }
                notLimit.put("fieldControl", JSON.toJSONString(enumKeys));
            }
            // Any showType that is not handled still gets its not-limit checkbox.
            controlMap.put("cbxnotlimit#" + key, notLimit);
        }
        return controlMap;
    }

    /**
     * Each control descriptor carries only the dimension id, the control type and the entity
     * number of its dimension.
     */
    private static Map<String, Object> control(Map<String, Object> dim, String type) {
        Map<String, Object> control = new HashMap<>(8);
        control.put("dimId", dim.get("dimId"));
        control.put("type", type);
        control.put("entityNumber", dim.get("entityNumber"));
        return control;
    }

    /**
     * 已分配的应用及其业务对象：应用ID → 业务对象编码
     */
    public static void setAssignedAppEntity(Set<String> appIds, Map<String, Map<String, String>> nodeMap, PermPageCacheUtil permPageCacheUtil) {
        Map<String, List<String>> appEntities = new LinkedHashMap<>(16);
        for (String appId : appIds) {
            List<String> entities = new ArrayList<>(16);
            // Node ids are read from nodeMap under the key appId#app. An app with no nodes gets an
            // empty list.
            for (String entityNodeId : nodeMap.getOrDefault(appId + "#app", new LinkedHashMap<>()).keySet()) {
                // The entity number is the text between the first '|' and the first '@'. For
                // example, "x|hrcs_role@y" gives "hrcs_role". Every node id must contain '@' after
                // '|'.
                entities.add(entityNodeId.substring(entityNodeId.indexOf('|') + 1, entityNodeId.indexOf('@')));
            }
            appEntities.put(appId, entities);
        }
        permPageCacheUtil.put("assignedAppEntity", JSON.toJSONString(appEntities));
    }

    /**
     * 云卡片：每个已分配的云一行，列出其业务功能
     */
    public static void fillCloudEntryCard(IFormView view, Map<String, Set<String>> assignedCloudBuCaFunc, PermPageCacheUtil permPageCacheUtil,
        Map<String, Map<String, String>> parentMap) {
        Map<String, String> names = new LinkedHashMap<>(16);
        // The name maps of all parents are merged into one lookup table, and a later map wins on a
        // duplicate key.
        parentMap.values().forEach(names::putAll);
        Map<String, Map<String, Object>> buCaFuncNames = permPageCacheUtil.getAssignedHrBuCaMap();
        IDataModel model = view.getModel();
        // Rows are rebuilt inside beginInit and endInit, and the grid is then refreshed explicitly
        // with updateView.
        model.beginInit();
        model.deleteEntryData("cloudentryentity");
        for (Map.Entry<String, Set<String>> cloud : assignedCloudBuCaFunc.entrySet()) {
            int row = model.createNewEntryRow("cloudentryentity");
            // Cloud names are looked up under the cloud id plus "#cloud".
            model.setValue("cloudname", names.get(cloud.getKey() + "#cloud"), row);
            StringJoiner buCaFuncs = new StringJoiner("，");
            // Each function id must exist in the cached function map, and the names are joined
            // with a full-width comma.
            cloud.getValue().forEach(buCaFuncId -> buCaFuncs.add(String.valueOf(buCaFuncNames.get(buCaFuncId).get("name"))));
            model.setValue("cloudfunctions", buCaFuncs.toString(), row);
        }
        model.endInit();
        view.updateView("cloudentryentity");
    }
}
