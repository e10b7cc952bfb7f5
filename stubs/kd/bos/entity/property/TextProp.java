// Host platform stand-in: a text field (new rows hold "").
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp() {
    }

    public TextProp(String name) {
        super(name);
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }

    @Override
    public Object convert(Object value) {
        return value == null ? "" : value.toString();
    }

    @Override
    public Class<?> getPropertyType() {
        return String.class;
    }
}
