// Host platform stand-in: an open list; its plug-ins set the filter, then it shows the rows of its entity that meet it.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private static final int PAGE_SIZE = 20;
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private List<DynamicObject> rows = new ArrayList<>();
    private final TreeModel treeModel = new TreeModel();
    private final ControlFilters controlFilters = new ControlFilters();

    public ListView(ListShowParameter param) {
        super(param);
    }

    @Override
    public boolean open() {
        createPlugins();
        if (!preOpen()) {
            return false;
        }
        boolean treeList = plugins.stream().anyMatch(p -> p instanceof AbstractTreeListPlugin);
        if (treeList) {
            fire(p -> {
                if (p instanceof AbstractTreeListPlugin) {
                    ((AbstractTreeListPlugin) p).initializeTree(new EventObject(this));
                    ((AbstractTreeListPlugin) p).initTreeToolbar(new EventObject(this));
                }
            });
        }
        fire(p -> p.beforeBindData(new EventObject(this)));
        refresh();
        fire(p -> p.afterBindData(new EventObject(this)));
        if (treeList && getTreeListView().getTreeView() != null) {
            // a click on the tree (after the plug-ins hear of it) shows the list of the clicked node
            getTreeListView().getTreeView().addTreeNodeClickListener(new TreeNodeClickListener() {
                @Override
                public void treeNodeClick(TreeNodeEvent evt) {
                    refresh();
                }
            });
        }
        return true;
    }

    /** Sends an event to the list plug-ins, as fire does. */
    private boolean fireList(java.util.function.Consumer<AbstractListPlugin> event) {
        return fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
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
        if (!fireList(p -> p.setFilter(event))) {
            return;
        }
        if (param.getCaption() != null) {
            Console.say("caption: " + param.getCaption());
        }
        List<QFilter> filters = new ArrayList<>(event.getQFilters());
        filters.addAll(event.getCustomQFilters());
        for (Map.Entry<String, List<Object>> fast : controlFilters.getFastFilters().entrySet()) {
            QFilter typed = null;
            for (Object value : fast.getValue()) {
                QFilter one = new QFilter(fast.getKey(), "like", "%" + value + "%");
                typed = typed == null ? one : typed.or(one);
            }
            if (typed != null) {
                typed.setOriginValue(fast.getKey() + "#" + fast.getValue().stream().map(String::valueOf).collect(Collectors.joining("\b")));
                filters.add(typed);
            }
        }
        Control grid = getControl("billlistap");
        BillList billList = grid instanceof BillList ? (BillList) grid : null;
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(billList == null ? this : billList);
        fireList(p -> p.beforeCreateListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider() : providerArgs.getListDataProvider();
        provider.setEntityId(getBillFormId());
        provider.setQFilters(filters);
        provider.setOrderByExpr(event.getOrderBy());
        if (billList == null) {
            rows = provider.getData(0, Integer.MAX_VALUE);
        } else {
            // a list with a grid ("billlistap": "BillList") shows one page of its provider's rows
            billList.setProvider(provider);
            rows = new ArrayList<>();
            guard(() -> rows = provider.getData(billList.getPageIndex() * PAGE_SIZE, PAGE_SIZE));
        }
        Console.say("list " + getBillFormId() + ": " + rows.size() + " rows");
        for (DynamicObject row : rows) {
            Console.say("row: " + Store.describe(row));
        }
        if (billList != null) {
            fire(p -> p.afterBindData(new EventObject(billList)));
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

            @Override
            public void addTreeNodeClickListener(TreeNodeClickListener listener) {
                getTreeView().addTreeNodeClickListener(listener);
            }
        };
    }

    /** The user clicks the hyperlink of a field in a row of the list. */
    public void hyperLinkClick(String fieldName, int row) {
        ListSelectedRow current = row < rows.size() ? new ListSelectedRow(rows.get(row).getPkValue()) : null;
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(this, fieldName, row, current));
        fireList(p -> p.billListHyperLinkClick(args));
    }

    @Override
    protected void execute(FormOperate op, OperationResult result) {
        if ("refresh".equals(op.getType())) {
            refresh();
        } else {
            super.execute(op, result);
        }
    }

    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    /** The user types in a fast filter of the list; the list is shown again. */
    public void fastFilter(String fieldName, List<Object> values) {
        controlFilters.setFastFilter(fieldName, values);
        refresh();
    }

    /** The user (or the list) selects a row of the page shown. */
    public void selectRow(int row) {
        selected.clear();
        if (row >= 0 && row < rows.size()) {
            selected.add(new ListSelectedRow(rows.get(row).getPkValue()));
            Console.say("list selected row " + row);
        }
    }

    @Override
    protected void billClosed(FormShowParameter child, Object data) {
        if (!(child instanceof BillShowParameter)) {
            return;
        }
        BillClosedCallBackEvent event = new BillClosedCallBackEvent(this, child.getCloseCallBack(), data);
        fireList(p -> p.billClosedCallBack(event));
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
    protected ListSelectedRowCollection selectedRows() {
        return selected;
    }

    @Override
    protected List<Object> deleteTargets() {
        return new ArrayList<>(java.util.Arrays.asList(selected.getPrimaryKeyValues()));
    }
}
