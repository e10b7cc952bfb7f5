// Host platform stand-in: a Integer field.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp() {
    }

    public IntegerProp(String name) {
        super(name);
    }

    @Override
    public Object getDefaultValue() {
        return 0;
    }

    @Override
    public Object convert(Object value) {
        return value == null || "".equals(value) ? Integer.valueOf(0) : value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(value.toString().trim());
    }

    @Override
    public Class<?> getPropertyType() {
        return Integer.class;
    }
}
