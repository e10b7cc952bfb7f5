// Host platform stand-in: a common (always shown) column of a filter panel.
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {
    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }
}
