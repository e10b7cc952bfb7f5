// Host platform stand-in: a node of a tree control, with its children.
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;
    private String parentid;
    private String id;
    private String text;
    private List<TreeNode> children;
    private boolean isOpened;
    private boolean disabled;
    private String icon;
    private Object data;
    private String longNumber;
    private String type;
    private boolean leaf;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, Object data) {
        this(parentid, id, text);
        this.data = data;
    }

    public TreeNode(String parentid, String id, String text, boolean isOpened) {
        this(parentid, id, text);
        this.isOpened = isOpened;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (!(children instanceof ArrayList)) {
            // a plug-in may have set a list that cannot grow (Collections.emptyList())
            children = children == null ? new ArrayList<>() : new ArrayList<>(children);
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            addChild(node);
        }
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** The node with the id in this node's subtree down to the given depth, or null. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        if (children != null && depth > 0) {
            for (TreeNode child : children) {
                TreeNode found = child.getTreeNode(nodeId, depth - 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public TreeNode getTreeNode(String nodeId) {
        return getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    /** The nodes of this subtree whose text holds the given text, in tree order. */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> found, String search, int depth) {
        if (text != null && text.contains(search)) {
            found.add(this);
        }
        if (children != null && depth > 0) {
            for (TreeNode child : children) {
                child.getTreeNodeListByText(found, search, depth - 1);
            }
        }
        return found;
    }

    /** As above, telling each found node to the visitor. */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> found, String search, java.util.function.Consumer<TreeNode> visitor, int depth) {
        int before = found.size();
        getTreeNodeListByText(found, search, depth);
        found.subList(before, found.size()).forEach(visitor);
        return found;
    }

    @Override
    public String toString() {
        return id + " " + text + (parentid == null || parentid.isEmpty() ? "" : " under " + parentid)
            + (children == null ? "" : " children " + children.size());
    }
}
