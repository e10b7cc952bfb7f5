/*
 * Builds and parses the function-permission tree node ids, and derives the business functions of
 * the clouds present in that tree. nodeMap holds parent id to child ids, as produced by
 * NewRoleWizardHelper.addRelatedNodeMap. reloadAssignedBuCaFunc reads cloud ids back from those
 * keys, queries each cloud's functions, and writes function and entity mappings to the page cache.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;

/**
 * 角色功能权限的业务功能：云下的 HRBu+Ca+功能（hbss_hrbucafunc：number、name、bizcloud 所属云）
 */
public class HRRoleFunctionPermHelper {
    /**
     * 功能权限树的节点ID：root#FIRST、云ID#cloud、应用ID#app、业务对象编码|业务对象编码@应用ID#entity、权限项ID|业务对象编码@应用ID#permitem
     */
    public static final String ROOT_ID = "root#FIRST";

    private HRRoleFunctionPermHelper() {
    }

    /**
     * A cloud id C gives "C#cloud". A missing key becomes the text "null".
     */
    public static String cloudNodeId(Map<String, String> data) {
        return data.get("cloudId") + "#cloud";
    }

    public static String appNodeId(Map<String, String> data) {
        return data.get("appId") + "#app";
    }

    /**
     * Entity number E under app A gives "E|E@A#entity". reloadAssignedBuCaFunc recovers E from the
     * text between '|' and '@'.
     */
    public static String entityNodeId(Map<String, String> data) {
        return data.get("entityNumber") + "|" + data.get("entityNumber") + "@" + data.get("appId") + "#entity";
    }

    /**
     * Permission item P on entity E under app A gives "P|E@A#permitem".
     */
    public static String permItemNodeId(Map<String, String> data) {
        return data.get("permItemId") + "|" + data.get("entityNumber") + "@" + data.get("appId") + "#permitem";
    }

    /**
     * 已分配的业务功能：云ID → 该云的业务功能ID；业务功能（assignedHrBuCaMap）及业务对象所属的业务功能（assignedEntityBuCaFuncMap）写入页面缓存
     */
    public static Map<String, Set<String>> reloadAssignedBuCaFunc(Map<String, Map<String, String>> nodeMap,
        Map<String, Map<String, String>> parentMap, PermPageCacheUtil permPageCacheUtil) {
        // Only keys ending in "#cloud" are processed; the cloud id is the text before '#'. For
        // example, "7#cloud" queries cloud 7.
        Map<String, Set<String>> assigned = new LinkedHashMap<>(16);
        Map<String, Map<String, Object>> hrBuCaMap = new LinkedHashMap<>(16);
        Map<String, Map<String, String>> entityBuCaFuncMap = new LinkedHashMap<>(16);
        for (Map.Entry<String, Map<String, String>> node : nodeMap.entrySet()) {
            if (!node.getKey().endsWith("#cloud")) {
                continue;
            }
            Map<String, String> funcNames = new LinkedHashMap<>(16);
            for (DynamicObject func : queryBuCaFunc(node.getKey().substring(0, node.getKey().indexOf('#')))) {
                Map<String, Object> funcInfo = new LinkedHashMap<>(4);
                funcInfo.put("id", func.getString("id"));
                funcInfo.put("number", func.getString("number"));
                funcInfo.put("name", func.getString("name"));
                // Function info is keyed by function id, so a function listed under two clouds
                // keeps the last info written.
                hrBuCaMap.put(func.getString("id"), funcInfo);
                funcNames.put(func.getString("id"), func.getString("name"));
            }
            for (String appNodeId : node.getValue().keySet()) {
                // An app node without child entities contributes nothing, thanks to the empty
                // default.
                for (String entityNodeId : nodeMap.getOrDefault(appNodeId, new LinkedHashMap<>()).keySet()) {
                    // Every entity under the cloud's apps gains all of that cloud's function
                    // names. Entities reached from several clouds accumulate names from each.
                    entityBuCaFuncMap.computeIfAbsent(entityNodeId.substring(entityNodeId.indexOf('|') + 1, entityNodeId.indexOf('@')),
                        k -> new LinkedHashMap<>()).putAll(funcNames);
                }
            }
            assigned.put(node.getKey().substring(0, node.getKey().indexOf('#')), new LinkedHashSet<>(funcNames.keySet()));
        }
        // Both cache entries are written only after every cloud has been processed.
        permPageCacheUtil.setAssignedHrBuCaMap(hrBuCaMap);
        permPageCacheUtil.setAssignedEntityBuCaFuncMap(entityBuCaFuncMap);
        return assigned;
    }

    /**
     * 云下的业务功能
     */
    static DynamicObject[] queryBuCaFunc(String cloudId) {
        // Package-private so HrbuCaControlHelper can reuse it; it reads id, number and name of the
        // functions whose bizcloud matches.
        return new HRBaseServiceHelper("hbss_hrbucafunc").query("id,number,name", new QFilter[] {new QFilter("bizcloud", "=", cloudId)});
    }
}
