// Host platform stand-in: the tree part of a tree list: its tree control and tree model.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

public interface ITreeListView {
    TreeView getTreeView();

    ITreeModel getTreeModel();
}
