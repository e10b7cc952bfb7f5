// Host platform stand-in: the grid of a list; its selected rows are the list's; it pages the rows its provider gives.
package kd.bos.list;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private IListDataProvider provider;
    private int pageIndex;

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) view).getSelectedRows();
    }

    public IListModel getListModel() {
        return () -> provider;
    }

    public void setProvider(IListDataProvider provider) {
        this.provider = provider;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    /** Selects a row of the current page by its index. */
    public void selectRows(int row) {
        ((kd.bos.host.ListView) view).selectRow(row);
    }
}
