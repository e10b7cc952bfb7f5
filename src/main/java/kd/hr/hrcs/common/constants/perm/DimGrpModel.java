/*
 * One dimension group, holding its dimensions keyed by text in sorted key order.
 */
package kd.hr.hrcs.common.constants.perm;

import java.util.TreeMap;

/**
 * 角色数据范围中的一个维度组，维度按编码排列
 */
public class DimGrpModel {

    private TreeMap<String, DimModel> dimMap = new TreeMap<>();

    public TreeMap<String, DimModel> getDimMap() {
        return dimMap;
    }

    public void setDimMap(TreeMap<String, DimModel> dimMap) {
        // Null becomes an empty TreeMap, so getDimMap never returns null.
        this.dimMap = dimMap == null ? new TreeMap<>() : dimMap;
    }

    @Override
    public String toString() {
        return "DimGrpModel{dimMap=" + dimMap + "}";
    }
}
