// Host platform stand-in: a tree list builds the list's filter from the focused node.
package kd.bos.list.events;

import java.util.EventObject;

public class BuildTreeListFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public BuildTreeListFilterEvent(Object source) {
        super(source);
    }
}
