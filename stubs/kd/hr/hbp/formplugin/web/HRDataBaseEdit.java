// HR base library replacement: the base of HR base-data edit plug-ins.
package kd.hr.hbp.formplugin.web;

public class HRDataBaseEdit extends HRDynamicFormBasePlugin {
    protected void setModelVal(String key, Object value) {
        getModel().setValue(key, value);
    }
}
