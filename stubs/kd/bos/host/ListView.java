// Host platform stand-in: an open list; its plug-ins set the filter, then it shows the rows of its entity that meet it.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private List<DynamicObject> rows = new ArrayList<>();
    private final TreeModel treeModel = new TreeModel();

    public ListView(ListShowParameter param) {
        super(param);
    }

    @Override
    public boolean open() {
        createPlugins();
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(param);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            Console.say("not opened: " + (pre.getCancelMessage() == null ? "" : pre.getCancelMessage()));
            return false;
        }
        fire(p -> p.beforeBindData(new EventObject(this)));
        refresh();
        fire(p -> p.afterBindData(new EventObject(this)));
        return true;
    }

    @Override
    public String getBillFormId() {
        String bill = ((ListShowParameter) param).getBillFormId();
        return bill == null ? Metadata.entityOf(param.getFormId()) : bill;
    }

    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    /** Queries the list's rows again with the filters its plug-ins set, and shows them. */
    @Override
    public void refresh() {
        SetFilterEvent event = new SetFilterEvent(this);
        event.getQFilters().addAll(((ListShowParameter) param).getListFilterParameter().getQFilters());
        if (!fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(event);
            }
        })) {
            return;
        }
        if (param.getCaption() != null) {
            Console.say("caption: " + param.getCaption());
        }
        List<QFilter> filters = new ArrayList<>(event.getQFilters());
        filters.addAll(event.getCustomQFilters());
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListDataProvider(providerArgs);
            }
        });
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider() : providerArgs.getListDataProvider();
        provider.setEntityId(getBillFormId());
        provider.setQFilters(filters);
        provider.setOrderByExpr(event.getOrderBy());
        rows = provider.getData(0, Integer.MAX_VALUE);
        Console.say("list " + getBillFormId() + ": " + rows.size() + " rows");
        for (DynamicObject row : rows) {
            Console.say("row: " + Store.describe(row));
        }
    }

    /** The tree of a tree list: the control "treeview" (a TreeView in the list's metadata) and its model. */
    @Override
    public ITreeListView getTreeListView() {
        return new ITreeListView() {
            @Override
            public TreeView getTreeView() {
                Control control = getControl("treeview");
                return control instanceof TreeView ? (TreeView) control : null;
            }

            @Override
            public ITreeModel getTreeModel() {
                return treeModel;
            }
        };
    }

    /** The user clicks the hyperlink of a field in a row of the list. */
    public void hyperLinkClick(String fieldName, int row) {
        ListSelectedRow current = row < rows.size() ? new ListSelectedRow(rows.get(row).getPkValue()) : null;
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(this, fieldName, row, current));
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        });
    }

    @Override
    protected void execute(FormOperate op, OperationResult result) {
        if ("refresh".equals(op.getType())) {
            refresh();
        } else {
            super.execute(op, result);
        }
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    /** The user selects rows of the list by id. */
    public void select(List<Object> ids) {
        selected.clear();
        for (Object id : ids) {
            selected.add(new ListSelectedRow(Store.key(id)));
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    @Override
    public Object getFocusRowPkId() {
        return selected.isEmpty() ? null : selected.get(0).getPrimaryKeyValue();
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return selected;
    }

    @Override
    protected List<Object> deleteTargets() {
        return new ArrayList<>(java.util.Arrays.asList(selected.getPrimaryKeyValues()));
    }
}
