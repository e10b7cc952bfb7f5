// Host platform stand-in: the tree of a tree list: its root and the node the user is on.
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);
}
