/*
 * Carries one preview-tree node from a TreeNodeService to its caller: identity, display name,
 * structure context, and the leaf and permission flags.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.preview;

/**
 * 预览树的节点数据
 */
public class TreeNodeBean {

    private Long id;

    private String name;

    /**
     * Scheme of the structure row the node was read from; only the administrative-organisation
     * service sets it.
     */
    private Long currentStructProject;

    /**
     * 当前结构方案所禀赋的方案，没有时为空
     */
    private Long currentStructProjectRelyOn;

    /**
     * Classification id of the structure row; the base-data service leaves it unset.
     */
    private Long currentClassify;

    /**
     * Long number of the node, '!'-separated for organisations and '.'-separated for generic base
     * data.
     */
    private String structLongNumber;

    /**
     * True when no row names this node as its parent.
     */
    private boolean leaf;

    /**
     * True when the user may administer the node; generic base-data nodes are always true.
     */
    private boolean hasPerm;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getCurrentStructProject() {
        return currentStructProject;
    }

    public void setCurrentStructProject(Long currentStructProject) {
        this.currentStructProject = currentStructProject;
    }

    public Long getCurrentStructProjectRelyOn() {
        return currentStructProjectRelyOn;
    }

    public void setCurrentStructProjectRelyOn(Long currentStructProjectRelyOn) {
        this.currentStructProjectRelyOn = currentStructProjectRelyOn;
    }

    public Long getCurrentClassify() {
        return currentClassify;
    }

    public void setCurrentClassify(Long currentClassify) {
        this.currentClassify = currentClassify;
    }

    public String getStructLongNumber() {
        return structLongNumber;
    }

    public void setStructLongNumber(String structLongNumber) {
        this.structLongNumber = structLongNumber;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public boolean isHasPerm() {
        return hasPerm;
    }

    public void setHasPerm(boolean hasPerm) {
        this.hasPerm = hasPerm;
    }
}
