/*
 * A modal dialog lists the factor categories of one label object, lets the user pick one, and on
 * save writes that category's id onto every factor passed in. beforeBindData fills the entry grid
 * from hrcs_lblfieldtype, filtered by the "label_object_id" custom parameter, and hides save when
 * there is nothing to choose. afterDoOperation handles "save": it takes the first selected grid
 * row and updates the hrcs_lblobjectfield records whose ids arrive in "field_id_list". The tree
 * list's popAssignForm opens this dialog and supplies both parameters. Closing the dialog fires
 * that opener's ASSIGN_FIELD_TYPE_CALLBACK.
 */
package kd.hr.hrcs.formplugin.web.label;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * <说明>选择打标因子分类
 **/
public class HRLblFieldTypeAssignationPlugin extends HRDynamicFormBasePlugin {

    private static final Log LOGGER = LogFactory.getLog(HRLblFieldTypeAssignationPlugin.class);

    /**
     * Key of the toolbar save button. Its click listener is registered here, and it is hidden when
     * no category exists.
     */
    private static final String BAR_SAVE = "bar_save";

    /**
     * Resource project name passed to ResManager when loading localized messages.
     */
    private static final String HR_HRCS_FORMPLUGIN = "hrmp-hrcs-formplugin";

    @Override
    public void registerListener(EventObject e) {
        Button saveButton = this.getView().getControl(BAR_SAVE);
        saveButton.addClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The opener passes the id as a String, so it is cast here and parsed below. A missing
        // parameter makes Long.valueOf throw NumberFormatException.
        String labelObjectId = (String) this.getView().getFormShowParameter().getCustomParam("label_object_id");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_lblfieldtype");
        final QFilter[] filters = {
                new QFilter("labelobjectid", "=", Long.valueOf(labelObjectId))
        };
        // Rows come back ordered by id descending, and the grid keeps that order.
        DynamicObjectCollection fieldTypeCollection = serviceHelper.queryOriginalCollection("id,number,name", filters, "id desc");
        int size = fieldTypeCollection.size();
        // idx follows the loop, so each setValue targets the row appended in the same pass. This
        // only lines up when the entry starts empty.
        int idx = 0;
        LOGGER.info("begin to start fill the fieldType tabel, the labelobjectidis {}", labelObjectId);
        for (DynamicObject fieldType : fieldTypeCollection) {
            this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("fieldtypeid", fieldType.get("id"), idx);
            this.getModel().setValue("number", fieldType.getString("number"), idx);
            this.getModel().setValue("name", fieldType.getString("name"), idx);
            idx++;
        }

        // With no categories there is no row to select, so saving is removed rather than left to
        // fail on an empty selection.
        if (size == 0) {
            this.getView().setVisible(false, BAR_SAVE);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String operKey = evt.getOperateKey();
        if ("save".equals(operKey)) {
            // Holds the primary keys of the factors ticked in the tree list, collected by
            // popAssignForm.
            List<Long> fieldIdList = (List<Long>) this.getView().getFormShowParameter().getCustomParam("field_id_list");
            EntryGrid grid = this.getView().getControl("entryentity");
            int[] selectedRows = grid.getSelectRows();
            // With an empty selection the method warns and returns before close, so the dialog
            // stays open for another try.
            if (selectedRows.length == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("未选中所属归类", "HRLblFieldTypeAssignationPlugin_0", HR_HRCS_FORMPLUGIN,
                                new Object[0]));
                return;
            }
            // Only the first selected row counts. If several are selected, the rest are ignored.
            DynamicObject row = this.getModel().getEntryRowEntity("entryentity", selectedRows[0]);
            Long typeId = row.getLong("fieldtypeid");

            LOGGER.info(String.format("assigned type id [%s]", typeId));
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_lblobjectfield");
            final QFilter[] filters = {
                    new QFilter("id", "in", fieldIdList)
            };
            // Only the columns written back are loaded: the type id, plus the modifier pair the
            // loop touches through HRBaseUtils.setModifyField.
            DynamicObject[] fields = serviceHelper.query("fieldtypeid,modifier,modifytime", filters);
            for (DynamicObject fieldObj : fields) {
                fieldObj.set("fieldtypeid", typeId);
                HRBaseUtils.setModifyField(fieldObj);
            }
            serviceHelper.update(fields);
            LogServiceHelper.addLog(this.getView(), "assignType save",
                    String.format("assign to field type,==> filedTypeId [%s] success", typeId));
        }
        // Reached for every operation key except a save with no selection, so any other operation
        // also closes the dialog.
        this.getView().close();
    }

}
