// Host platform stand-in: loads full rows from the store (copies: a change is kept only when saved).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }

    /**
     * The fields argument is ignored in this stub, so each row comes back with every property,
     * whereas the platform's load reads only the listed properties.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : Store.get().query(entity, filters, orderBy)) {
            rows.add(Store.copy(row));
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        return load(type.getName(), null, new QFilter[] {new QFilter("id", "in", ids)});
    }

    public static DynamicObject loadSingle(Object id, String entity) {
        DynamicObject row = Store.get().find(entity, id);
        return row == null ? null : Store.copy(row);
    }

    /**
     * As in load, the fields argument is ignored here and the whole row is returned, while the
     * platform loads only the listed properties.
     */
    public static DynamicObject loadSingle(Object id, String entity, String fields) {
        return loadSingle(id, entity);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] rows = load(entity, fields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] ids, String entity) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : load(entity, null, new QFilter[] {new QFilter("id", "in", ids)})) {
            rows.put(row.getPkValue(), row);
        }
        return rows;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : load(entity, null, filters)) {
            rows.put(row.getPkValue(), row);
        }
        return rows;
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Store.get().type(entity));
    }
}
