// Host platform stand-in: what the client knows of a tree control, here its checked nodes.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TreeState {
    private final List<Map<String, Object>> checkedNodes = new ArrayList<>();

    public List<Map<String, Object>> getCheckedNodes() {
        return checkedNodes;
    }
}
