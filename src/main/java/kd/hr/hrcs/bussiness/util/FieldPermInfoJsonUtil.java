/*
 * Turns cached JSON text into a map of UserRoleFieldPermInfo by key, never returning null.
 */
package kd.hr.hrcs.bussiness.util;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;

/**
 * 字段权限页面缓存（"应用ID@业务对象编码" → 字段权限）的读取
 */
public class FieldPermInfoJsonUtil {
    private FieldPermInfoJsonUtil() {
    }

    public static Map<String, UserRoleFieldPermInfo> fromJsonStr(String jsonStr) {
        // Null or blank text, and JSON that parses to null, both yield a new empty map the caller
        // may fill.
        if (jsonStr == null || jsonStr.trim().isEmpty()) {
            return new HashMap<>(16);
        }
        Map<String, UserRoleFieldPermInfo> map = JSON.parseObject(jsonStr, new TypeReference<HashMap<String, UserRoleFieldPermInfo>>() {
        });
        return map == null ? new HashMap<>(16) : map;
    }
}
