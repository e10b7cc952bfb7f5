// Host platform stand-in: the tree model of a tree list.
package kd.bos.host;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;

public class TreeModel implements ITreeModel {
    private TreeNode root;
    private Object currentNodeId;

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(Object nodeId) {
        this.currentNodeId = nodeId;
    }
}
