// Host platform stand-in: the base of a tree list plug-in: the tree on the left, the list of the focused node on the right.
package kd.bos.list.plugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QFilter;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin implements SearchEnterListener {
    private QFilter nodeFilter;

    /** A click on a node of "treeview" makes it the current node and the list's filter nodeClickFilter; the list then shows it. */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = getControl("treeview");
        if (treeView != null) {
            treeView.addTreeNodeClickListener(new TreeNodeClickListener() {
                @Override
                public void treeNodeClick(TreeNodeEvent evt) {
                    getTreeModel().setCurrentNodeId(evt.getNodeId());
                    List<QFilter> filters = ((ListShowParameter) getView().getFormShowParameter()).getListFilterParameter().getQFilters();
                    filters.remove(nodeFilter);
                    nodeFilter = nodeClickFilter();
                    if (nodeFilter != null) {
                        filters.add(nodeFilter);
                    }
                }
            });
        }
    }

    public ITreeListView getTreeListView() {
        return ((IListView) getView()).getTreeListView();
    }

    public ITreeModel getTreeModel() {
        return getTreeListView().getTreeModel();
    }

    protected QFilter nodeClickFilter() {
        return null;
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
