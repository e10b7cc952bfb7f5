// Host platform stand-in: JSON (de)serialisation through fastjson.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;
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

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }
}
