// HR base library replacement: a parameter of a formula function.
package kd.hr.hbp.business.service.formula.entity.item;

import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

public class ParamItem {
    private String paramName;
    private DataTypeEnum paramDataType;

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public DataTypeEnum getParamDataType() {
        return paramDataType;
    }

    public void setParamDataType(DataTypeEnum paramDataType) {
        this.paramDataType = paramDataType;
    }
}
