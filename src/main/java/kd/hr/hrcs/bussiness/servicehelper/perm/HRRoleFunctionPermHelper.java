package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;

/**
 * 角色功能权限的业务功能
 */
public class HRRoleFunctionPermHelper {
    /**
     * 功能权限树的节点ID：root#FIRST、云ID#cloud、应用ID#app、业务对象编码|业务对象编码@应用ID#entity、权限项ID|业务对象编码@应用ID#permitem
     */
    public static final String ROOT_ID = "root#FIRST";

    private HRRoleFunctionPermHelper() {
    }

    public static String cloudNodeId(Map<String, String> data) {
        return data.get("cloudId") + "#cloud";
    }

    public static String appNodeId(Map<String, String> data) {
        return data.get("appId") + "#app";
    }

    public static String entityNodeId(Map<String, String> data) {
        return data.get("entityNum") + "|" + data.get("entityNum") + "@" + data.get("appId") + "#entity";
    }

    public static String permItemNodeId(Map<String, String> data) {
        return data.get("permItemId") + "|" + data.get("entityNum") + "@" + data.get("appId") + "#permitem";
    }

    /**
     * 已分配的业务功能：云ID → 该云下已分配的应用ID
     */
    public static Map<String, Set<String>> reloadAssignedBuCaFunc(Map<String, Map<String, String>> nodeMap,
        Map<String, Map<String, String>> parentMap, PermPageCacheUtil permPageCacheUtil) {
        Map<String, Set<String>> assigned = new LinkedHashMap<>(16);
        for (Map.Entry<String, Map<String, String>> node : nodeMap.entrySet()) {
            if (!node.getKey().endsWith("#cloud")) {
                continue;
            }
            Set<String> apps = new LinkedHashSet<>(16);
            for (String appNodeId : node.getValue().keySet()) {
                apps.add(appNodeId.substring(0, appNodeId.indexOf('#')));
            }
            assigned.put(node.getKey().substring(0, node.getKey().indexOf('#')), apps);
        }
        return assigned;
    }
}
