// Host platform stand-in: a multi-language text field; a text set on it is held as an OrmLocaleValue.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends TextProp {
    public MuliLangTextProp(String name) {
        super(name);
    }

    @Override
    public Object getDefaultValue() {
        return new OrmLocaleValue();
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof OrmLocaleValue) {
            return value;
        }
        return new OrmLocaleValue(value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue()
            : value == null ? null : value.toString());
    }
}
