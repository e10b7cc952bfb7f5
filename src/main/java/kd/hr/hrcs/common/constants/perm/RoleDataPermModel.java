/*
 * Data-scope model for a role, kept as three maps that fastjson fills when PermPageCacheUtil reads
 * the dataPermMap cache entry.
 */
package kd.hr.hrcs.common.constants.perm;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 角色在一个 HRBu+Ca+功能 下的数据范围
 */
public class RoleDataPermModel {

    /**
     * 维度组，键为维度组 id
     */
    private Map<String, DimGrpModel> dimGroupMap = new HashMap<>();

    /**
     * 业务组织，键为组织 id，值含 id、name、includeSub
     */
    private Map<String, Map<String, Object>> orgMap = new HashMap<>();

    /**
     * 实体下不可用的维度
     */
    private Map<String, Set<String>> roleDimRelatDisableMap = new HashMap<>();

    public Map<String, DimGrpModel> getDimGroupMap() {
        return dimGroupMap;
    }

    public void setDimGroupMap(Map<String, DimGrpModel> dimGroupMap) {
        // A null argument becomes an empty map, which keeps getDimGroupMap non-null.
        this.dimGroupMap = dimGroupMap == null ? new HashMap<>() : dimGroupMap;
    }

    public Map<String, Map<String, Object>> getOrgMap() {
        return orgMap;
    }

    public void setOrgMap(Map<String, Map<String, Object>> orgMap) {
        // Unlike the other two setters, this one stores null as is, so getOrgMap can return null
        // after setOrgMap(null).
        this.orgMap = orgMap;
    }

    public Map<String, Set<String>> getRoleDimRelatDisableMap() {
        return roleDimRelatDisableMap;
    }

    public void setRoleDimRelatDisableMap(Map<String, Set<String>> roleDimRelatDisableMap) {
        this.roleDimRelatDisableMap = roleDimRelatDisableMap == null ? new HashMap<>() : roleDimRelatDisableMap;
    }

    @Override
    public String toString() {
        // roleDimRelatDisableMap is left out of this text.
        return "RoleDataPermModel{dimGroupMap=" + dimGroupMap + ", orgMap=" + orgMap + "}";
    }
}
