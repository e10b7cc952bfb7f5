// Host platform stand-in: the metadata of a flex panel; its items are the metadata maps of its controls.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FlexPanelAp {
    private String key;
    private final List<Map<String, Object>> items = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<Map<String, Object>> getItems() {
        return items;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", key);
        control.put("type", "flexpanel");
        control.put("items", items);
        return control;
    }
}
