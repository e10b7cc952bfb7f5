/*
 * Extends the platform TreeNode with one extra leaf flag, false by default, and keeps TreeNode's
 * parent-id, id and text constructor.
 */
package kd.hr.hrcs.common.model;

import kd.bos.entity.tree.TreeNode;

/**
 * 权限树节点，带是否叶子节点标识
 */
public class PermTreeNode extends TreeNode {

    private static final long serialVersionUID = 2716304810364226471L;

    private boolean leaf;

    public PermTreeNode() {
    }

    public PermTreeNode(String parentId, String id, String text) {
        super(parentId, id, text);
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }
}
