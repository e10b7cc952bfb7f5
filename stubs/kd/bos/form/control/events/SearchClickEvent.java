// Host platform stand-in: the user searches in a filter panel: its scheme filters and its fast (quick) filters.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QFilter;

public class SearchClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final ListFilterParameter filterParameter;
    private final List<QFilter> fastQFilters;

    public SearchClickEvent(Object source, ListFilterParameter filterParameter, List<QFilter> fastQFilters) {
        super(source);
        this.filterParameter = filterParameter;
        this.fastQFilters = fastQFilters;
    }

    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }
}
