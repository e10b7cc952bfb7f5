// Host platform stand-in: the filters a list is opened with.
package kd.bos.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;
    private QFilter filter;

    public ListFilterParameter() {
    }

    public ListFilterParameter(QFilter filter, String orderBy) {
        if (filter != null) {
            qFilters.add(filter);
        }
        this.orderBy = orderBy;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    /** Sets the list's one main filter, in place of the one set before. */
    public void setFilter(QFilter filter) {
        qFilters.remove(this.filter);
        this.filter = filter;
        qFilters.add(filter);
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
