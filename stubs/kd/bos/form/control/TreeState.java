// Host platform stand-in: what the client knows of a tree control, here its checked and focused nodes.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TreeState {
    private final List<Map<String, Object>> checkedNodes = new ArrayList<>();
    private final List<String> checkedNodeIds = new ArrayList<>();
    private Map<String, Object> focusNode;

    public List<Map<String, Object>> getCheckedNodes() {
        return checkedNodes;
    }

    public List<String> getCheckedNodeIds() {
        return checkedNodeIds;
    }

    /** The focused node as {id, text, parentid}, or null. */
    public Map<String, Object> getFocusNode() {
        return focusNode;
    }

    public String getFocusNodeId() {
        return focusNode == null ? null : (String) focusNode.get("id");
    }

    public void setFocusNode(Map<String, Object> focusNode) {
        this.focusNode = focusNode;
    }
}
