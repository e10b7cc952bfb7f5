// Host platform stand-in: the tree part of a tree list: its tree control and tree model.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;

public interface ITreeListView {
    TreeView getTreeView();

    ITreeModel getTreeModel();

    void addTreeNodeClickListener(TreeNodeClickListener listener);
}
