// Host platform stand-in: a whole-number field (new rows hold 0).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class LongProp extends FieldProp {
    public LongProp() {
    }

    public LongProp(String name) {
        super(name);
    }

    @Override
    public Object getDefaultValue() {
        return 0L;
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    @Override
    public Class<?> getPropertyType() {
        return Long.class;
    }
}
