// Host platform stand-in: a list is about to create its columns.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeCreateListColumnsArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public BeforeCreateListColumnsArgs(Object source) {
        super(source);
    }
}
