// HR base library replacement: the data types of formula function parameters.
package kd.hr.hbp.business.service.formula.enums;

public enum DataTypeEnum {
    NUM("数值"), INT("整数"), TEXT("文本"), BOOLEAN("布尔"), DATE("日期"),
    ARRAY_NUM("数值数组"), ARRAY_STRING("文本数组"), ARRAY_INT("整数数组"), ARRAY_OBJECT("对象数组"),
    ARRAY_BOOLEAN("布尔数组"), ARRAY_DATE("日期数组");

    private final String alias;

    DataTypeEnum(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}
