/*
 * Mutable bean for one node of the organisation-team tree. It holds a Long id with name and
 * number, leaf and hasPerm flags, a structure long number, the structProject, structProjectRelyOn
 * and currentClassify ids, and the includesub and includeSubAdminOrg flags.
 */
package kd.hr.hrcs.common.model;

/**
 * 组织团队树节点信息
 */
public class OrgTeamTreeBean {

    /**
     * Every Long field here may be null until set, while the boolean flags start as false.
     */
    private Long id;

    private String name;

    private String number;

    private boolean leaf;

    private boolean hasPerm;

    private String structLongNumber;

    /**
     * structProject and structProjectRelyOn are separate fields; setting one leaves the other as
     * it was.
     */
    private Long structProject;

    private Long structProjectRelyOn;

    private Long currentClassify;

    /**
     * includesub and includeSubAdminOrg are independent; neither setter touches the other.
     */
    private boolean includesub;

    private boolean includeSubAdminOrg;

    /**
     * These are accessors only, with no checks, so each value is exactly what the caller last set.
     */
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

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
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

    public String getStructLongNumber() {
        return structLongNumber;
    }

    public void setStructLongNumber(String structLongNumber) {
        this.structLongNumber = structLongNumber;
    }

    public Long getStructProject() {
        return structProject;
    }

    public void setStructProject(Long structProject) {
        this.structProject = structProject;
    }

    /**
     * 所依赖的结构方案，无依赖时为 null
     */
    public Long getStructProjectRelyOn() {
        return structProjectRelyOn;
    }

    public void setStructProjectRelyOn(Long structProjectRelyOn) {
        this.structProjectRelyOn = structProjectRelyOn;
    }

    public Long getCurrentClassify() {
        return currentClassify;
    }

    public void setCurrentClassify(Long currentClassify) {
        this.currentClassify = currentClassify;
    }

    public boolean isIncludesub() {
        return includesub;
    }

    public void setIncludesub(boolean includesub) {
        this.includesub = includesub;
    }

    public boolean isIncludeSubAdminOrg() {
        return includeSubAdminOrg;
    }

    public void setIncludeSubAdminOrg(boolean includeSubAdminOrg) {
        this.includeSubAdminOrg = includeSubAdminOrg;
    }
}
