// HR base library replacement: the base of HR form plug-ins, with helpers to read the model and show, hide and require fields.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

public class HRDynamicFormBasePlugin extends AbstractFormPlugin {
    protected Object getModelVal(String key) {
        return getModel().getValue(key);
    }

    protected String getModelValStr(String key) {
        Object value = getModel().getValue(key);
        return value == null ? null : value.toString();
    }

    protected void setMustInput(FieldEdit edit) {
        edit.setMustInput(true);
    }

    protected void setNotMustInput(FieldEdit edit) {
        edit.setMustInput(false);
    }

    protected void setModelEmptyVal(String key) {
        getModel().setValue(key, "");
    }

    protected void setModelNullVal(String key) {
        getModel().setValue(key, null);
    }

    protected void show(String... keys) {
        getView().setVisible(Boolean.TRUE, keys);
    }

    protected void hide(String... keys) {
        getView().setVisible(Boolean.FALSE, keys);
    }
}
