/*
 * Builds entity trees from the hrcs_econtentityrel relation table, where each row points to its
 * parent row. getRootId finds a main entity's row, or "0", and both builders recurse depth-first
 * from that id through getChildren. constractEntityTreeForShow fills platform TreeNodes,
 * constractEntityTreeForCustom fills EContTreeNodes, and both record every node in treeNodeInfos
 * under its primary key string.
 */
package kd.hr.hrcs.bussiness.servicehelper.econtract;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.model.econtract.EContTreeNode;

/**
 * 关键字映射：按实体关系码表（主实体及其关联实体、分录，由模板变量配置维护）构建实体树。
 */
public class KeywordMappingServiceHelper {

    /**
     * One shared helper is reused for every query against the relation table.
     */
    private static final HRBaseServiceHelper RELATION_HELPER = new HRBaseServiceHelper("hrcs_econtentityrel");

    /**
     * 主实体在码表中的节点ID，未登记时为"0"。
     */
    public static String getRootId(String mainEntityNumber) {
        // A root row matches the entity number and has parent 0.
        DynamicObject root = RELATION_HELPER.queryOne("id",
            new QFilter[] {new QFilter("entitynum", "=", mainEntityNumber), new QFilter("parent", "=", 0L)});
        // "0" is the sentinel that getChildren treats as having no children, so an unregistered
        // entity yields an empty tree.
        return root == null ? "0" : String.valueOf(root.getPkValue());
    }

    /**
     * 在parent下逐级挂上码表中的下级实体及分录节点。
     */
    public static void constractEntityTreeForShow(TreeNode parent, String parentId, Map<String, EContTreeNode> treeNodeInfos) {
        // Each child is attached before its subtree is built. Recursion ends only at rows with no
        // children, so parent links must not form a cycle.
        for (DynamicObject relation : getChildren(parentId)) {
            String key = String.valueOf(relation.getPkValue());
            TreeNode node = new TreeNode(parentId, key, relation.getString("name"), relation.getString("entitynum"));
            parent.addChild(node);
            // The info map uses the same key as the tree node id, so a node id can be looked up
            // directly.
            treeNodeInfos.put(key, toTreeNode(relation, parentId));
            constractEntityTreeForShow(node, key, treeNodeInfos);
        }
    }

    /**
     * 在parent下逐级挂上下级节点，每个节点都放入treeNodeInfos。
     */
    public static void constractEntityTreeForCustom(EContTreeNode parent, String parentKey, Map<String, EContTreeNode> treeNodeInfos) {
        // The parent's children are replaced by this list even when it is empty.
        List<EContTreeNode> children = new ArrayList<>();
        for (DynamicObject relation : getChildren(parentKey)) {
            EContTreeNode node = toTreeNode(relation, parentKey);
            children.add(node);
            treeNodeInfos.put(node.getKey(), node);
            constractEntityTreeForCustom(node, node.getKey(), treeNodeInfos);
        }
        parent.setChildren(children);
    }

    private static DynamicObject[] getChildren(String parentId) {
        // parentId must be a numeric string, or parsing throws NumberFormatException.
        long parent = Long.parseLong(parentId);
        // 未登记的主实体没有下级
        if (parent == 0L) {
            return new DynamicObject[0];
        }
        // Ordering by id makes sibling order stable between calls.
        return RELATION_HELPER.query("id,name,entitynum,isentry,entrynumber",
            new QFilter[] {new QFilter("parent", "=", parent)}, "id");
    }

    private static EContTreeNode toTreeNode(DynamicObject relation, String parentId) {
        // When isentry is "1", the node gets an empty entity number, carries the entry number and
        // is flagged "1". Otherwise it carries the entity number, a null entry number and flag
        // "0".
        boolean isEntry = "1".equals(relation.getString("isentry"));
        return new EContTreeNode(String.valueOf(relation.getPkValue()), relation.getString("name"),
            isEntry ? "" : relation.getString("entitynum"), parentId, isEntry ? relation.getString("entrynumber") : null,
            isEntry ? "1" : "0", null);
    }
}
