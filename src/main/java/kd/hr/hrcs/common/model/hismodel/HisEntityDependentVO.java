/*
 * Groups a main entity with the list of entities that depend on it, each a HisEDEntityVO.
 */
package kd.hr.hrcs.common.model.hismodel;

import java.util.ArrayList;
import java.util.List;

/**
 * 实体依赖：一个主实体和依赖它的实体
 */
public class HisEntityDependentVO {
    private HisEDEntityVO mainEntity;
    /**
     * Defaults to an empty list, while mainEntity stays null until set.
     */
    private List<HisEDEntityVO> edEntityList = new ArrayList<>();

    public HisEDEntityVO getMainEntity() {
        return mainEntity;
    }

    public void setMainEntity(HisEDEntityVO mainEntity) {
        this.mainEntity = mainEntity;
    }

    public List<HisEDEntityVO> getEdEntityList() {
        return edEntityList;
    }

    public void setEdEntityList(List<HisEDEntityVO> edEntityList) {
        this.edEntityList = edEntityList;
    }
}
