// Host platform stand-in: a model loads its data.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class LoadDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public LoadDataEventArgs(Object source) {
        super(source);
    }
}
