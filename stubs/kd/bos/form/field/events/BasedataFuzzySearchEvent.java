// Host platform stand-in: the rows of a lookup's drop-down list, before they are sent.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

public class BasedataFuzzySearchEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private List<Object> queryData;

    public BasedataFuzzySearchEvent(Object source, List<Object> queryData) {
        super(source);
        this.queryData = queryData;
    }

    public List<Object> getQueryData() {
        return queryData;
    }
}
