/*
 * Builds the function-permission tree from a flat catalog. queryPermData reads clouds, then their
 * apps, then each app's permission items, and flattens every item into a string map. buildNodeMap
 * groups those maps into parent-to-children maps keyed by node IDs from HRRoleFunctionPermHelper,
 * and buildTree walks that map from the root to create TreeNode objects. UserFuncPermTreeUtil also
 * calls the static helpers, so the map keys written here are shared by both classes.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.HRCloudServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRRoleFunctionPermHelper;

/**
 * 全部功能权限树：云 → 应用 → 业务对象 → 权限项
 * <p>节点ID见 HRRoleFunctionPermHelper</p>
 * <p>权限项目录 perm_entitypermitem：app、entity、entityname、permitem、permitemname、relatepermitem</p>
 */
public class AllFuncPermTreeUtil {
    private final TreeView treeView;
    private final String cloudId;
    private final String appId;

    /**
     * @param cloudId 只显示该云，为空时显示全部HR云
     * @param appId   只显示该应用，为空时显示全部应用
     */
    public AllFuncPermTreeUtil(TreeView treeView, String cloudId, String appId) {
        this.treeView = treeView;
        this.cloudId = cloudId;
        this.appId = appId;
    }

    /**
     * 点击节点时展开该节点
     */
    public void initListener() {
        expandOnClick(treeView);
    }

    /**
     * The listener expands whichever node was clicked, so it needs no per-tree state and can be
     * attached to any tree.
     */
    static void expandOnClick(TreeView treeView) {
        treeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                treeView.expand((String) evt.getNodeId());
            }
        });
    }

    /**
     * 加载全部HR云下的功能权限
     */
    public void initTree(boolean expandRoot) {
        // A copy of all HR cloud IDs goes to the catalog query with the app filter and no search
        // text, so every catalog item of those apps is loaded.
        List<String> cloudIds = new ArrayList<>(HRCloudServiceHelper.getAllHRCloudId());
        TreeNode root = buildTree(queryPermData(cloudIds, appId, null), true);
        root.setIsOpened(expandRoot);
        treeView.addNode(root);
    }

    /**
     * 按名称或编码搜索功能权限，只显示匹配的业务对象和权限项
     */
    public void searchAllFuncPermTreeByText(String searchText, String searchAppId, List<String> cloudIds) {
        treeView.deleteAllNodes();
        String app = searchAppId == null || searchAppId.isEmpty() ? appId : searchAppId;
        TreeNode root = buildTree(queryPermData(cloudIds, app, searchText), true);
        root.setIsOpened(true);
        treeView.addNode(root);
    }

    /**
     * 权限项目录：每项为 cloudId、cloudName、appId、appName、entityNum、entityName、permItemId、permItemName、relatePermItemId
     *
     * @param searchText 不为空时只取业务对象或权限项的名称、编码含该文本的
     */
    public static List<Map<String, String>> queryPermData(Collection<String> cloudIds, String appId, String searchText) {
        // Clouds come from a query sorted on sequence and are kept in a LinkedHashMap, so cloud
        // nodes appear in that order; apps and items follow the order their queries return.
        Map<String, DynamicObject> clouds = new LinkedHashMap<>(16);
        for (DynamicObject cloud : new HRBaseServiceHelper("bos_devportal_bizcloud").query("id,name",
            new QFilter[] {new QFilter("id", "in", cloudIds)}, "sequence asc")) {
            clouds.put(cloud.getString("id"), cloud);
        }
        Map<String, DynamicObject> apps = new LinkedHashMap<>(16);
        QFilter appFilter = new QFilter("bizcloud", "in", clouds.keySet());
        if (appId != null && !appId.isEmpty()) {
            appFilter.and("id", "=", appId);
        }
        for (DynamicObject app : new HRBaseServiceHelper("bos_devportal_bizapp").query("id,name,bizcloud", new QFilter[] {appFilter})) {
            apps.put(app.getString("id"), app);
        }
        List<Map<String, String>> permData = new ArrayList<>(16);
        for (DynamicObject cloud : clouds.values()) {
            for (DynamicObject app : apps.values()) {
                // Each app is paired only with its own cloud. The permission-item query then runs
                // once per app, so the number of catalog queries grows with the number of matching
                // apps.
                if (!cloud.getString("id").equals(app.getString("bizcloud.id"))) {
                    continue;
                }
                for (DynamicObject item : new HRBaseServiceHelper("perm_entitypermitem").query(
                    "app,entity,entityname,permitem,permitemname,relatepermitem", new QFilter[] {new QFilter("app", "=", app.getString("id"))})) {
                    Map<String, String> data = new HashMap<>(16);
                    data.put("cloudId", cloud.getString("id"));
                    data.put("cloudName", cloud.getString("name"));
                    data.put("appId", app.getString("id"));
                    data.put("appName", app.getString("name"));
                    data.put("entityNumber", item.getString("entity"));
                    data.put("entityName", item.getString("entityname"));
                    data.put("permItemId", item.getString("permitem"));
                    data.put("permItemName", item.getString("permitemname"));
                    data.put("relatePermItemId", item.getString("relatepermitem"));
                    if (searchText == null || searchText.isEmpty() || matches(data, searchText)) {
                        permData.add(data);
                    }
                }
            }
        }
        return permData;
    }

    /**
     * A case-sensitive substring test on the business object number and name and the permission
     * item ID and name; cloud and app names never match. Example: search text "emp" matches an
     * entityNumber of "hr_emp".
     */
    private static boolean matches(Map<String, String> data, String searchText) {
        for (String key : new String[] {"entityNumber", "entityName", "permItemId", "permItemName"}) {
            String value = data.get(key);
            if (value != null && value.contains(searchText)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 功能权限的唯一键：应用ID|业务对象编码|权限项ID
     */
    public static String permKey(Map<String, String> data) {
        return permKey(data.get("appId"), data.get("entityNumber"), data.get("permItemId"));
    }

    /**
     * Joins the three parts with "|", so app app1, object hr_emp and item p01 give
     * "app1|hr_emp|p01". A null part appears as the text "null" through string concatenation.
     */
    public static String permKey(String appId, String entityNum, String permItemId) {
        return appId + "|" + entityNum + "|" + permItemId;
    }

    /**
     * 权限是否在节点之下（含节点本身）
     */
    static boolean isUnder(Map<String, String> data, String nodeId) {
        // The item is covered when nodeId equals the ID it would have at the cloud, app, business
        // object or permission item level, and the root covers every item. nodeId must not be
        // null, because the later comparisons call equals on it.
        return HRRoleFunctionPermHelper.ROOT_ID.equals(nodeId) || nodeId.equals(HRRoleFunctionPermHelper.cloudNodeId(data))
            || nodeId.equals(HRRoleFunctionPermHelper.appNodeId(data)) || nodeId.equals(HRRoleFunctionPermHelper.entityNodeId(data))
            || nodeId.equals(HRRoleFunctionPermHelper.permItemNodeId(data));
    }

    /**
     * 节点上下级：父节点ID → 子节点ID → 子节点名称
     */
    static Map<String, Map<String, String>> buildNodeMap(List<Map<String, String>> permData, boolean withPermItems) {
        // LinkedHashMap keeps first-seen order of parents and children. Repeating a child under
        // the same parent only rewrites its name, so duplicates in permData add no extra nodes.
        // Without withPermItems the map stops at business objects.
        Map<String, Map<String, String>> nodeMap = new LinkedHashMap<>(16);
        for (Map<String, String> data : permData) {
            String cloud = HRRoleFunctionPermHelper.cloudNodeId(data);
            String app = HRRoleFunctionPermHelper.appNodeId(data);
            String entity = HRRoleFunctionPermHelper.entityNodeId(data);
            nodeMap.computeIfAbsent(HRRoleFunctionPermHelper.ROOT_ID, k -> new LinkedHashMap<>()).put(cloud, data.get("cloudName"));
            nodeMap.computeIfAbsent(cloud, k -> new LinkedHashMap<>()).put(app, data.get("appName"));
            nodeMap.computeIfAbsent(app, k -> new LinkedHashMap<>()).put(entity, data.get("entityName"));
            if (withPermItems) {
                nodeMap.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(HRRoleFunctionPermHelper.permItemNodeId(data), data.get("permItemName"));
            }
        }
        return nodeMap;
    }

    /**
     * 权限树，根节点为"全部"
     */
    static TreeNode buildTree(List<Map<String, String>> permData, boolean withPermItems) {
        TreeNode root = new TreeNode("", HRRoleFunctionPermHelper.ROOT_ID,
            ResManager.loadKDString("全部", "AllFuncPermTreeUtil_0", "hrmp-hrcs-formplugin", new Object[0]));
        Map<String, Map<String, String>> nodeMap = buildNodeMap(permData, withPermItems);
        addChildren(root, nodeMap);
        return root;
    }

    private static void addChildren(TreeNode parent, Map<String, Map<String, String>> nodeMap) {
        // A node without an entry in nodeMap is a leaf, which ends the recursion for that branch.
        Map<String, String> children = nodeMap.get(parent.getId());
        if (children == null) {
            return;
        }
        for (Map.Entry<String, String> child : children.entrySet()) {
            TreeNode node = new TreeNode(parent.getId(), child.getKey(), child.getValue());
            parent.addChild(node);
            addChildren(node, nodeMap);
        }
    }

    /**
     * 业务对象节点的业务对象ID（"|"之前）
     */
    public static String getEntityIdFromNodeId(String nodeId) {
        // Requires at least one character before "|". For "E1|hr_emp@app1#x" this returns "E1"; an
        // ID without "|", or one starting with it, gives null.
        int bar = nodeId.indexOf('|');
        return bar > 0 ? nodeId.substring(0, bar) : null;
    }

    /**
     * 业务对象节点的业务对象编码（"|"与"@"之间）
     */
    public static String getEntityNumFromNodeId(String nodeId) {
        int bar = nodeId.indexOf('|');
        int at = nodeId.indexOf('@');
        // For "E1|hr_emp@app1#x" this returns "hr_emp". An empty part or a missing "@" gives null.
        // When there is no "|", bar is -1, so everything before "@" is returned.
        return at > bar + 1 ? nodeId.substring(bar + 1, at) : null;
    }

    /**
     * 业务对象节点的应用ID（"@"与"#"之间）
     */
    public static String getAppIdFromNodeId(String nodeId) {
        int at = nodeId.indexOf('@');
        int hash = nodeId.lastIndexOf('#');
        // Takes the text between the first "@" and the last "#", giving "app1" for
        // "E1|hr_emp@app1#x". It returns null when "@" is missing or nothing lies between it and
        // the last "#".
        return at >= 0 && hash > at + 1 ? nodeId.substring(at + 1, hash) : null;
    }
}
