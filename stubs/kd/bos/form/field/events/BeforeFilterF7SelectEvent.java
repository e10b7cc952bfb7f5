// Host platform stand-in: a filter grid's lookup on a column is about to open.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.Map;

public class BeforeFilterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final Map<String, Object> customParams;

    public BeforeFilterF7SelectEvent(Object source, String fieldName, Map<String, Object> customParams) {
        super(source);
        this.fieldName = fieldName;
        this.customParams = customParams;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }
}
