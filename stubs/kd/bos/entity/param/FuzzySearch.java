// Host platform stand-in: how a lookup field searches as the user types (columns, search fields, page size).
package kd.bos.entity.param;

import java.util.ArrayList;
import java.util.List;

public class FuzzySearch {
    private int pageSize = 10;
    private boolean defaultSort = true;
    private List<ShowColumn> comboListFields = new ArrayList<>();
    private List<String> searchFields = new ArrayList<>();

    public int getPageSize() {
        return pageSize;
    }

    public boolean isDefaultSort() {
        return defaultSort;
    }

    public void setDefaultSort(boolean defaultSort) {
        this.defaultSort = defaultSort;
    }

    public List<ShowColumn> getComboListFields() {
        return comboListFields;
    }

    public List<String> getSearchFields() {
        return searchFields;
    }
}
