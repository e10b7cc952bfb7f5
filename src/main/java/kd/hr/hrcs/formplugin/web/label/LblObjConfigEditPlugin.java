/*
 * Edits the configuration of one label object, which has a condition entry (condcolumnid) and a
 * display entry (dispcolumnid, dispcolumnshow, isdefault). When no config exists yet,
 * afterCreateNewData fills the header from the label object. It also adds default display rows
 * flagged isdefault "1", and those rows are made read-only and blocked from deletion. The F7
 * pickers and the display-add picker both build their filters in getLabelFieldFilters, and
 * getSelectedLabelFields keeps each display field from being chosen twice. Saving is blocked when
 * no condition field is chosen. It is also blocked when strategies already use the label object
 * and the first condition field has changed.
 */
package kd.hr.hrcs.formplugin.web.label;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.hr.hrcs.bussiness.service.label.LabelObjectServiceHelper;
import kd.hr.hrcs.bussiness.service.label.LblStrategyServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.label.HRLabelObjectConfigServiceHelper;

/**
 * @Description  打标配置表-表单插件
 */
public class LblObjConfigEditPlugin extends HRCoreBaseBillEdit implements BeforeF7SelectListener {

    private static final String KEY_ENTITY_DISPLAY = "displayentryentity";
    private static final String KEY_ENTITY_CONDITION = "conditionentryentity";
    private static final String KEY_ENTITY_DISPLAY_COLUMNSHOW = "dispcolumnshow";
    private static final String KEY_LABEL_OBJECT = "labelobjectid";
    private static final String KEY_ENTITY_CONDITION_FIELD = "condcolumnid";
    private static final String KEY_ENTITY_DISPLAY_FIELD = "dispcolumnid";
    private static final String KEY_ENTITY_IS_DEFAULT = "isdefault";
    private static final String KEY_ENTITY_DISPLAY_ADD = "displaycolumnadd";
    private static final String ENTITY_NAME_LABEL_FIELD = "hrcs_lblobjectfield";
    /**
     * Toolbar of the display entry; the displaycolumnadd button arrives through its listener in
     * itemClick.
     */
    private static final String KEY_ENTITY_DISPLAY_TOOLBAR = "advcontoolbarap2";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[] {KEY_ENTITY_CONDITION });
        this.addItemClickListeners(new String[] { KEY_ENTITY_DISPLAY });
        this.addItemClickListeners(new String[] { KEY_ENTITY_DISPLAY_TOOLBAR });
        // Both basedata fields send F7 opening to beforeF7Select in this class, which narrows the
        // candidate list.
        BasedataEdit condEntityEdit = this.getView().getControl(KEY_ENTITY_CONDITION_FIELD);
        condEntityEdit.addBeforeF7SelectListener(this);
        BasedataEdit dispEntityEdit = this.getView().getControl(KEY_ENTITY_DISPLAY_FIELD);
        dispEntityEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Cancels when the condition entry is missing or empty, or when it has exactly one row and
        // that row has no field. For example, a single blank row is rejected. When there are two
        // or more rows, no row's field is checked here.
        if ("save".equals(evt.getOperationKey())) {
            DynamicObjectCollection conditionRows = this.getEntityRows(KEY_ENTITY_CONDITION);
            if (null == conditionRows || conditionRows.size() == 0 ||
                    (conditionRows.size()==1 && conditionRows.get(0).get(KEY_ENTITY_CONDITION_FIELD) == null)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择打标范围圈定维度的字段名。","LblObjConfigEditPlugin_1","hrmp-hrcs-formplugin"));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (KEY_ENTITY_DISPLAY_ADD.equals(itemKey)) {
            ListShowParameter showParameter = ShowFormHelper.createShowListForm(ENTITY_NAME_LABEL_FIELD, true, 0,
                    true);
            // Limits candidates to fields of this label object and its join entity. Passing null
            // to getSelectedLabelFields excludes every field already in the display rows.
            List<QFilter> filterList = this.getLabelFieldFilters(KEY_ENTITY_DISPLAY_FIELD);
            filterList.add(new QFilter("id", "not in", this.getSelectedLabelFields(null)));
            // The callback action id equals the button key, which closedCallBack matches to import
            // the selection.
            showParameter.setCloseCallBack(new CloseCallBack(this, KEY_ENTITY_DISPLAY_ADD));
            showParameter.getListFilterParameter().setQFilters(filterList);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operationType = formOperate.getType();
        if ("save".equals(operationType)) {
            // Without a labelObjectId param the referenced-condition check is skipped.
            Object objectId =  this.getView().getFormShowParameter().getCustomParam("labelObjectId");
            if (objectId != null) {
                Long labelObjectId = (Long) objectId;
                DynamicObject[] labelPolicies = LblStrategyServiceHelper.getLabelPolicies(labelObjectId);
                if (labelPolicies != null && labelPolicies.length > 0) {
                    DynamicObject lblObjConfig = LabelObjectServiceHelper.getLblObjConfig(labelObjectId);
                    // fieldCol stays null when no config has been saved yet, which disables the
                    // comparison below.
                    DynamicObjectCollection fieldCol = lblObjConfig == null ? null : lblObjConfig.getDynamicObjectCollection(KEY_ENTITY_CONDITION);
                    DynamicObjectCollection conditionRows = this.getEntityRows(KEY_ENTITY_CONDITION);
                    // The save is cancelled when strategies already reference this label object
                    // and the first condition row's field differs from the first condition field
                    // stored in the saved config. Only row 0 on each side is compared; with no saved
                    // config there is nothing to compare.
                    if (conditionRows != null && fieldCol != null && !Objects.equals(conditionRows.get(0).getLong(KEY_ENTITY_CONDITION_FIELD + ".id"), fieldCol.get(0).getLong(KEY_ENTITY_CONDITION_FIELD+ ".id"))) {
                        args.setCancel(Boolean.TRUE);
                        this.getView().showErrorNotification(ResManager.loadKDString(" 打标范围圈定维度已被引用，禁止修改。","LblObjConfigEditPlugin_4","hrmp-hrcs-formplugin"));
                    }
                }
            }
        }
    }

    /**
     * Collects the primary keys of the display rows' fields, leaving out self so a cell being
     * re-edited can keep its own value. Example: rows with fields 5, 7 and 9 and self = 7 give [5,
     * 9]; self = null gives all three.
     */
    private List<Long> getSelectedLabelFields(Long self) {
        List<Long> selectIds = new ArrayList<Long>();
        DynamicObjectCollection displayRows = this.getEntityRows(KEY_ENTITY_DISPLAY);
        for (DynamicObject row : displayRows) {
            if (row != null && row.get(KEY_ENTITY_DISPLAY_FIELD) != null) {
                Long fieldId = (Long) ((DynamicObject) row.get(KEY_ENTITY_DISPLAY_FIELD)).getPkValue();
                if (self != null && self.equals(fieldId)) {
                    continue;
                }
                selectIds.add(fieldId);
            }
        }
        return selectIds;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Matches the action id set in itemClick, ignoring case.
        if (KEY_ENTITY_DISPLAY_ADD.equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            this.importSelectDisplayFields(closedCallBackEvent);
        }
    }

    private void importSelectDisplayFields(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection selectRowColl = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (selectRowColl != null) {
            Iterator<ListSelectedRow> iterator = selectRowColl.iterator();
            // Taking the row count before the batch insert gives the index of the first new row.
            // Example: with 3 existing rows and 2 selections, rows 3 and 4 are filled.
            int idx = this.getEntityRows(KEY_ENTITY_DISPLAY).getRowCount();
            this.getModel().batchCreateNewEntryRow(KEY_ENTITY_DISPLAY, selectRowColl.size());
            while (iterator.hasNext()) {
                ListSelectedRow selectRow = iterator.next();
                this.getModel().setValue(KEY_ENTITY_DISPLAY_FIELD, selectRow.getPrimaryKeyValue(), idx);
                this.getModel().setValue(KEY_ENTITY_DISPLAY_COLUMNSHOW, selectRow.getName(), idx);
                // User-added rows get isdefault "0", so beforeDeleteRow lets them be deleted.
                this.getModel().setValue(KEY_ENTITY_IS_DEFAULT, "0", idx++);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        if (KEY_ENTITY_DISPLAY_FIELD.equals(fieldKey)) {
            // Only the first change in the change set is used. Its row index is bounds-checked
            // against the display rows before use.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            DynamicObjectCollection displayRows = this.getEntityRows(KEY_ENTITY_DISPLAY);
            if (displayRows.size() > rowIndex) {
                DynamicObject labelFieldDynObject = (DynamicObject) e.getChangeSet()[0].getNewValue();
                // When the field is cleared (new value null), the display text is left as it was.
                if (labelFieldDynObject != null) {
                    displayRows.get(rowIndex).set(KEY_ENTITY_DISPLAY_COLUMNSHOW, labelFieldDynObject.get("fieldname"));
                    // The row is changed directly in the entry collection, so the grid is
                    // refreshed explicitly.
                    this.getView().updateView(KEY_ENTITY_DISPLAY);
                }
            }
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        if (KEY_ENTITY_DISPLAY.equals(e.getEntryProp().getName())) {
            EntryGrid grid = this.getView().getControl(KEY_ENTITY_DISPLAY);
            // Uses the grid's selected rows rather than rows from the event. If any selected row
            // has isdefault "1", the whole deletion is cancelled and those rows' display names are
            // listed. Example: selecting rows 0 and 3 when row 0 is default deletes nothing.
            int[] rows = grid.getSelectRows();
            DynamicObjectCollection displayRows = this.getEntityRows(KEY_ENTITY_DISPLAY);
            List<String> fields = new ArrayList<String>();
            for (int row : rows) {
                DynamicObject dynObject = displayRows.get(row);
                if ("1".equals(dynObject.get(KEY_ENTITY_IS_DEFAULT))) {
                    fields.add(String.valueOf(dynObject.get(KEY_ENTITY_DISPLAY_COLUMNSHOW)));
                }
            }
            if (fields.size() > 0) {
                e.setCancel(true);
                this.getView().showErrorNotification(
                        ResManager.loadKDString("系统默认字段[%s]不允许删除。","LblObjConfigEditPlugin_2","hrmp-hrcs-formplugin",String.join(",", fields)));
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * Prefills only when a labelObjectId param exists, no config is stored for it and the label
     * object is found. The config takes the label object's own id as its id, along with its number
     * and name.
     */
    public void afterCreateNewData(EventObject e) {
        Object objectId = this.getView().getFormShowParameter().getCustomParam("labelObjectId");
        if (objectId != null) {
            Long labelObjectId = (Long) objectId;
            DynamicObject lblObjConfig = LabelObjectServiceHelper.getLblObjConfig(labelObjectId);
            DynamicObject[] lblObjects = LabelObjectServiceHelper.getLabelObjectsByFilter(new QFilter("id", "=", labelObjectId));
            if (lblObjConfig == null && lblObjects != null && lblObjects.length>0) {
                this.getModel().setValue("id", labelObjectId);
                this.getModel().setValue("number", lblObjects[0].get("number"));
                this.getModel().setValue("name", lblObjects[0].get("name"));
                this.getModel().setValue(this.KEY_LABEL_OBJECT, labelObjectId);
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_NAME_LABEL_FIELD);
                // Fields with labelobjectid 0 become the default display rows of every new config.
                DynamicObject[] lblFields = serviceHelper.query("id,fieldname",
                        new QFilter[] { new QFilter("labelobjectid", "=", 0) });
                this.addDisplayRows(lblFields);
                this.setDefaultColumnReadOnly();
            }
        }
    }

    /**
     * Disables only the dispcolumnid cell of rows flagged isdefault "1"; their deletion is blocked
     * separately in beforeDeleteRow.
     */
    private void setDefaultColumnReadOnly() {
        DynamicObjectCollection displayRows = this.getEntityRows(KEY_ENTITY_DISPLAY);
        if (displayRows != null) {
            for (int idx = 0; idx < displayRows.getRowCount(); idx++) {
                DynamicObject row = displayRows.get(idx);
                if ("1".equals(row.get(KEY_ENTITY_IS_DEFAULT))) {
                    this.getView().setEnable(Boolean.valueOf(false), idx, new String[] { KEY_ENTITY_DISPLAY_FIELD });
                }
            }
        }
    }

    /**
     * Appends rows straight into the model's entry collection and marks each as business-changed
     * before setting its values. The display text comes from the localized fieldname, and
     * isdefault is "1".
     */
    private void addDisplayRows(DynamicObject[] lblFields) {
        if (lblFields == null || lblFields.length == 0) {
            return;
        }
        DynamicObjectCollection displayRows = this.getEntityRows(KEY_ENTITY_DISPLAY);
        for (DynamicObject obj : lblFields) {
            DynamicObject defaultFieldRow = displayRows.addNew();
            defaultFieldRow.getDataEntityState().setBizChanged(true);
            defaultFieldRow.getDataEntityState().setBizChangeFlags(new long[] { 1L });
            defaultFieldRow.set(KEY_ENTITY_DISPLAY_FIELD, obj);
            defaultFieldRow.set(KEY_ENTITY_DISPLAY_COLUMNSHOW, obj.getLocaleString("fieldname"));
            defaultFieldRow.set(KEY_ENTITY_IS_DEFAULT, "1");
        }
    }

    /**
     * Returns the model's own entry collection, so editing a returned row edits the model, as
     * propertyChanged and addDisplayRows rely on.
     */
    private DynamicObjectCollection getEntityRows(String entityKey) {
        IFormView billView = this.getView();
        IDataModel billModel = billView.getModel();
        DynamicObjectCollection entryRows = billModel.getEntryEntity(entityKey);
        return entryRows;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();

        if (HRStringUtils.equals(fieldKey, KEY_ENTITY_DISPLAY_FIELD)) {
            DynamicObject labelField = (DynamicObject) beforeF7SelectEvent.getOriginalValue();
            // A display cell whose current field has primary key 1 or 2 cannot be re-picked.
            if (labelField != null && (((Long) labelField.getPkValue()).longValue() == 1 || ((Long) labelField.getPkValue()).longValue() == 2)) {
                beforeF7SelectEvent.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("默认展示列不可编辑。","LblObjConfigEditPlugin_3","hrmp-hrcs-formplugin"));
            }
        }

        if (HRStringUtils.equals(fieldKey, KEY_ENTITY_CONDITION_FIELD)) {
            Object objectId =  this.getView().getFormShowParameter().getCustomParam("labelObjectId");
            if (objectId != null) {
                Long labelObjectId = (Long) objectId;
                // The condition field is locked as soon as any strategy exists for this label
                // object.
                DynamicObject[] labelPolicies = LblStrategyServiceHelper.getLabelPolicies(labelObjectId);
                if (labelPolicies != null && labelPolicies.length > 0) {
                    beforeF7SelectEvent.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString(" 打标范围圈定维度已被引用，禁止修改。","LblObjConfigEditPlugin_4","hrmp-hrcs-formplugin"));
                }
            }
        }

        // This block runs even when a check above has already cancelled the event; it only sets
        // the picker filters.
        if (HRStringUtils.equals(fieldKey, KEY_ENTITY_CONDITION_FIELD) || HRStringUtils.equals(fieldKey, KEY_ENTITY_DISPLAY_FIELD)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilters = this.getLabelFieldFilters(fieldKey);
            if (HRStringUtils.equals(fieldKey, KEY_ENTITY_DISPLAY_FIELD)) {
                DynamicObject labelField = (DynamicObject) beforeF7SelectEvent.getOriginalValue();
                // Excludes fields used in other display rows but keeps the cell's current field
                // selectable.
                qFilters.add(
                        new QFilter("id", "not in", this.getSelectedLabelFields((labelField != null ? (Long) labelField.getPkValue() : null))));
            }
            if (HRStringUtils.equals(fieldKey, KEY_ENTITY_CONDITION_FIELD)) {
                Long lblObjId = (Long) this.getView().getFormShowParameter().getCustomParam("labelObjectId");
                // Condition candidates are further limited to the ids returned for this label
                // object; the cast expects the labelObjectId param to be a Long.
                qFilters.add(new QFilter("id", "in", HRLabelObjectConfigServiceHelper.getConditionFieldIds(lblObjId)));
            }
            showParameter.getListFilterParameter().setQFilters(qFilters);
        }
    }

    /**
     * With a label object set, filters on labelobjectid.id. For display fields it also filters on
     * entitynumber equal to the join entity's entitynumber, or the literal text "entitynumber"
     * when no join entity is found. Without a label object it falls back to labelobjectid.id = -1.
     */
    private List<QFilter> getLabelFieldFilters(String fieldKey) {
        DynamicObject labelObject = (DynamicObject) this.getModel().getValue(KEY_LABEL_OBJECT);
        List<QFilter> filterList = new ArrayList<QFilter>();
        if (labelObject != null) {
            DynamicObject mainObj = HRLabelObjectConfigServiceHelper.getJoinEntity((Long)labelObject.getPkValue());
            filterList.add(new QFilter("labelobjectid.id", "=", labelObject.getPkValue()));
            if (KEY_ENTITY_DISPLAY_FIELD.equals(fieldKey)) {
                filterList.add(new QFilter("entitynumber", "=", mainObj!=null?mainObj.getString("entitynumber"):"entitynumber"));
            }
        } else {
            filterList.add(new QFilter("labelobjectid.id", "=", -1));
        }
        return filterList;
    }
}
