/*
 * Holds the function permissions currently assigned to a role as a JSON list of catalog maps in
 * the page cache, and mirrors them in the right-hand trees. Each change reads the list through
 * getCurPermDataAll, edits a copy keyed by permKey, and writes it back through setCurPermData.
 * setCurPermData stores the JSON and repaints every tree in userTreeViews. initTreeViewCtrl must
 * run before any method that uses the cache or shows a message, because it sets permPageCacheUtil
 * and view. Items are resolved against AllFuncPermTreeUtil.queryPermData, so only catalog entries
 * can be assigned.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.md.FieldPermModel;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.servicehelper.HRCloudServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.util.FieldPermInfoJsonUtil;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;

/**
 * 角色已分配的功能权限树：右侧的功能权限树（含权限项）及字段权限、数据规则树（到业务对象）
 * <p>当前分配的权限保存在页面缓存中；角色的功能权限存于 perm_rolepermdetail：role、app、entity、permitem，字段权限存于 hrcs_rolefield</p>
 */
public class UserFuncPermTreeUtil {
    private static final String CUR_PERM_DATA = "userFuncPermData";

    private final TreeView allFuncPermTreeView;
    /**
     * By index, trees 0 and 3 are drawn with permission items, tree 1 is the field-permission
     * tree, and tree 2 stops at business objects; setCurPermData and fieldTreeShowSetUp rely on
     * this order.
     */
    private final TreeView[] userTreeViews;
    private final String cloudId;
    private final String appId;
    private final String entityNum;
    private IFormView view;
    private PermPageCacheUtil permPageCacheUtil;

    /**
     * @param userTreeViews 功能权限树（含权限项）、字段权限树、数据规则树（到业务对象）、只读功能权限树（含权限项）
     * @param cloudId       只加载该云的权限，为空时加载全部
     * @param appId         只加载该应用的权限，为空时加载全部
     * @param entityNum     只加载该业务对象的权限，为空时加载全部
     * @param userId        按用户查看时的用户ID，-1 为按角色（此处只按角色）
     */
    public UserFuncPermTreeUtil(TreeView allFuncPermTreeView, TreeView[] userTreeViews, String cloudId, String appId, String entityNum,
        long userId) {
        this.allFuncPermTreeView = allFuncPermTreeView;
        this.userTreeViews = userTreeViews;
        this.cloudId = cloudId;
        this.appId = appId;
        this.entityNum = entityNum;
    }

    /**
     * 绑定页面及其缓存
     */
    public void initTreeViewCtrl(IFormView view, PermPageCacheUtil permPageCacheUtil, TreeView funcPermTreeView) {
        this.view = view;
        this.permPageCacheUtil = permPageCacheUtil;
    }

    /**
     * 点击右侧树节点时展开该节点
     */
    public void initListener() {
        for (TreeView treeView : userTreeViews) {
            AllFuncPermTreeUtil.expandOnClick(treeView);
        }
    }

    /**
     * 新建角色：没有已分配的权限
     */
    public void initRightTree() {
        setCurPermData(new ArrayList<>());
    }

    /**
     * 从数据库加载角色的功能权限
     */
    public void loadRolePermFromDB(String roleId) {
        // The catalog is keyed by permKey, so each stored row can be joined to its full map. Rows
        // with no catalog entry, such as those of an app outside the app filter, are dropped.
        Map<String, Map<String, String>> catalog = toMap(AllFuncPermTreeUtil.queryPermData(HRCloudServiceHelper.getAllHRCloudId(), appId, null));
        List<Map<String, String>> rolePerms = new ArrayList<>(16);
        for (DynamicObject perm : new HRBaseServiceHelper("perm_rolepermdetail").query("app,entity,permitem",
            new QFilter[] {new QFilter("role", "=", roleId)})) {
            Map<String, String> data = catalog.get(
                AllFuncPermTreeUtil.permKey(perm.getString("app"), perm.getString("entity"), perm.getString("permitem")));
            // A null cloudId or entityNum turns off filtering on that level.
            if (data != null && (cloudId == null || cloudId.equals(data.get("cloudId")))
                && (entityNum == null || entityNum.equals(data.get("entityNumber")))) {
                rolePerms.add(data);
            }
        }
        // The same list is stored both as the role's loaded permissions and as the current
        // assignment; field permissions are loaded last.
        permPageCacheUtil.setRoleFuncPermDataList(rolePerms);
        setCurPermData(rolePerms);
        loadRoleFieldPerm(roleId);
    }

    /**
     * 角色的字段权限（hrcs_rolefield）放入字段权限缓存及其原始缓存：应用ID@业务对象编码 → 字段权限
     */
    private void loadRoleFieldPerm(String roleId) {
        // Keyed by app ID and business object number joined with "@", the same format
        // fieldTreeShowSetUp uses to look entries up.
        Map<String, UserRoleFieldPermInfo> fieldPerms = new HashMap<>(16);
        Map<String, Map<String, String>> fieldNames = new HashMap<>(16);
        for (DynamicObject row : new HRBaseServiceHelper("hrcs_rolefield").query(new QFilter[] {new QFilter("role", "=", roleId)})) {
            String entityNumber = row.getString("entitytype");
            FieldPermModel fieldPermModel = new FieldPermModel();
            fieldPermModel.setEntityNum(entityNumber);
            fieldPermModel.setFiledNum(row.getString("fieldname"));
            // fieldNames caches each business object's field map, so getEntityFieldMap runs once
            // per distinct object, not once per row.
            fieldPermModel.setFiledName(fieldNames.computeIfAbsent(entityNumber, RoleServiceHelper::getEntityFieldMap).get(row.getString("fieldname")));
            fieldPermModel.setIsBanRead(row.getString("isbanread"));
            fieldPermModel.setIsBanWrite(row.getString("isbanwrite"));
            fieldPermModel.setRoleFieldId(roleId);
            fieldPermModel.setEntryId(row.get("id"));
            fieldPerms.computeIfAbsent(row.getString("app") + "@" + entityNumber, key -> new UserRoleFieldPermInfo(false))
                .getFieldPermModelList().add(fieldPermModel);
        }
        // Both caches receive the same JSON, so the original copy starts out identical to the
        // editable one.
        permPageCacheUtil.put("fieldPermCache", JSON.toJSONString(fieldPerms));
        permPageCacheUtil.put("originFieldCache", JSON.toJSONString(fieldPerms));
    }

    /**
     * 从数据库加载的角色功能权限
     */
    public List<Map<String, String>> getRolePerms() {
        return permPageCacheUtil.getRoleFuncPermDataList();
    }

    /**
     * 当前分配的全部功能权限
     */
    public List<Map<String, String>> getCurPermDataAll() {
        // A missing cache entry, or JSON that parses to null, yields an empty list. The result is
        // always a fresh object, so edits take effect only when written back through
        // setCurPermData.
        String json = permPageCacheUtil.get(CUR_PERM_DATA);
        List<Map<String, String>> data = json == null ? null : JSON.parseObject(json, new TypeReference<List<Map<String, String>>>() {
        });
        return data == null ? new ArrayList<>() : data;
    }

    /**
     * 把节点下的功能权限加入分配，节点为空时取左侧树勾选的节点
     */
    public void addFuncPermNode(List<String> nodeIds) {
        List<String> ids = nodeIds;
        // A null list means the nodes checked in the left tree are used; an empty list returns
        // without touching the cache or the trees.
        if (ids == null) {
            ids = allFuncPermTreeView.getTreeState().getCheckedNodes().stream().map(it -> (String) it.get("id")).collect(Collectors.toList());
        }
        if (ids.isEmpty()) {
            return;
        }
        Map<String, Map<String, String>> merged = toMap(getCurPermDataAll());
        // Every catalog item under any chosen node is added, and putIfAbsent keeps an entry
        // already assigned. Adding an app node holding p1 and p2 while p1 is assigned adds only
        // p2.
        for (Map<String, String> data : AllFuncPermTreeUtil.queryPermData(HRCloudServiceHelper.getAllHRCloudId(), appId, null)) {
            for (String id : ids) {
                if (AllFuncPermTreeUtil.isUnder(data, id)) {
                    merged.putIfAbsent(AllFuncPermTreeUtil.permKey(data), data);
                }
            }
        }
        setCurPermData(new ArrayList<>(merged.values()));
    }

    /**
     * 从分配中移除节点下的功能权限
     */
    public void removeFuncPermNode(PermPageCacheUtil cacheUtil, List<Map<String, Object>> nodes) {
        List<Map<String, String>> remained = new ArrayList<>(16);
        for (Map<String, String> data : getCurPermDataAll()) {
            // An item is kept only when no removed node covers it, so passing the root node clears
            // the whole assignment.
            if (nodes.stream().noneMatch(node -> AllFuncPermTreeUtil.isUnder(data, (String) node.get("id")))) {
                remained.add(data);
            }
        }
        setCurPermData(remained);
    }

    /**
     * 勾选已分配权限项的关联权限项，并更新待保存的功能权限
     */
    public void checkRelatePerms() {
        Map<String, Map<String, String>> merged = toMap(getCurPermDataAll());
        Map<String, Map<String, String>> catalog = toMap(
            AllFuncPermTreeUtil.queryPermData(HRCloudServiceHelper.getAllHRCloudId(), appId, null));
        Map<String, List<Map<String, String>>> allRelatedPerms = new HashMap<>(16);
        // Iterates over a copy because merged grows inside the loop, and items added here are not
        // checked for their own related items in this pass. Example: assigned A relates to
        // unassigned B, so B is added and allRelatedPerms maps A's key to [B].
        for (Map<String, String> data : new ArrayList<>(merged.values())) {
            String relate = data.get("relatePermItemId");
            Map<String, String> related = relate == null ? null
                : catalog.get(AllFuncPermTreeUtil.permKey(data.get("appId"), data.get("entityNumber"), relate));
            if (related != null && !merged.containsKey(AllFuncPermTreeUtil.permKey(related))) {
                merged.put(AllFuncPermTreeUtil.permKey(related), related);
                allRelatedPerms.computeIfAbsent(AllFuncPermTreeUtil.permKey(data), k -> new ArrayList<>()).add(related);
            }
        }
        // Written even when empty, so an earlier result in the cache is always replaced; when
        // nothing was added, the trees are left unchanged.
        permPageCacheUtil.put("allRelatedPerms", JSON.toJSONString(allRelatedPerms));
        if (allRelatedPerms.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("已分配的权限没有未勾选的关联权限。", "UserFuncPermTreeUtil_0", "hrmp-hrcs-formplugin", new Object[0]));
            return;
        }
        List<Map<String, String>> curPermData = new ArrayList<>(merged.values());
        setCurPermData(curPermData);
        permPageCacheUtil.updateFuncPermDataList(curPermData);
    }

    /**
     * 功能权限树的上下级：父节点ID → 子节点ID → 子节点名称
     */
    public Map<String, Map<String, String>> getNodeMap() {
        return AllFuncPermTreeUtil.buildNodeMap(getCurPermDataAll(), true);
    }

    /**
     * 功能权限树的下上级：子节点ID → 父节点ID → 父节点名称
     */
    public Map<String, Map<String, String>> getParentMap() {
        Map<String, Map<String, String>> nodeMap = getNodeMap();
        Map<String, String> texts = new HashMap<>(16);
        // Merges all child names into one map. The root is never a child, so the parent info
        // stored for each cloud node carries a null name.
        nodeMap.values().forEach(texts::putAll);
        Map<String, Map<String, String>> parentMap = new LinkedHashMap<>(16);
        for (Map.Entry<String, Map<String, String>> parent : nodeMap.entrySet()) {
            // Each child keeps one parent entry; a child ID listed under two parents ends up with
            // the last one seen.
            for (String child : parent.getValue().keySet()) {
                Map<String, String> parentInfo = new HashMap<>(1);
                parentInfo.put(parent.getKey(), texts.get(parent.getKey()));
                parentMap.put(child, parentInfo);
            }
        }
        return parentMap;
    }

    /**
     * 重建字段权限树；勾选"fieldshowsetup"时只显示设置了字段权限的业务对象
     */
    public void fieldTreeShowSetUp(IFormView formView) {
        if (userTreeViews.length < 2) {
            return;
        }
        List<Map<String, String>> data = getCurPermDataAll();
        // Entries come from formView's page cache. A business object stays only when its
        // appId@entityNumber entry has at least one field permission.
        if (Boolean.TRUE.equals(formView.getModel().getValue("fieldshowsetup"))) {
            Map<String, UserRoleFieldPermInfo> fieldPerms = FieldPermInfoJsonUtil.fromJsonStr(formView.getPageCache().get("fieldPermCache"));
            data = data.stream().filter(it -> {
                UserRoleFieldPermInfo info = fieldPerms.get(it.get("appId") + "@" + it.get("entityNumber"));
                return info != null && !info.getFieldPermModelList().isEmpty();
            }).collect(Collectors.toList());
        }
        paint(userTreeViews[1], data, false);
    }

    private void setCurPermData(List<Map<String, String>> data) {
        permPageCacheUtil.put(CUR_PERM_DATA, JSON.toJSONString(data));
        for (int i = 0; i < userTreeViews.length; i++) {
            // The JSON is stored before repainting, and every tree is cleared and rebuilt from the
            // full list on each change.
            paint(userTreeViews[i], data, i == 0 || i == 3);
        }
    }

    private static void paint(TreeView treeView, List<Map<String, String>> data, boolean withPermItems) {
        treeView.deleteAllNodes();
        TreeNode root = AllFuncPermTreeUtil.buildTree(data, withPermItems);
        root.setIsOpened(true);
        treeView.addNode(root);
    }

    private static Map<String, Map<String, String>> toMap(List<Map<String, String>> data) {
        Map<String, Map<String, String>> map = new LinkedHashMap<>(16);
        // A later map with the same permKey replaces the earlier one but keeps its first position,
        // so duplicates collapse into one entry.
        data.forEach(it -> map.put(AllFuncPermTreeUtil.permKey(it), it));
        return map;
    }

}
