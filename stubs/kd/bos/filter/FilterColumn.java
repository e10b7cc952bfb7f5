// Host platform stand-in: a column of a filter panel.
package kd.bos.filter;

public class FilterColumn {
    private final String fieldName;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
