/*
 * Holds one join condition between two entities as four text values: an id, the left property, the
 * comparison type and the right property. None of them is checked.
 */
package kd.hr.hrcs.common.model.hismodel;

/**
 * 实体间关联条件：左侧属性 比较符 右侧属性
 */
public class HisEDEntityConditionVO {
    /**
     * Each field may be null until its setter is called.
     */
    private String conditionId;
    private String leftProp;
    private String compareType;
    private String rightProp;

    public String getConditionId() {
        return conditionId;
    }

    public void setConditionId(String conditionId) {
        this.conditionId = conditionId;
    }

    public String getLeftProp() {
        return leftProp;
    }

    public void setLeftProp(String leftProp) {
        this.leftProp = leftProp;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getRightProp() {
        return rightProp;
    }

    public void setRightProp(String rightProp) {
        this.rightProp = rightProp;
    }
}
