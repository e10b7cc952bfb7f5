// Host platform stand-in: a filter panel is set up; plug-ins add its filter columns.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<FilterColumn> filterColumns = new ArrayList<>();

    public FilterContainerInitEvent(Object source) {
        super(source);
    }

    public void addFilterColumn(FilterColumn column) {
        filterColumns.add(column);
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }
}
