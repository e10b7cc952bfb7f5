/*
 * Shows the dimensions that belong to one label object, unless the list is opened as a lookup.
 * During setFilter, addCache reads the custom param labelObjectId, looks up the object's name and
 * stores both in the page cache. The filter, the caption and the add-dimension modal all read
 * those cache values. Closing the modal refreshes the list, and clicking the joinlabelnum column
 * opens an hrcs_labelobjectrel list for that dimension in a new tab.
 */
package kd.hr.hrcs.formplugin.web.label;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hrcs.formplugin.web.label.dataprovider.LblDimensionJoinLabelNumProvider;

/**
 * @Description 维度管理表-列表插件
 * @ClassName LblDimensionListPlugin
 */

public class LblDimensionListPlugin extends HRDataBaseList {
    private static final Log LOGGER = LogFactory.getLog(LblDimensionListPlugin.class);
    private static final String CURRENT_MODULE_NAME = "hrmp-hrcs-formplugin";
    /**
     * Toolbar item key handled in beforeItemClick to open the add-dimension modal; the click
     * itself is not cancelled.
     */
    private static final String BAR_NEW_ITEM = "bar_newitem";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listening on toolbar tbmain is what lets beforeItemClick see bar_newitem clicks.
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // In lookup (selection) mode only the base filter applies: no label-object filter, caption
        // change or page cache fill.
        if (this.isLookup()) {
            return;
        }
        // Must run before the cache reads below. It throws KDBizException if the label object
        // query fails, so a bad id stops the list here.
        this.addCache();
        String labelObjectIdStr = getPageCache().get("label_object_id");
        if (StringUtils.isEmpty(labelObjectIdStr)) {
            String errMsg = ResManager.loadKDString("上送的打标对象为空", "LblDimensionListPlugin_2",
                    CURRENT_MODULE_NAME);
            LOGGER.error(errMsg);
            throw new KDBizException(errMsg);
        }
        String caption = String.format(ResManager.loadKDString("维度管理-%s","LblDimensionListPlugin_0",CURRENT_MODULE_NAME),
                this.getPageCache().get("label_object_name"));
        this.getView().getFormShowParameter().setCaption(caption);
        // The cached id must be numeric for Long.valueOf; for example, "1001" yields labelobjectid
        // = 1001. Ordering by index, then id, gives rows with equal index a fixed order.
        e.getQFilters().add(new QFilter("labelobjectid", "=", Long.valueOf(labelObjectIdStr)));
        e.setOrderBy("index,id");
    }

    /**
     * 自定义数据提供类
     */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Lookup mode keeps the default data provider; otherwise LblDimensionJoinLabelNumProvider
        // supplies the list data.
        if (this.isLookup()) {
            return;
        }
        args.setListDataProvider(new LblDimensionJoinLabelNumProvider());

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if (this.isLookup()) {
            return;
        }
        String barKey = evt.getItemKey();
        if (BAR_NEW_ITEM.equals(barKey)) {
            this.popNewForm();
        }

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillListHyperLinkClickEvent listEvt = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        // Only the joinlabelnum column is handled here; other hyperlinks keep their default
        // behavior.
        if ("joinlabelnum".equals(listEvt.getFieldName())) {
            ListSelectedRow currentRow = listEvt.getCurrentRow();
            // The cast assumes the list's primary key is a Long.
            Long dimensionId = (Long) currentRow.getPrimaryKeyValue();
            ListShowParameter lsp = new ListShowParameter();
            lsp.setFormId("bos_list");
            lsp.setHasRight(true);
            lsp.setBillFormId("hrcs_labelobjectrel");
            // The opened hrcs_labelobjectrel list receives the dimension id as the custom param
            // dimension_id.
            lsp.getCustomParams().put("dimension_id", dimensionId);
            lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(lsp);
            // Cancelling stops the default hyperlink handling, so only the new tab opens.
            args.setCancel(true);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The action id matches the CloseCallBack set in popNewForm, so the list refreshes after
        // the add form closes.
        if ("CHG_LABEL_DIMENSION_CALLBACK".equals(e.getActionId())) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Reads the id and name that addCache put in the page cache, so setFilter must already have
     * run for this view.
     */
    private void popNewForm() {
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.setFormId("hrcs_lbldimension");
        formShowParameter.setCaption(ResManager.loadKDString("添加维度","LblDimensionListPlugin_1",CURRENT_MODULE_NAME));
        formShowParameter.getCustomParams().put("label_object_id", this.getPageCache().get("label_object_id"));
        formShowParameter.getCustomParams().put("label_object_name", this.getPageCache().get("label_object_name"));
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        CloseCallBack callBack = new CloseCallBack(this, "CHG_LABEL_DIMENSION_CALLBACK");
        formShowParameter.setCloseCallBack(callBack);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Queries hrcs_labelobject by the labelObjectId custom param and caches the id as a string
     * along with the object's name. If queryOne returns null, the getString call throws inside the
     * try, so a missing record also ends in KDBizException.
     */
    private void addCache() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Long labelObjectId = (Long) showParameter.getCustomParam("labelObjectId");

        LOGGER.info(String.format(ResManager.loadKDString("维度管理打标对象id - [%s]","LblDimensionListPlugin_3",CURRENT_MODULE_NAME),labelObjectId));
        String labelObjectName;

        try {
            HRBaseServiceHelper labelObjectHelper = new HRBaseServiceHelper("hrcs_labelobject");
            QFilter[] filter = new QFilter[]{new QFilter("id", "=", labelObjectId)};
            DynamicObject labelObject = labelObjectHelper.queryOne(filter);
            labelObjectName = labelObject.getString("name");
        } catch (Exception exception) {
            String errMsg = String.format(ResManager.loadKDString("查询打标实体信息出错， 查询id [%s] ", "LblDimensionListPlugin_4",
                    CURRENT_MODULE_NAME), labelObjectId);
            LOGGER.error(errMsg, exception.getMessage());
            throw new KDBizException(errMsg);
        }
        this.getPageCache().put("label_object_id", String.valueOf(labelObjectId));
        this.getPageCache().put("label_object_name", labelObjectName);
    }

    /**
     * True only when the show parameter is a ListShowParameter with lookUp set; any other
     * parameter type counts as not a lookup.
     */
    private boolean isLookup() {
        boolean isLookup = false;
        if (this.getView().getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
            isLookup = listShowParameter.isLookUp();
        }
        return isLookup;
    }
}
