// Host platform stand-in: a reference field; setting an id puts the referenced row from the store in it.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class BasedataProp extends FieldProp {
    private String baseEntityId;

    public BasedataProp() {
    }

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    /** The type of the referenced entity. */
    public DynamicObjectType getComplexType() {
        return Store.get().type(baseEntityId);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObject || "".equals(value)) {
            return "".equals(value) ? null : value;
        }
        if (value instanceof Number && ((Number) value).longValue() == 0L) {
            return null;
        }
        return Store.get().reference(baseEntityId, value);
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObject.class;
    }
}
