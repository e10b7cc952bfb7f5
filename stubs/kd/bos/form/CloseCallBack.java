// Host platform stand-in: who is told when a shown form closes, and under which action id.
package kd.bos.form;

import java.io.Serializable;

public class CloseCallBack implements Serializable {
    private static final long serialVersionUID = 1L;
    private transient Object plugin;
    private String actionId;
    private String controlKey;

    public CloseCallBack() {
    }

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    /**
     * This stub ignores className, leaving getPlugin null; the platform keeps the name.
     */
    public CloseCallBack(String className, String actionId) {
        this.actionId = actionId;
    }

    public String getControlKey() {
        return controlKey;
    }

    public void setControlKey(String controlKey) {
        this.controlKey = controlKey;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
