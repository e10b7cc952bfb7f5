// Host platform stand-in: a multi-select reference field; its rows hold the referenced row under "fbasedataid".
package kd.bos.entity.property;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class MulBasedataProp extends BasedataProp {
    public MulBasedataProp() {
    }

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }

    @Override
    public boolean isCollection() {
        return true;
    }

    @Override
    public DynamicObjectCollection newCollection(DynamicObject parent) {
        return new MulBasedataDynamicObjectCollection(new DynamicObjectType(getName()), parent);
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof MulBasedataDynamicObjectCollection) {
            return value;
        }
        DynamicObjectCollection col = newCollection(null);
        Collection<?> items = value instanceof Object[] ? Arrays.asList((Object[]) value)
            : value instanceof Collection ? (Collection<?>) value : null;
        if (items != null) {
            for (Object item : items) {
                DynamicObject ref = item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")
                    ? ((DynamicObject) item).getDynamicObject("fbasedataid")
                    : item instanceof DynamicObject ? (DynamicObject) item : Store.get().reference(getBaseEntityId(), item);
                DynamicObject row = col.addNew();
                row.set("fbasedataid", ref);
                row.set("fbasedataid_id", ref == null ? null : ref.getPkValue());
            }
        }
        return col;
    }
}
