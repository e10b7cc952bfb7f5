// Host platform stand-in: one row of a filter condition: field, compare type and value.
package kd.bos.entity.filter;

public class SimpleFilterRow {
    private String fieldName;
    private String compareType;
    private String value;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
