// HR base library replacement: the base of a page that embeds the formula sub-page (hbp_functionsubpage) in one of its containers.
package kd.hr.hbp.formplugin.web.function;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class ReportFunctionSubPagePlugin extends HRDynamicFormBasePlugin {

    /** Opens the formula sub-page in the container with the formula's variables (fieldNumber, fieldName, valueType) and formula. */
    protected void initFuncPageView(String containerKey, List<Map<String, Object>> fields, String executeServiceClassName, String expr) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("hbp_functionsubpage");
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(containerKey);
        param.setCustomParam("expression", expr);
        getView().showForm(param);
        IFormView functionView = getView().getView(param.getPageId());
        functionView.getPageCache().put("fields", SerializationUtils.toJsonString(fields));
        functionView.getModel().setValue("displayfunctiontext", expr);
        getPageCache().put("functionViewPageId", param.getPageId());
        getPageCache().put("functionExecuteServiceClassName", executeServiceClassName);
    }
}
