/*
 * Serializable node of a recursive tree, each holding a key, title, entity number, parent id,
 * entry data and a child list. All fields except the filter marker and the children are fixed at
 * construction, since only those two have setters.
 */
package kd.hr.hrcs.common.model.econtract;

import java.io.Serializable;
import java.util.List;

/**
 * 实体字段映射树节点：实体或分录，isEntry为"1"时entryNumber为"单据.分录"，hasConfigFilter为"1"时已配置过滤条件。
 */
public class EContTreeNode implements Serializable {
    private static final long serialVersionUID = 1L;
    private String key;
    private String title;
    private String entityNum;
    private String parentId;
    private String entryNumber;
    private String isEntry;
    /**
     * It starts as "0" and only setHasConfigFilter changes it; the constructor leaves it at that
     * value.
     */
    private String hasConfigFilter = "0";
    private List<EContTreeNode> children;

    /**
     * children is stored as passed, not copied, so it may be null, and later edits to the caller's
     * list show in this node.
     */
    public EContTreeNode(String key, String title, String entityNum, String parentId, String entryNumber, String isEntry,
        List<EContTreeNode> children) {
        this.key = key;
        this.title = title;
        this.entityNum = entityNum;
        this.parentId = parentId;
        this.entryNumber = entryNumber;
        this.isEntry = isEntry;
        this.children = children;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public String getParentId() {
        return parentId;
    }

    public String getEntryNumber() {
        return entryNumber;
    }

    public String getIsEntry() {
        return isEntry;
    }

    public String getHasConfigFilter() {
        return hasConfigFilter;
    }

    public void setHasConfigFilter(String hasConfigFilter) {
        this.hasConfigFilter = hasConfigFilter;
    }

    /**
     * May return null when the node was built or set with null.
     */
    public List<EContTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<EContTreeNode> children) {
        this.children = children;
    }
}
