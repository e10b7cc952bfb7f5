// Host platform stand-in: the design metadata of a tab page; createControl gives the page as the client takes it.
package kd.bos.metadata.form.container;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class TabPageAp {
    private String key;
    private LocaleString name;

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new HashMap<>();
        control.put("type", "tabpage");
        control.put("key", key);
        control.put("name", name == null ? null : name.getLocaleValue());
        return control;
    }
}
