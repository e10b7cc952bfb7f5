/*
 * Describes a relation between a left and a right entity, each given by number and name, plus the
 * list of HisEDEntityConditionVO conditions that link their properties.
 */
package kd.hr.hrcs.common.model.hismodel;

import java.util.ArrayList;
import java.util.List;

/**
 * 两个实体间的关联关系
 */
public class HisEDEntityRelVO {
    private String leftEntityNum;
    private String leftEntityName;
    private String rightEntityNum;
    private String rightEntityName;
    /**
     * It starts as an empty ArrayList, so conditions can be added without a null check.
     */
    private List<HisEDEntityConditionVO> conditionList = new ArrayList<>();

    public String getLeftEntityNum() {
        return leftEntityNum;
    }

    public void setLeftEntityNum(String leftEntityNum) {
        this.leftEntityNum = leftEntityNum;
    }

    public String getLeftEntityName() {
        return leftEntityName;
    }

    public void setLeftEntityName(String leftEntityName) {
        this.leftEntityName = leftEntityName;
    }

    public String getRightEntityNum() {
        return rightEntityNum;
    }

    public void setRightEntityNum(String rightEntityNum) {
        this.rightEntityNum = rightEntityNum;
    }

    public String getRightEntityName() {
        return rightEntityName;
    }

    public void setRightEntityName(String rightEntityName) {
        this.rightEntityName = rightEntityName;
    }

    public List<HisEDEntityConditionVO> getConditionList() {
        return conditionList;
    }

    public void setConditionList(List<HisEDEntityConditionVO> conditionList) {
        // Stores the given list as is, including null, in place of the default empty one; the
        // getter then returns that same reference.
        this.conditionList = conditionList;
    }
}
