// Host platform stand-in: a combo (or multi-select combo) field; prints the items it is given.
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        say("combo items " + items);
    }
}
