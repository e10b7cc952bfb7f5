// Host platform stand-in: the edit control of a reference field, whose lookup (F7) the user opens.
package kd.bos.form.field;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        addListener("f7", listener);
    }
}
