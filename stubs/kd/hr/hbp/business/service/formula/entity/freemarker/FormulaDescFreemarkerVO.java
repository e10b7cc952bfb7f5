// HR base library replacement: what the function description template shows of a formula function.
package kd.hr.hbp.business.service.formula.entity.freemarker;

import java.util.ArrayList;
import java.util.List;

import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.ParamItem;

public class FormulaDescFreemarkerVO {
    private final String name;
    private final String desc;
    private final List<String> params = new ArrayList<>();

    public FormulaDescFreemarkerVO(FunctionItem item) {
        this.name = item.getName() == null ? "" : item.getName();
        this.desc = item.getDesc() == null ? "" : item.getDesc();
        if (item.getParams() != null) {
            for (ParamItem param : item.getParams()) {
                params.add(param.getParamName() + "：" + (param.getParamDataType() == null ? "" : param.getParamDataType().getAlias()));
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public List<String> getParams() {
        return params;
    }
}
