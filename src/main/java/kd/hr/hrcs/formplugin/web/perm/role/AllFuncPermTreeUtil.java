package kd.hr.hrcs.formplugin.web.perm.role;

/**
 * 全部功能权限树：云 → 应用 → 业务对象 → 权限项
 * <p>节点ID：root#FIRST、云ID#cloud、应用ID#app、业务对象ID|业务对象编码@应用ID#entity、权限项ID|业务对象编码@应用ID#permitem</p>
 */
public class AllFuncPermTreeUtil {

    /**
     * 业务对象节点的业务对象ID（"|"之前）
     */
    public static String getEntityIdFromNodeId(String nodeId) {
        int bar = nodeId.indexOf('|');
        return bar > 0 ? nodeId.substring(0, bar) : null;
    }

    /**
     * 业务对象节点的业务对象编码（"|"与"@"之间）
     */
    public static String getEntityNumFromNodeId(String nodeId) {
        int bar = nodeId.indexOf('|');
        int at = nodeId.indexOf('@');
        return at > bar + 1 ? nodeId.substring(bar + 1, at) : null;
    }

    /**
     * 业务对象节点的应用ID（"@"与"#"之间）
     */
    public static String getAppIdFromNodeId(String nodeId) {
        int at = nodeId.indexOf('@');
        int hash = nodeId.lastIndexOf('#');
        return at >= 0 && hash > at + 1 ? nodeId.substring(at + 1, hash) : null;
    }
}
