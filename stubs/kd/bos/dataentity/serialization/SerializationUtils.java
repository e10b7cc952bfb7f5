// Host platform stand-in: JSON (de)serialisation through fastjson.
package kd.bos.dataentity.serialization;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;

import kd.bos.dataentity.entity.DynamicObject;

public class SerializationUtils {
    private static final SerializeConfig CONFIG = new SerializeConfig();

    static {
        CONFIG.put(DynamicObject.class, (ObjectSerializer) (serializer, object, fieldName, fieldType, features) ->
            serializer.write(((DynamicObject) object).getValues()));
    }

    /** JSON of a value; a data row is written as its property values. */
    public static String toJsonString(Object value) {
        return JSON.toJSONString(value, CONFIG);
    }

    /** A value from JSON; a map's whole-number values come back as Long, as the host gives ids, and objects in it as maps. */
    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        T value = Map.class.isAssignableFrom(type) ? com.alibaba.fastjson2.JSON.parseObject(json, type) : JSON.parseObject(json, type);
        if (value instanceof Map) {
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) value).entrySet()) {
                if (e.getValue() instanceof Integer) {
                    e.setValue(((Integer) e.getValue()).longValue());
                }
            }
        }
        return value;
    }

    /** A value as Base64 text of its JSON. */
    public static String serializeToBase64(Object value) {
        return Base64.getEncoder().encodeToString(toJsonString(value).getBytes(StandardCharsets.UTF_8));
    }

    /** A value from serializeToBase64; objects come back as data rows, whole numbers as Long. */
    public static Object deSerializeFromBase64(String base64) {
        return base64 == null ? null : row(JSON.parse(new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8)));
    }

    private static Object row(Object json) {
        if (json instanceof JSONObject) {
            DynamicObject row = new DynamicObject();
            for (Map.Entry<String, Object> e : ((JSONObject) json).entrySet()) {
                row.getValues().put(e.getKey(), row(e.getValue()));
            }
            return row;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object item : (JSONArray) json) {
                list.add(row(item));
            }
            return list;
        }
        return json instanceof Integer ? Long.valueOf((Integer) json) : json;
    }

    /** The list's element type follows the caller's (a raw Map.class may fill a List<Map<String, String>>). */
    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String json, Class<?> type) {
        return (List<T>) JSON.parseArray(json, type);
    }
}
