// HR base library replacement: a formula function: its name, description and parameters.
package kd.hr.hbp.business.service.formula.entity.item;

import java.util.List;

public class FunctionItem {
    private String name;
    private String desc;
    private List<ParamItem> params;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public List<ParamItem> getParams() {
        return params;
    }

    public void setParams(List<ParamItem> params) {
        this.params = params;
    }
}
