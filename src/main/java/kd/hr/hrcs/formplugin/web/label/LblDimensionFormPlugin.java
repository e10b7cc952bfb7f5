/*
 * When a dimension is created, it requires a label object id custom parameter and writes it into
 * labelobjectid; in other statuses the form is left unchanged.
 */
package kd.hr.hrcs.formplugin.web.label;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

public class LblDimensionFormPlugin extends AbstractFormPlugin {
    private static final String CURRENT_MODULE_NAME = "hrmp-hrcs-formplugin";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus operationStatus = formShowParameter.getStatus();

        if (OperationStatus.ADDNEW.equals(operationStatus)) {
            String objectId = (String) formShowParameter.getCustomParam("label_object_id");
            // A missing or empty id throws KDBizException, so a dimension cannot be added outside
            // a label object.
            if (StringUtils.isEmpty(objectId)) {
                throw new KDBizException(ResManager.loadKDString("新增维度，需要建立在打标对象下", "LblDimensionFormPlugin_0", CURRENT_MODULE_NAME));
            }
            // The parameter arrives as a string; a non-numeric value makes Long.parseLong throw
            // NumberFormatException.
            this.getModel().setValue("labelobjectid", Long.parseLong(objectId));
            // The prefilled object id is then not treated as an unsaved change.
            this.getModel().setDataChanged(false);
        }
    }
}
