// Host platform stand-in: the search behind a lookup's drop-down list, over the host's store.
package kd.bos.filter.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BaseDataSearchHelper {
    private final QueryLookUpdataParameter param;

    public BaseDataSearchHelper(QueryLookUpdataParameter param) {
        this.param = param;
    }

    /** Rows whose search fields hold the text (any of them), or null for an empty text. */
    public static QFilter getSearchFilter(String searchKey, List<String> searchFields, String entityNumber) {
        QFilter filter = null;
        for (String field : searchKey == null || searchKey.isEmpty() ? Collections.<String>emptyList() : searchFields) {
            QFilter one = new QFilter(field, "like", "%" + searchKey + "%");
            filter = filter == null ? one : filter.or(one);
        }
        return filter;
    }

    /** The matching rows from start, at most top, each a list: the id as text first, then the shown fields at their index. */
    public List<Object> queryLookUpdata() {
        QFilter filter = getSearchFilter(param.getSearchKey(), param.getSearchFields(), param.getEntityType().getName());
        List<QFilter> filters = new ArrayList<>();
        if (filter != null) {
            filters.add(filter);
        }
        if (param.getPara() != null) {
            filters.addAll(param.getPara().getListFilterParameter().getQFilters());
        }
        List<DynamicObject> rows = Store.get().query(param.getEntityType().getName(), filters.toArray(new QFilter[0]),
            param.isDefaultSort() ? "number" : null);
        int width = 1;
        for (Integer index : param.getFieldsIndexMap().values()) {
            width = Math.max(width, index + 1);
        }
        List<Object> data = new ArrayList<>();
        for (int i = param.getStart(); i < rows.size() && data.size() < param.getTop(); i++) {
            List<Object> item = new ArrayList<>(Collections.nCopies(width, null));
            item.set(0, String.valueOf(rows.get(i).getPkValue()));
            for (Map.Entry<String, Integer> field : param.getFieldsIndexMap().entrySet()) {
                item.set(field.getValue(), rows.get(i).getString(field.getKey()));
            }
            data.add(item);
        }
        return data;
    }
}
