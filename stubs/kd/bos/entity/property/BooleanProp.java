// Host platform stand-in: a Boolean field.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
    }

    public BooleanProp(String name) {
        super(name);
    }

    @Override
    public Object getDefaultValue() {
        return false;
    }

    @Override
    public Object convert(Object value) {
        return value instanceof Boolean ? value : Boolean.valueOf(value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString())));
    }

    @Override
    public Class<?> getPropertyType() {
        return Boolean.class;
    }
}
