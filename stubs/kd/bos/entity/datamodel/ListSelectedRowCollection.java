// Host platform stand-in: the rows selected in a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    public Object[] getPrimaryKeyValues() {
        Object[] ids = new Object[size()];
        for (int i = 0; i < size(); i++) {
            ids[i] = get(i).getPrimaryKeyValue();
        }
        return ids;
    }
}
