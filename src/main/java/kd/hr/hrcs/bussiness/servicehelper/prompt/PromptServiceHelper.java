/*
 * Shows the form's "selectfield" control only once a business object is given, and hides it
 * whenever the passed object is null.
 */
package kd.hr.hrcs.bussiness.servicehelper.prompt;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * 提示服务
 */
public class PromptServiceHelper {

    private PromptServiceHelper() {
    }

    /**
     * 选择了业务对象才能插入它的字段
     */
    public static void setFieldVisible(IFormView view, DynamicObject businessObject) {
        view.setVisible(businessObject != null, "selectfield");
    }
}
