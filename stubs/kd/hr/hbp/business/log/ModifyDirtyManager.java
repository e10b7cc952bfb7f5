// HR base library replacement: the change log of saved rows: each field that differs from the stored row is logged (printed).
package kd.hr.hbp.business.log;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Console;
import kd.bos.host.Store;

public class ModifyDirtyManager {
    private final Map<DynamicObject, DynamicObject> stored = new HashMap<>();
    private String entity;
    private String opKey;

    public void init(DynamicObjectType type, DynamicObject[] rows, String opKey) {
        this.entity = type.getName();
        this.opKey = opKey;
        for (DynamicObject row : rows) {
            DynamicObject old = row.getPkValue() == null ? null : Store.get().find(entity, row.getPkValue());
            stored.put(row, old);
        }
    }

    public void batchInsertLog(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            DynamicObject old = stored.get(row);
            StringBuilder changes = new StringBuilder();
            for (Map.Entry<String, Object> field : row.getValues().entrySet()) {
                Object before = old == null ? null : plain(old.get(field.getKey()));
                Object after = plain(field.getValue());
                if (!"id".equals(field.getKey()) && !(after instanceof DynamicObjectCollection)
                    && !Objects.equals(String.valueOf(before), String.valueOf(after))) {
                    changes.append(' ').append(field.getKey()).append(": ").append(before).append(" -> ").append(after).append(';');
                }
            }
            Console.say("modify log: " + opKey + " " + entity + changes);
        }
    }

    private static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
