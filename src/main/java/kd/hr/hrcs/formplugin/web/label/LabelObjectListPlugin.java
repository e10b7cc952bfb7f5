/*
 * Runs a paged list of label objects (entity hrcs_labelobject) whose grid is a LabelObjectListGrid
 * built by this plugin in place of the first child of the flexpanelap panel. A search in the
 * filter container combines its filters into one QFilter and stores it, serialized, in the page
 * cache under the page id plus the current user id. Each newly built grid reads that string back
 * as its list filter, so the cache is the only link between searching and grid loading. Enable,
 * disable and delete act on the selected rows; delete first goes through a confirm dialog. Other
 * toolbar keys open related forms in new tabs, and the session remembers their page ids so that an
 * open tab is reused.
 */
package kd.hr.hrcs.formplugin.web.label;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.label.LabelObjectServiceHelper;

public class LabelObjectListPlugin extends AbstractFormPlugin implements FilterContainerInitListener,
        AfterSearchClickListener, ItemClickListener, HyperLinkClickListener {
    /**
     * Fields offered as scheme filter columns; filterContainerInit adds each one.
     */
    private static final String[] SCHEME_FILTER_COLUMN_FIELD =
            {"number", "name", "publishstatus", "type", "description", "creator", "createtime"};
    private static final String OP_NEW = "new";
    private static final String OP_DELETE = "delete";
    private static final String OP_REFRESH = "refresh";
    private static final String OP_CLOSE = "close";
    private static final String OP_SHOW_FACTOR = "showfactor";
    private static final String OP_SHOW_DIMENSION = "showdimension";
    private static final String OP_SHOW_CONFIG = "showconfig";
    /**
     * Used both as the control key of the grid and as the name of the entry collection in the data
     * model.
     */
    private static final String TREE_ENTRY_LIST = "treeentryentity";

    @Override
    public void initialize() {
        super.initialize();
        // Binding the filter container to the label object entity and registering this plugin
        // routes column setup to filterContainerInit and searches to click.
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        if (filterContainer != null) {
            filterContainer.setEntityId("hrcs_labelobject");
            filterContainer.setNeedShareScheme(true);
            filterContainer.addFilterContainerInitListener(this);
            filterContainer.addAfterSearchClickListener(this);
        }
        // Declares the tree entry as a custom control; onGetControl below supplies the grid object
        // for that key.
        this.getView().addCustomControls(new String[]{TREE_ENTRY_LIST});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Container container = getContainer();
        if (container != null) {
            // Slot 0 of the panel is replaced by the new grid. newTreeEntryGrid copies its
            // settings from that same slot before the replacement.
            container.getItems().set(0, newTreeEntryGrid());
        }
    }


    @Override
    public void click(SearchClickEvent searchClickEvent) {
        List<QFilter> fastQFilters = searchClickEvent.getFastQFilters();

        // Fast filters are appended to the filter parameter's own list, so that list is changed by
        // this call.
        List<QFilter> otherFilters = searchClickEvent.getFilterParameter().getQFilters();
        if (!CollectionUtils.isEmpty(fastQFilters)) {
            otherFilters.addAll(fastQFilters);
        }
        if (!CollectionUtils.isEmpty(otherFilters)) {
            // The first filter becomes the base and each remaining one is ANDed onto it; with
            // filters a, b and c the stored filter is a combined with b and c.
            QFilter listQFilters = otherFilters.remove(0);
            for (QFilter qFilter : otherFilters) {
                listQFilters.and(qFilter);
            }
            // The key is the page id followed by the current user id; newTreeEntryGrid reads the
            // same key.
            this.getView().getPageCache().put(this
                            .getView().getPageId() + RequestContext.get().getCurrUserId() + "",
                    listQFilters.toSerializedString());
        } else {
            // With no filters null is stored, which newTreeEntryGrid treats as empty and so clears
            // the grid's list filter.
            this.getView().getPageCache().put(this
                    .getView().getPageId() + RequestContext.get().getCurrUserId() + "", null);
        }
        ((LabelObjectListGrid) newTreeEntryGrid()).treeEntryGridBindPageData();
    }


    @Override
    public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {

        // number and name are plain columns and publishstatus is a common filter column; all seven
        // fields are then added as scheme columns.
        filterContainerInitEvent.addFilterColumn(new FilterColumn("number"));
        filterContainerInitEvent.addFilterColumn(new FilterColumn("name"));
        filterContainerInitEvent.addFilterColumn(new CommonFilterColumn("publishstatus"));
        Arrays.stream(SCHEME_FILTER_COLUMN_FIELD).
                forEach(field -> filterContainerInitEvent.addFilterColumn(new SchemeFilterColumn(field)));

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // The clicked row index is looked up in the model's tree entry collection; if any step
        // yields null, pkId stays empty and no form opens.
        Optional<Long> pkId = Optional.ofNullable(this.getModel())
                .map(it -> it.getDataEntity(true))
                .map(it -> it.getDynamicObjectCollection(TREE_ENTRY_LIST))
                .map(it -> it.get(hyperLinkClickEvent.getRowIndex()))
                .map(it -> it.getLong("id"));

        pkId.ifPresent(this::showLabelForm);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        super.beforeDoOperation(beforeDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) beforeDoOperationEventArgs.getSource();
        String operateKey = formOperate.getOperateKey();
        TreeEntryGrid grid = (TreeEntryGrid) this.getView().getControl(TREE_ENTRY_LIST);
        // Selection comes from the grid's entry state, not from the model's focused row.
        int[] selectedRows = grid.getEntryState().getSelectedRows();
        // Enable, disable and delete need at least one selected row; without one a tip is shown
        // and the operation is cancelled.
        if (("enablestatus".equals(operateKey) ||
                "disablestatus".equals(operateKey) ||
                OP_DELETE.equals(operateKey)) && ObjectUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据",
                    "LabelObjectListPlugin_0", "hrmp-hrcs-formplugin"));
            beforeDoOperationEventArgs.setCancel(true);
            return;
        }
        // Delete is always cancelled here and only asks for confirmation, with the number of
        // selected rows in the message. The real deletion runs in confirmCallBack under the
        // callback id delConfirm.
        if (OP_DELETE.equals(operateKey)) {
            String delMsg = ResManager.loadKDString("删除选中的%s条记录后将无法恢复，确定要删除该记录吗？",
                    "LabelObjectListPlugin_4", "hrmp-hrcs-formplugin", selectedRows.length);
            this.getView().showConfirm(delMsg,
                    MessageBoxOptions.OKCancel,
                    ConfirmTypes.Delete, new ConfirmCallBackListener("delConfirm", this));
            beforeDoOperationEventArgs.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only a Yes answer to the delete dialog continues; any other answer does nothing.
        if (HRStringUtils.equals(evt.getCallBackId(), "delConfirm")
                && evt.getResult() == MessageBoxResult.Yes) {
            TreeEntryGrid grid = (TreeEntryGrid) this.getView().getControl(TREE_ENTRY_LIST);
            DynamicObjectCollection dynamicObjectCollection = getModel()
                    .getDataEntity(true).getDynamicObjectCollection(TREE_ENTRY_LIST);
            // Selected indexes are read again when the dialog closes and mapped to the id of each
            // tree entry row; for example, rows 0 and 3 give the ids of the first and fourth rows.
            int[] selectedRows = grid.getEntryState().getSelectedRows();
            Object[] args = new Object[selectedRows.length];
            for (int i = 0; i < selectedRows.length; i++) {
                args[i] = dynamicObjectCollection.get(selectedRows[i]).getLong("id");
            }
            // Deletion runs through the operation service, then the grid is redrawn so the removed
            // rows disappear.
            this.operate(args, OP_DELETE);
            this.getView().updateView(TREE_ENTRY_LIST);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = formOperate.getOperateKey();
        // The cast relies on onGetControl returning a LabelObjectListGrid for this key.
        LabelObjectListGrid grid = (LabelObjectListGrid) this.getView().getControl(TREE_ENTRY_LIST);
        int[] selectedRows = grid.getEntryState().getSelectedRows();
        DynamicObjectCollection dynamicObjectCollection = getModel()
                .getDataEntity(true).getDynamicObjectCollection(TREE_ENTRY_LIST);
        // Ids of the selected rows are collected for every key, but only enable and disable use
        // them.
        Object[] args = new Object[selectedRows.length];
        for (int i = 0; i < selectedRows.length; i++) {
            args[i] = dynamicObjectCollection.get(selectedRows[i]).getLong("id");
        }
        switch (operateKey) {
            case OP_CLOSE:
                this.getView().close();
                break;
            case OP_NEW:
                newLabel();
                break;
            case OP_REFRESH:
                this.getView().updateView(TREE_ENTRY_LIST);
                break;
            // Enable and disable get here only with a selection, since beforeDoOperation cancels
            // them otherwise; the state change is done by operate and the grid is then refreshed.
            case "disablestatus":
                this.operate(args, "disablestatus");
                this.getView().updateView(TREE_ENTRY_LIST);
                break;
            case "enablestatus":
                this.operate(args, "enablestatus");
                this.getView().updateView(TREE_ENTRY_LIST);
                break;
            // Configuration, dimension and factor each open for the focused row's label object via
            // showForm.
            case OP_SHOW_CONFIG:
                showForm("hrcs_lblobjconfig");
                break;
            case OP_SHOW_DIMENSION:
                showForm("hrcs_lbldimension");
                break;
            case OP_SHOW_FACTOR:
                showForm("hrcs_lblobjectfield");
                break;
            default:
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // closeCallBack is the action id that newLabel sets, so the list refreshes when the
        // new-label tab closes.
        if ("closeCallBack".equals(closedCallBackEvent.getActionId())) {
            this.getView().updateView(TREE_ENTRY_LIST);
        }
    }

    /**
     * 新增标签对象
     */
    private void newLabel() {
        // The session key of this page id plus newAdd holds the page id of a label object form
        // opened earlier. If that view still exists, its show parameter is reused; otherwise a new
        // one is made and its page id stored.
        String pageId = SessionManager.getCurrent().get(this.getView().getPageId() + "newAdd");
        BaseShowParameter showParameter;
        if (!HRStringUtils.isEmpty(pageId) &&
                SessionManager.getCurrent().getView(pageId) != null) {
            showParameter = (BaseShowParameter) SessionManager.getCurrent().getFormShowParameter(pageId);
        } else {
            showParameter = new BaseShowParameter();
            showParameter.setFormId("hrcs_labelobject");
            SessionManager.getCurrent().put(this.getView().getPageId() + "newAdd", showParameter.getPageId());
        }
        // The tab style and close callback are set again in both branches, so a reused parameter
        // also reports back to this list.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCloseCallBack(new CloseCallBack(this, "closeCallBack"));
        this.getView().showForm(showParameter);
    }

    /**
     * 调用通用执行方法
     *
     * @param ids     选中的
     * @param opKey 操作
     */
    private void operate(Object[] ids, String opKey) {
        // Runs opKey on hrcs_labelobject for the given ids.
        OperationResult result = OperationServiceHelper.executeOperate(opKey, "hrcs_labelobject", ids, OperateOption.create());
        // On success the message is replaced by the localized text for disable, enable or delete;
        // any other key keeps the result's own message.
        if (result.isSuccess()) {
            switch (opKey) {
                case "disablestatus":
                    result.setMessage(ResManager.loadKDString("禁用成功。",
                            "LabelObjectListPlugin_1", "hrmp-hrcs-formplugin"));
                    break;
                case "enablestatus":
                    result.setMessage(ResManager.loadKDString("启用成功。",
                            "LabelObjectListPlugin_2", "hrmp-hrcs-formplugin"));
                    break;
                case OP_DELETE:
                    result.setMessage(ResManager.loadKDString("删除成功。",
                            "LabelObjectListPlugin_3", "hrmp-hrcs-formplugin"));
                    break;
                default:
            }
        }
        // The result is shown whether or not the operation succeeded.
        this.getView().showOperationResult(result);
    }

    /**
     * 配置标签对象 维度
     *
     * @param formId 表单标识
     */
    private void showForm(String formId) {
        // Uses the focused row, not the selection. Without a focused row of the grid a tip is
        // shown and nothing is opened.
        int entryCurrentRowIndex = this.getModel().
                getEntryCurrentRowIndex(TREE_ENTRY_LIST);
        DynamicObjectCollection treeEntry = getModel().getDataEntity(true)
                .getDynamicObjectCollection(TREE_ENTRY_LIST);
        // An index of -1 or one past the last row means no usable row is focused.
        if (entryCurrentRowIndex < 0 || entryCurrentRowIndex >= treeEntry.size()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据",
                    "LabelObjectListPlugin_0", "hrmp-hrcs-formplugin"));
            return;
        }
        long LblObjId = treeEntry.get(entryCurrentRowIndex).getLong("id");

        // The key joins page id, showForm, label object id and form id; page p1, id 42 and
        // hrcs_lbldimension give p1showForm42hrcs_lbldimension, so each object and form pair has
        // its own tab.
        String pageId = SessionManager.getCurrent().get(this.getView().getPageId() + "showForm" + LblObjId + formId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        // A view that is still open is brought to the front through a client action rather than
        // opened a second time.
        if (!HRStringUtils.isEmpty(pageId) && view != null) {
            IClientViewProxy service = this.getView().getService(IClientViewProxy.class);
            service.addAction("activate", pageId);
        } else {
            FormShowParameter showParameter;
            switch (formId) {
                // The configuration form opens the existing configuration record of this label
                // object when getLblObjConfig finds one, and otherwise opens without a primary
                // key.
                case "hrcs_lblobjconfig":
                    showParameter = new BaseShowParameter();
                    DynamicObject lblObjConfig = LabelObjectServiceHelper.getLblObjConfig(LblObjId);
                    if (lblObjConfig != null) {
                        ((BaseShowParameter) showParameter).setPkId(lblObjConfig.getLong("id"));
                    }
                    showParameter.setFormId(formId);
                    //设置默认状态
                    setMutex("hrcs_lblobjconfig");
                    break;
                case "hrcs_lblobjectfield":
                // Factor and dimension open as lists whose bill form is formId.
                case "hrcs_lbldimension":
                    showParameter = new ListShowParameter();
                    ((ListShowParameter) showParameter).setBillFormId(formId);
                    break;
                default:
                    showParameter = new FormShowParameter();
                    showParameter.setFormId(formId);
                    break;
            }
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The opened form gets the label object id through the custom parameter labelObjectId.
            showParameter.setCustomParam("labelObjectId", LblObjId);
            // The page id is stored under the same key as above, so a later call for this object
            // and form finds the tab.
            SessionManager.getCurrent().put(this.getView().getPageId() + "showForm" + LblObjId + formId,
                    showParameter.getPageId());
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {

        // The key is compared ignoring case, and a new grid is built on every call.
        if (TREE_ENTRY_LIST.equalsIgnoreCase(e.getKey())) {
            TreeEntryGrid treeEntryGrid = newTreeEntryGrid();
            e.setControl(treeEntryGrid);

        }
    }

    /**
     * Builds the list grid from the panel's current first child, copying its items, key, entry
     * key, model and view, with paging at 20 rows and this plugin as hyperlink listener. Without
     * the panel it returns a bare grid with none of these settings.
     */
    private TreeEntryGrid newTreeEntryGrid() {
        //新建表格
        LabelObjectListGrid newTreeEntryGrid = new LabelObjectListGrid();
        Container container = getContainer();
        if (container != null) {
            // Assumes the panel's first child is a TreeEntryGrid.
            TreeEntryGrid oldTreeEntryGrid = (TreeEntryGrid) container.getItems().get(0);
            newTreeEntryGrid.getItems().addAll(oldTreeEntryGrid.getItems());
            newTreeEntryGrid.setKey(oldTreeEntryGrid.getKey());
            newTreeEntryGrid.setEntryKey(oldTreeEntryGrid.getEntryKey());
            newTreeEntryGrid.setModel(oldTreeEntryGrid.getModel());
            newTreeEntryGrid.setView(oldTreeEntryGrid.getView());
            //设置分页
            newTreeEntryGrid.setSplitPage(true);
            newTreeEntryGrid.setPageRow(20);
            //注册事件
            newTreeEntryGrid.addHyperClickListener(this);
            // Same page-cache key that click writes.
            String qFilterStr = this.getView().getPageCache().get(this.getView().getPageId()
                    + RequestContext.get().getCurrUserId() + "");
            if (HRStringUtils.isEmpty(qFilterStr)) {
                newTreeEntryGrid.setListQFilters(null);
            } else {
                newTreeEntryGrid.setListQFilters(QFilter.fromSerializedString(qFilterStr));
            }
        }
        return newTreeEntryGrid;
    }

    /**
     * Searches only the root's direct children; returns null when none has the key flexpanelap.
     */
    private Container getContainer() {
        FormRoot formRoot = (FormRoot) this.getView().getRootControl();
        for (Control control : formRoot.getItems()) {
            if ("flexpanelap".equals(control.getKey())) {
                return (Container) control;
            }
        }
        return null;
    }

    protected void showLabelForm(Long id) {
        // The bill status default is set before the label object form opens; the form then opens
        // in edit mode for the clicked row's id.
        setMutex("hrcs_labelobject");
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("hrcs_labelobject");
        showParameter.setPkId(id);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.EDIT);
        this.getView().showForm(showParameter);
    }

    /**
     * 将实体单据状态字段的默认值设为 C
     *
     * @param entityNum 实体名称
     */
    private void setMutex(String entityNum) {
        // The cast assumes the entity type is a BasedataEntityType, which gives the name of its
        // bill status field; the default is set on the property object this lookup returns.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNum);

        IDataEntityProperty statusProp = mainType.findProperty(
                ((BasedataEntityType) mainType).getBillStatus());
        ((BillStatusProp) statusProp).setDefValue("C");
    }


}
