// Host platform stand-in: what a lookup's drop-down list is queried with.
package kd.bos.filter.helper;

import java.util.List;
import java.util.Map;

import kd.bos.entity.BasedataEntityType;
import kd.bos.list.ListShowParameter;

public class QueryLookUpdataParameter {
    private final BasedataEntityType entityType;
    private final List<String> searchFields;
    private final List<String> showFields;
    private final String searchKey;
    private final int start;
    private final int top;
    private final Map<String, Integer> fieldsIndexMap;
    private ListShowParameter para;
    private boolean defaultSort;

    public QueryLookUpdataParameter(BasedataEntityType entityType, List<String> searchFields, List<String> showFields, String searchKey,
                                    int start, int top, Map<String, Integer> fieldsIndexMap) {
        this.entityType = entityType;
        this.searchFields = searchFields;
        this.showFields = showFields;
        this.searchKey = searchKey;
        this.start = start;
        this.top = top;
        this.fieldsIndexMap = fieldsIndexMap;
    }

    public BasedataEntityType getEntityType() {
        return entityType;
    }

    public List<String> getSearchFields() {
        return searchFields;
    }

    public List<String> getShowFields() {
        return showFields;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public int getStart() {
        return start;
    }

    public int getTop() {
        return top;
    }

    public Map<String, Integer> getFieldsIndexMap() {
        return fieldsIndexMap;
    }

    public ListShowParameter getPara() {
        return para;
    }

    public void setPara(ListShowParameter para) {
        this.para = para;
    }

    public boolean isDefaultSort() {
        return defaultSort;
    }

    public void setDefaultSort(boolean defaultSort) {
        this.defaultSort = defaultSort;
    }
}
