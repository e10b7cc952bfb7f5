// Host platform stand-in: a tree control; prints the nodes it is given and tells its listeners of clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.host.Console;

public class TreeView extends Control {
    private TreeNode root;
    private String focusNodeId;
    private final Set<String> checked = new LinkedHashSet<>();

    public TreeNode getRoot() {
        return root;
    }

    public String getFocusNodeId() {
        return focusNodeId;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        addListener("nodeclick", listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        addListener("nodecheck", listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        addListener("nodequery", listener);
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
        checked.clear();
        Console.say("tree " + key + " cleared");
    }

    public void focusNode(TreeNode node) {
        focusNodeId = node == null ? null : node.getId();
        Console.say("tree " + key + " focus: " + focusNodeId);
    }

    public void expand(String nodeId) {
        Console.say("tree " + key + " expand: " + nodeId);
    }

    public void showNode(String nodeId) {
        Console.say("tree " + key + " show: " + nodeId);
    }

    /**
     * Does nothing in this stub, while the platform's tree sends the collapse of the node to the
     * client.
     */
    public void collapse(String nodeId) {
    }

    /** A click on a node, as the user would make it. */
    public void treeNodeClick(String parentId, String nodeId) {
        focusNodeId = nodeId;
        TreeNodeEvent event = new TreeNodeEvent(this, parentId, nodeId);
        for (Object listener : getListeners("nodeclick")) {
            ((TreeNodeClickListener) listener).treeNodeClick(event);
        }
    }

    /** A double click on a node, after its click. */
    public void treeNodeDoubleClick(String parentId, String nodeId) {
        TreeNodeEvent event = new TreeNodeEvent(this, parentId, nodeId);
        for (Object listener : getListeners("nodeclick")) {
            ((TreeNodeClickListener) listener).treeNodeDoubleClick(event);
        }
    }

    public void checkNodesWithoutChild(List<TreeNode> nodes) {
        List<String> ids = new ArrayList<>();
        for (TreeNode node : nodes) {
            ids.add(node.getId());
        }
        checked.addAll(ids);
        if (!ids.isEmpty()) {
            Console.say("tree " + key + " checked: " + String.join(", ", ids));
        }
    }

    public void unCheckNodesWithoutChild(List<String> ids) {
        checked.removeAll(ids);
        if (!ids.isEmpty()) {
            Console.say("tree " + key + " unchecked: " + String.join(", ", ids));
        }
    }

    public void uncheckNode(String id) {
        checked.remove(id);
        Console.say("tree " + key + " unchecked: " + id);
    }

    /** The checked nodes as the client reports them (id and whether the node has children), and the focused node. */
    public TreeState getTreeState() {
        TreeState state = new TreeState();
        for (String id : checked) {
            TreeNode node = node(id);
            Map<String, Object> item = new HashMap<>();
            item.put("id", id);
            item.put("isParent", node != null && node.getChildren() != null);
            state.getCheckedNodes().add(item);
            state.getCheckedNodeIds().add(id);
        }
        if (focusNodeId != null) {
            TreeNode node = node(focusNodeId);
            Map<String, Object> focus = new HashMap<>();
            focus.put("id", focusNodeId);
            focus.put("text", node == null ? null : node.getText());
            focus.put("parentid", node == null ? null : node.getParentid());
            state.setFocusNode(focus);
        }
        return state;
    }

    /** The node of the tree with an id, or null. */
    private TreeNode node(String id) {
        return root == null ? null : root.getTreeNode(id);
    }

    /** The user checks or unchecks a node. */
    public void check(String nodeId, boolean check) {
        if (check) {
            checked.add(nodeId);
        } else {
            checked.remove(nodeId);
        }
        TreeNode node = node(nodeId);
        TreeNodeCheckEvent event = new TreeNodeCheckEvent(this, node == null ? null : node.getParentid(), nodeId, check);
        for (Object listener : getListeners("nodecheck")) {
            ((TreeNodeCheckListener) listener).treeNodeCheck(event);
        }
    }

    /** The user expands a node of a lazy tree: its listeners load the children. */
    public void queryChildren(String nodeId) {
        TreeNode node = node(nodeId);
        if (node != null && node.getChildren() != null) {
            node.getChildren().clear();
        }
        TreeNodeEvent event = new TreeNodeEvent(this, node == null ? null : node.getParentid(), nodeId);
        for (Object listener : getListeners("nodequery")) {
            ((TreeNodeQueryListener) listener).queryTreeNodeChildren(event);
        }
    }
}
