// Host platform stand-in: the filter panel of a list; its lookups tell their listeners before they open.
package kd.bos.filter;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

public class FilterContainer extends Control {
    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        addListener("filterf7", listener);
    }
}
