// Host platform stand-in: a row of a list was clicked.
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public ListRowClickEvent(Object source) {
        super(source);
    }
}
