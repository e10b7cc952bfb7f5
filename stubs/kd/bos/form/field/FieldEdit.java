// Host platform stand-in: the edit control of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private boolean mustInput;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        say("mustinput " + mustInput);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        return getModel().getProperty(key);
    }

    public String getFieldKey() {
        return key;
    }
}
