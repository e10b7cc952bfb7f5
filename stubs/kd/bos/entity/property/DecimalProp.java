// Host platform stand-in: a BigDecimal field.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    public DecimalProp() {
    }

    public DecimalProp(String name) {
        super(name);
    }

    @Override
    public Object getDefaultValue() {
        return java.math.BigDecimal.ZERO;
    }

    @Override
    public Object convert(Object value) {
        return value == null || "".equals(value) ? java.math.BigDecimal.ZERO : value instanceof java.math.BigDecimal ? value : new java.math.BigDecimal(value.toString());
    }

    @Override
    public Class<?> getPropertyType() {
        return java.math.BigDecimal.class;
    }
}
