/*
 * Supplies the fixed root node for the data-rule tree.
 */
package kd.hr.hrcs.bussiness.servicehelper.datarule;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;

/**
 * 数据规则树服务
 */
public class HRDataRuleTreeSearchServiceHelper {

    /**
     * The root node id, which other code can compare against to recognise the root.
     */
    public static final String ROOT_NODE_ID = "1010";

    private HRDataRuleTreeSearchServiceHelper() {
    }

    /**
     * 树的根节点，展开
     */
    public static TreeNode buildRootNode() {
        // An empty parent id marks this node as having no parent. The label is loaded as a
        // localised resource string.
        return new TreeNode("", ROOT_NODE_ID,
                ResManager.loadKDString("全部", "HRDataRuleTreeSearchServiceHelper_0", "hrmp-hrcs-formplugin"), true);
    }
}
