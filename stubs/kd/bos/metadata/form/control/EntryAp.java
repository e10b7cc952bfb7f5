// Host platform stand-in: the metadata of an entry grid; gives its column metadata and its runtime column controls.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.field.FieldEdit;

public class EntryAp {
    private String key;
    private boolean showSeq;
    private final List<EntryFieldAp> items = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    public List<EntryFieldAp> getItems() {
        return items;
    }

    /** The grid as the client gets it: id, showSeq and its columns (id, key, caption). */
    public Map<String, Object> createControl() {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (EntryFieldAp item : items) {
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("id", item.getId());
            column.put("key", item.getKey());
            column.put("caption", item.getName() == null ? null : item.getName().getLocaleValue());
            columns.add(column);
        }
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", key);
        control.put("showSeq", showSeq);
        control.put("columns", columns);
        return control;
    }

    /** The grid's runtime control with one field control per column. */
    public Container buildRuntimeControl() {
        Container container = new Container();
        container.setKey(key);
        for (EntryFieldAp item : items) {
            FieldEdit edit = new FieldEdit();
            edit.setKey(item.getKey());
            container.getItems().add(edit);
        }
        return container;
    }
}
