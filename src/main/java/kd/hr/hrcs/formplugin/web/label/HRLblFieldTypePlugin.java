/*
 * A form plugin for a single factor category: on a new record it presets labelobjectid from the
 * "treeRootId" parameter, then clears the dirty flag so this preset alone does not count as an
 * unsaved change.
 */
package kd.hr.hrcs.formplugin.web.label;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * <说明>因子分类表单插件
 **/
public class HRLblFieldTypePlugin extends AbstractFormPlugin {

	@Override
    public void afterBindData(EventObject e) {
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
		if (OperationStatus.ADDNEW.equals(operationStatus)) {
            super.afterBindData(e);
            String objectId = (String) this.getView().getFormShowParameter().getCustomParam("treeRootId");
            this.getModel().setValue("labelobjectid", Long.parseLong(objectId));
            this.getModel().setDataChanged(false);
		}
	}

}
