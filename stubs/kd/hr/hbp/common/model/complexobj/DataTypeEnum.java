// HR base library replacement: the value types of formula variables.
package kd.hr.hbp.common.model.complexobj;

public enum DataTypeEnum {
    INTEGER, LONG, BIGDECIMAL, STRING, BOOLEAN, DATETIME, BASEDATA;

    public static DataTypeEnum of(String name) {
        for (DataTypeEnum type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown data type " + name);
    }
}
