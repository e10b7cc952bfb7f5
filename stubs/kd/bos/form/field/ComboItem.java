// Host platform stand-in: an item of a combo field.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
    private LocaleString caption;
    private String value;

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    @Override
    public String toString() {
        return value + " " + caption;
    }
}
