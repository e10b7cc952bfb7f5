// Host platform stand-in: the languages of a multi-language field as rows {localeid, <field>}, as a change of that field reports them.
package kd.bos.dataentity.entity;

public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;

    /** The one language this stand-in holds, as a row {localeid, field: text}. */
    public static LocaleDynamicObjectCollection of(String field, String localeId, ILocaleString value) {
        LocaleDynamicObjectCollection rows = new LocaleDynamicObjectCollection();
        DynamicObject row = new DynamicObject();
        row.set("localeid", localeId);
        row.set(field, value == null ? null : value.getLocaleValue());
        rows.add(row);
        return rows;
    }
}
