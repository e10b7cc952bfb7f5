// Host platform stand-in: a toolbar whose items are clicked.
package kd.bos.form.control;

import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    public void addItemClickListener(ItemClickListener listener) {
        addListener("item", listener);
    }
}
