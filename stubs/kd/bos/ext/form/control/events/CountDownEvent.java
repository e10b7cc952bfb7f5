// Host platform stand-in: a countdown has ended.
package kd.bos.ext.form.control.events;

import java.util.EventObject;

public class CountDownEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public CountDownEvent(Object source) {
        super(source);
    }
}
