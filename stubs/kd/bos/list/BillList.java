// Host platform stand-in: the grid of a list; its selected rows are the list's.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) view).getSelectedRows();
    }
}
