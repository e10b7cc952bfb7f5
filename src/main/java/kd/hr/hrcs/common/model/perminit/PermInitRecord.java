/*
 * Holds one user-permission import: a record id and the imported rows grouped by sheet key, kept
 * in the order keys were first added because the map is a LinkedHashMap.
 */
package kd.hr.hrcs.common.model.perminit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * 用户权限初始化：按页签（日志key）分组的导入行，校验后只留通过的行
 */
public class PermInitRecord {
    private Long recordId;
    /**
     * 页签key -> 行（sheet、row、cells、dims）
     */
    private final Map<String, List<JSONObject>> sheetRows = new LinkedHashMap<>(4);

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public Map<String, List<JSONObject>> getSheetRows() {
        return sheetRows;
    }

    /**
     * Returns the live list for the key, creating and registering an empty one on first call, so
     * callers append rows in place.
     */
    public List<JSONObject> getRows(String sheetKey) {
        return sheetRows.computeIfAbsent(sheetKey, k -> new ArrayList<>(16));
    }
}
