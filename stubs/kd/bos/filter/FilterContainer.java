// Host platform stand-in: the filter panel of a list; its lookups tell their listeners before they open, a search tells its listeners.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QFilter;

public class FilterContainer extends Control {
    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        addListener("filterf7", listener);
    }

    /**
     * This stub drops the entity id; the platform's panel keeps it.
     */
    public void setEntityId(String entityId) {
    }

    public void setNeedShareScheme(boolean needShareScheme) {
    }

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        addListener("filterinit", listener);
    }

    public void addAfterSearchClickListener(AfterSearchClickListener listener) {
        addListener("searchclick", listener);
    }

    /** The user searches with scheme filters and a fast text, which matches the name or the number. */
    public void search(List<QFilter> filters, String fastText) {
        List<QFilter> fast = new ArrayList<>();
        if (fastText != null) {
            fast.add(new QFilter("name", "like", "%" + fastText + "%").or(new QFilter("number", "like", "%" + fastText + "%")));
        }
        SearchClickEvent event = new SearchClickEvent(this, new ListFilterParameter(), fast);
        event.getFilterParameter().getQFilters().addAll(filters);
        for (Object listener : getListeners("searchclick")) {
            ((AfterSearchClickListener) listener).click(event);
        }
    }
}
