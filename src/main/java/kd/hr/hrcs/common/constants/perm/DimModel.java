/*
 * Plain holder for one dimension's id, number, limit flag and selected values, which fastjson
 * rebuilds through these getters and setters when reading cached role data.
 */
package kd.hr.hrcs.common.constants.perm;

import java.util.HashMap;
import java.util.Map;

/**
 * 角色数据范围中的一个维度：是否不受限及所选维度值
 */
public class DimModel {

    private String dimId;

    private String dimNumber;

    /**
     * "1" 不受限
     */
    private String limit;

    /**
     * 维度值，键为值 id（组织团队为 "id#结构方案"）
     */
    private Map<String, Map<String, Object>> dimValues = new HashMap<>();

    public String getDimId() {
        return dimId;
    }

    public void setDimId(String dimId) {
        this.dimId = dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getLimit() {
        // No check is made on this value; any text, including null, is stored and returned as
        // given.
        return limit;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    public Map<String, Map<String, Object>> getDimValues() {
        return dimValues;
    }

    public void setDimValues(Map<String, Map<String, Object>> dimValues) {
        // Null becomes an empty map, so getDimValues never returns null, unlike dimId, dimNumber
        // and limit, which may be null.
        this.dimValues = dimValues == null ? new HashMap<>() : dimValues;
    }

    @Override
    public String toString() {
        return "DimModel{dimId=" + dimId + ", dimNumber=" + dimNumber + ", limit=" + limit + ", dimValues=" + dimValues + "}";
    }
}
