// HR base library replacement: the values of a permission dimension a user holds: all, or the listed ones.
package kd.hr.hbp.common.model;

import java.util.LinkedHashSet;
import java.util.Set;

public class DimValueResultWithSub {
    private boolean all;
    private final Set<DimValueSubInfo> dimValues = new LinkedHashSet<>();

    public boolean isAll() {
        return all;
    }

    public void setAll(boolean all) {
        this.all = all;
    }

    public Set<DimValueSubInfo> getDimValues() {
        return dimValues;
    }
}
