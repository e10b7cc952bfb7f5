// Host platform stand-in: the in-memory database, rows per entity number, loaded from a run's "data".
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static Store current = new Store();

    private final Map<String, MainEntityType> types = new HashMap<>();
    private final Map<String, LinkedHashMap<Object, DynamicObject>> tables = new LinkedHashMap<>();
    private final Map<String, Map<Object, String>> loaded = new HashMap<>();
    private long nextId = 1000001L;

    public static Store get() {
        return current;
    }

    public static Store reset() {
        current = new Store();
        return current;
    }

    public static Object key(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id != null && id.toString().matches("-?\\d{1,18}")) {
            return Long.valueOf(id.toString());
        }
        return id;
    }

    public long genId() {
        return nextId++;
    }

    /** The type of an entity: from the run's "entities", else the metadata files, else one with only an id. */
    public MainEntityType type(String entity) {
        return types.computeIfAbsent(entity, e -> Metadata.buildType(e, Metadata.fieldsOf(e)));
    }

    public void defineEntities(JSONObject entities) {
        if (entities != null) {
            for (String entity : entities.keySet()) {
                JSONObject fields = new JSONObject(true);
                JSONObject fromFiles = Metadata.fieldsOf(entity);
                if (fromFiles != null) {
                    fields.putAll(fromFiles);
                }
                fields.putAll(entities.getJSONObject(entity));
                types.put(entity, Metadata.buildType(entity, fields));
            }
        }
    }

    /** Loads a run's data: rows per entity; reference fields given by id are joined to the loaded rows. */
    public void load(JSONObject data) {
        if (data == null) {
            return;
        }
        for (String entity : data.keySet()) {
            for (Object json : data.getJSONArray(entity)) {
                DynamicObject row = newRow(type(entity), (JSONObject) json);
                if (row.getPkValue() == null || Long.valueOf(0L).equals(row.getPkValue())) {
                    row.set("id", genId());
                }
                table(entity).put(key(row.getPkValue()), row);
            }
        }
        for (Map<Object, DynamicObject> table : new ArrayList<>(tables.values())) {
            for (DynamicObject row : table.values()) {
                resolve(row);
            }
        }
        for (String entity : tables.keySet()) {
            Map<Object, String> shot = new HashMap<>();
            for (Map.Entry<Object, DynamicObject> row : tables.get(entity).entrySet()) {
                shot.put(row.getKey(), describe(row.getValue()));
            }
            loaded.put(entity, shot);
        }
    }

    /** A row of an entity made from JSON as a run's data gives it, not stored. */
    public DynamicObject row(String entity, JSONObject json) {
        DynamicObject row = newRow(type(entity), json);
        resolve(row);
        return row;
    }

    private DynamicObject newRow(DynamicObjectType type, JSONObject json) {
        DynamicObject row = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            DynamicProperty p = type.getProperty(e.getKey());
            if (p instanceof EntryProp && e.getValue() instanceof JSONArray) {
                DynamicObjectCollection col = row.getDynamicObjectCollection(e.getKey());
                for (Object item : (JSONArray) e.getValue()) {
                    col.add(newRow(((EntryProp) p).getItemType(), (JSONObject) item));
                }
            } else if (p instanceof BasedataProp) {
                row.getValues().put(e.getKey(), plain(e.getValue()));
            } else {
                row.set(e.getKey(), plain(e.getValue()));
            }
        }
        return row;
    }

    private void resolve(DynamicObject row) {
        for (DynamicProperty p : row.getDynamicObjectType().getProperties()) {
            Object v = row.getValues().get(p.getName());
            if (p instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
                row.set(p.getName(), v instanceof List ? ((List<?>) v).toArray() : v);
            } else if (p instanceof EntryProp && v instanceof DynamicObjectCollection) {
                for (DynamicObject item : (DynamicObjectCollection) v) {
                    resolve(item);
                }
            }
        }
    }

    /** A JSON value as the host holds it: whole numbers as Long, objects as untyped rows, arrays of objects as collections. */
    public static Object plain(Object json) {
        if (json instanceof Integer || json instanceof java.math.BigInteger) {
            return ((Number) json).longValue();
        }
        if (json instanceof JSONObject) {
            DynamicObject row = new DynamicObject();
            for (Map.Entry<String, Object> e : ((JSONObject) json).entrySet()) {
                row.getValues().put(e.getKey(), plain(e.getValue()));
            }
            return row;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            if (!array.isEmpty() && array.get(0) instanceof JSONObject) {
                DynamicObjectCollection col = new DynamicObjectCollection();
                for (Object item : array) {
                    col.add((DynamicObject) plain(item));
                }
                return col;
            }
            List<Object> list = new ArrayList<>();
            for (Object item : array) {
                list.add(plain(item));
            }
            return list;
        }
        return json;
    }

    private LinkedHashMap<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, e -> new LinkedHashMap<>());
    }

    public Collection<DynamicObject> rows(String entity) {
        return table(entity).values();
    }

    public DynamicObject find(String entity, Object id) {
        Map<Object, DynamicObject> table = tables.get(entity);
        return table == null ? null : table.get(key(id));
    }

    /** The stored row that a reference field points at, or a row holding only the id when there is none. */
    public DynamicObject reference(String entity, Object id) {
        DynamicObject row = entity == null ? null : find(entity, id);
        if (row == null) {
            row = new DynamicObject(entity == null ? new DynamicObjectType("") : type(entity));
            row.set("id", key(id));
        }
        return row;
    }

    /** The stored rows that meet all filters, in the given order ("index,id desc"). */
    public List<DynamicObject> query(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            if (QFilter.test(row, filters)) {
                result.add(row);
            }
        }
        sort(result, orderBy);
        return result;
    }

    /**
     * The rows that meet the filters as flat rows of the selected properties, keyed as written ("role.name",
     * "longnumber AS structlongnumber"); selecting a property of an entry gives one row per entry row.
     */
    public List<DynamicObject> select(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        String[][] fields = fields(selectFields);
        for (DynamicObject row : query(entity, filters, null)) {
            String entry = null;
            for (String[] field : fields) {
                int dot = field[0].indexOf('.');
                Object head = dot > 0 ? row.get(field[0].substring(0, dot)) : null;
                if (head instanceof DynamicObjectCollection && !(head instanceof MulBasedataDynamicObjectCollection)) {
                    entry = field[0].substring(0, dot);
                }
            }
            List<DynamicObject> entryRows = entry == null ? null : row.getDynamicObjectCollection(entry);
            for (int i = 0; entryRows == null ? i < 1 : i < entryRows.size(); i++) {
                DynamicObject flat = new DynamicObject(new DynamicObjectType(entity));
                for (String[] field : fields) {
                    Object value;
                    if (entry != null && field[0].startsWith(entry + ".")) {
                        value = entryRows.get(i).get(field[0].substring(entry.length() + 1));
                    } else {
                        value = row.get(field[0]);
                    }
                    if (value instanceof DynamicObject) {
                        value = ((DynamicObject) value).getPkValue();
                    }
                    flat.getValues().put(field[1], value);
                }
                result.add(flat);
            }
        }
        sort(result, orderBy);
        return result;
    }

    private static String[][] fields(String selectFields) {
        String[] parts = selectFields == null ? new String[0] : selectFields.split(",");
        List<String[]> fields = new ArrayList<>();
        for (String part : parts) {
            String[] words = part.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                fields.add(new String[] {words[0], words[words.length - 1]});
            }
        }
        return fields.toArray(new String[0][]);
    }

    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> one = (a, b) -> compare(a.get(words[0]), b.get(words[0]));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            order = order == null ? one : order.thenComparing(one);
        }
        rows.sort(order);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
        }
        return a instanceof Comparable && a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
    }

    /** A copy of a row that a caller may change without touching the store; references stay shared. */
    public static DynamicObject copy(DynamicObject row) {
        DynamicObject copy = new DynamicObject(row.getDynamicObjectType());
        for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection col;
                try {
                    col = src.getClass().getConstructor(DynamicObjectType.class, Object.class).newInstance(src.getDynamicObjectType(), copy);
                } catch (ReflectiveOperationException ex) {
                    col = new DynamicObjectCollection(src.getDynamicObjectType(), copy);
                }
                for (DynamicObject item : src) {
                    col.add(copy(item));
                }
                v = col;
            }
            copy.getValues().put(e.getKey(), v);
        }
        return copy;
    }

    /** Writes a row under its type's entity; a row without id gets a new one. */
    public DynamicObject save(DynamicObject row) {
        String entity = row.getDynamicObjectType().getName();
        if (row.getPkValue() == null || Long.valueOf(0L).equals(key(row.getPkValue())) || "".equals(row.getPkValue())) {
            row.set("id", genId());
        }
        table(entity).put(key(row.getPkValue()), copy(row));
        return row;
    }

    public boolean delete(String entity, Object id) {
        return table(entity).remove(key(id)) != null;
    }

    /** The rows the run added, changed or removed, one line each. */
    public List<String> changes() {
        List<String> lines = new ArrayList<>();
        for (String entity : tables.keySet()) {
            Map<Object, String> before = loaded.getOrDefault(entity, new HashMap<>());
            for (Map.Entry<Object, DynamicObject> row : tables.get(entity).entrySet()) {
                String now = describe(row.getValue());
                String was = before.get(row.getKey());
                if (was == null) {
                    lines.add("added " + entity + " " + now);
                } else if (!was.equals(now)) {
                    lines.add("changed " + entity + " " + now);
                }
            }
            for (Object id : before.keySet()) {
                if (!tables.get(entity).containsKey(id)) {
                    lines.add("removed " + entity + " " + before.get(id));
                }
            }
        }
        return lines;
    }

    /** A row as one line of JSON; a reference is shown by its id. */
    public static String describe(DynamicObject row) {
        return JSON.toJSONString(describeValue(row, true));
    }

    private static Object describeValue(Object v, boolean top) {
        if (v instanceof DynamicObject) {
            DynamicObject row = (DynamicObject) v;
            if (!top && !row.containsProperty("fbasedataid")) {
                return row.getPkValue() == null ? row.getValues().toString() : row.getPkValue();
            }
            if (row.containsProperty("fbasedataid")) {
                return describeValue(row.get("fbasedataid"), false);
            }
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
                map.put(e.getKey(), describeValue(e.getValue(), false));
            }
            return map;
        }
        if (v instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) v) {
                list.add(describeValue(item, item instanceof DynamicObject && !((DynamicObject) item).containsProperty("fbasedataid")));
            }
            return list;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v;
    }
}
