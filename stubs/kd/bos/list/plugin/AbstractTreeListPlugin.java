// Host platform stand-in: the base of a tree list plug-in: the tree on the left, the list of the focused node on the right.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin implements SearchEnterListener {
    public ITreeListView getTreeListView() {
        return ((IListView) getView()).getTreeListView();
    }

    public void initializeTree(EventObject e) {
    }

    public void initTreeToolbar(EventObject e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    @Override
    public void search(SearchEnterEvent evt) {
    }

    public void loadData(LoadDataEventArgs e) {
    }
}
