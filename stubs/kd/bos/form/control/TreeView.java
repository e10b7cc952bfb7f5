// Host platform stand-in: a tree control; prints the nodes it is given and tells its listeners of clicks.
package kd.bos.form.control;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.host.Console;

public class TreeView extends Control {
    private TreeNode root;
    private String focusNodeId;

    public TreeNode getRoot() {
        return root;
    }

    public String getFocusNodeId() {
        return focusNodeId;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        addListener("nodeclick", listener);
    }

    public void addNode(TreeNode node) {
        if (root == null || node.getParentid() == null || node.getParentid().isEmpty()) {
            root = node;
        } else if (root.getTreeNode(node.getParentid()) != null) {
            root.getTreeNode(node.getParentid()).addChild(node);
        }
        print("node", node, "");
    }

    private void print(String what, TreeNode node, String indent) {
        Console.say("tree " + key + " " + what + ": " + indent + node.getId() + " " + node.getText()
            + (node.isDisabled() ? " (disabled)" : ""));
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                print(what, child, indent + "  ");
            }
        }
    }

    public void addNodes(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            addNode(node);
        }
    }

    public void updateNode(TreeNode node) {
        print("updated", node, "");
    }

    public void updateNodes(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            updateNode(node);
        }
    }

    public void deleteAllNodes() {
        root = null;
        Console.say("tree " + key + " cleared");
    }

    public void focusNode(TreeNode node) {
        focusNodeId = node == null ? null : node.getId();
        Console.say("tree " + key + " focus: " + focusNodeId);
    }

    public void expand(String nodeId) {
    }

    /** A click on a node, as the user would make it. */
    public void treeNodeClick(String parentId, String nodeId) {
        focusNodeId = nodeId;
        TreeNodeEvent event = new TreeNodeEvent(this, parentId, nodeId);
        for (Object listener : getListeners("nodeclick")) {
            ((TreeNodeClickListener) listener).treeNodeClick(event);
        }
    }
}
