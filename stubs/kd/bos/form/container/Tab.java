// Host platform stand-in: a tab container; pages added at run time and the tab made active are printed; it keeps its tab selection listeners.
package kd.bos.form.container;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.TabSelectListener;
import kd.bos.host.Console;

public class Tab extends Container {
    public void addControls(List<Map<String, Object>> controls) {
        for (Map<String, Object> control : controls) {
            Console.say("tab " + key + " page: " + control.get("key") + " " + control.get("name"));
        }
    }

    public void addTabSelectListener(TabSelectListener listener) {
        addListener("tab", listener);
    }

    public void activeTab(String tabKey) {
        say("active tab " + tabKey);
    }
}
