// Host platform stand-in: a column of a filter panel's saved schemes.
package kd.bos.filter;

public class SchemeFilterColumn extends FilterColumn {
    public SchemeFilterColumn(String fieldName) {
        super(fieldName);
    }
}
