// Host platform stand-in: reads form metadata (src/main/resources/metadata/<number>.json) and builds entity types from it.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

public final class Metadata {
    private static final Map<String, JSONObject> FORMS = new HashMap<>();

    private Metadata() {
    }

    /** The metadata of a form, list or task by its number, or null when there is none. */
    public static JSONObject form(String number) {
        if (number == null) {
            return null;
        }
        return FORMS.computeIfAbsent(number, n -> {
            try (InputStream in = Metadata.class.getResourceAsStream("/metadata/" + n + ".json")) {
                if (in == null) {
                    return null;
                }
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int r = in.read(buf); r > 0; r = in.read(buf)) {
                    out.write(buf, 0, r);
                }
                return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The entity a form edits: its "entity", else the form number itself. */
    public static String entityOf(String formNumber) {
        JSONObject meta = form(formNumber);
        return meta == null || meta.getString("entity") == null ? formNumber : meta.getString("entity");
    }

    /** The fields that the metadata files declare for an entity, or null. */
    static JSONObject fieldsOf(String entity) {
        JSONObject own = form(entity);
        if (own != null && own.containsKey("fields")) {
            return own.getJSONObject("fields");
        }
        return null;
    }

    public static MainEntityType buildType(String entity, JSONObject fields) {
        // an entity with a bill status field is base data
        MainEntityType type = fields != null && fields.containsValue("billstatus") ? new kd.bos.entity.BasedataEntityType(entity) : new MainEntityType(entity);
        // a String primary key is declared as "id": "text"
        type.addProperty(fields != null && fields.containsKey("id") ? property("id", fields.get("id")) : new LongProp("id"));
        addFields(type, fields);
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            if (type.getProperty(field.getKey()) == null) {
                type.addProperty(property(field.getKey(), field.getValue()));
            }
        }
    }

    private static DynamicProperty property(String name, Object spec) {
        if (spec instanceof JSONObject) {
            EntryType itemType = new EntryType(name);
            if (!((JSONObject) spec).containsKey("id")) {
                itemType.addProperty(new LongProp("id"));
            }
            addFields(itemType, (JSONObject) spec);
            EntryProp entry = new EntryProp(name, itemType);
            itemType.setParent(null);
            return entry;
        }
        String kind = String.valueOf(spec);
        String ref = kind.contains(":") ? kind.substring(kind.indexOf(':') + 1) : null;
        switch (kind.contains(":") ? kind.substring(0, kind.indexOf(':')) : kind) {
            case "text":
                return new TextProp(name);
            case "long":
                return new LongProp(name);
            case "int":
                return new IntegerProp(name);
            case "decimal":
                return new DecimalProp(name);
            case "boolean":
                return new BooleanProp(name);
            case "date":
                return new DateTimeProp(name);
            case "billstatus":
                return new BillStatusProp(name);
            case "basedata":
                return new BasedataProp(name, ref);
            case "hisbasedata":
                return new BasedataProp(name, ref.contains(":") ? ref.substring(0, ref.indexOf(':')) : ref);
            case "multilang":
                return new MuliLangTextProp(name);
            case "mulbasedata":
                return new MulBasedataProp(name, ref);
            default:
                return new DynamicProperty(name);
        }
    }
}
