// Host platform stand-in: a value has been chosen in a lookup.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

public class AfterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String actionId;
    private final int row;
    private List<Object> inputValues;

    public AfterF7SelectEvent(Object source, String actionId, int row) {
        super(source);
        this.actionId = actionId;
        this.row = row;
    }

    public List<Object> getInputValues() {
        return inputValues;
    }

    public void setInputValues(List<Object> inputValues) {
        this.inputValues = inputValues;
    }
}
