// Host platform stand-in: what a list plug-in sees of its list.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    String getBillFormId();

    void refresh();

    ITreeListView getTreeListView();
}
