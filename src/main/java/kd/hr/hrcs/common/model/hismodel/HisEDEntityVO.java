/*
 * Holds one entity's id, number and name within the dependency data, plus its relation to the
 * entity above it.
 */
package kd.hr.hrcs.common.model.hismodel;

/**
 * 依赖图中的一个实体及其与上级实体的关联关系
 */
public class HisEDEntityVO {
    /** 实体对象id */
    private String entity;
    private String entityNum;
    private String entityName;
    /**
     * No default is set, so getEdEntityRel returns null until setEdEntityRel is called.
     */
    private HisEDEntityRelVO edEntityRel;

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public HisEDEntityRelVO getEdEntityRel() {
        return edEntityRel;
    }

    public void setEdEntityRel(HisEDEntityRelVO edEntityRel) {
        this.edEntityRel = edEntityRel;
    }
}
