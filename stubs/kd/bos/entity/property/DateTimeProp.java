// Host platform stand-in: a date field; text is read as yyyy-MM-dd[ HH:mm:ss].
package kd.bos.entity.property;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeProp extends FieldProp {
    public DateTimeProp() {
    }

    public DateTimeProp(String name) {
        super(name);
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Date) {
            return value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public Class<?> getPropertyType() {
        return Date.class;
    }
}
