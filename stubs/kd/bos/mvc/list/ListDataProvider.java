// Host platform stand-in: gives a list its rows from the host's store (copies, so a provider may add columns).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ListDataProvider implements IListDataProvider {
    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public void setOrderByExpr(String orderBy) {
        this.orderBy = orderBy;
    }

    /**
     * All matching rows are read from the in-memory store before the page is cut out, while the
     * platform's provider reads from the database.
     */
    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = new ArrayList<>();
        List<DynamicObject> all = Store.get().query(entityId, qFilters.toArray(new QFilter[0]), orderBy);
        for (int i = start; i < all.size() && rows.size() < limit; i++) {
            rows.add(Store.copy(all.get(i)));
        }
        return new DynamicObjectCollection(null, null, rows);
    }
}
