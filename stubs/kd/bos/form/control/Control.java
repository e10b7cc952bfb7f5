// Host platform stand-in: a control of a form, made from the form metadata's "controls"; keeps its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.host.Console;

public class Control {
    protected String key;
    protected IFormView view;
    private final Map<String, List<Object>> listeners = new HashMap<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public void addListener(String kind, Object listener) {
        List<Object> list = listeners.computeIfAbsent(kind, k -> new ArrayList<>());
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public List<Object> getListeners(String kind) {
        return listeners.getOrDefault(kind, new ArrayList<>());
    }

    /** Sends the control's data to the client; most controls have none of their own. */
    public void bindData(kd.bos.form.BindingContext context) {
    }

    public void addClickListener(ClickListener listener) {
        addListener("click", listener);
    }

    public void setVisible(String key, boolean visible) {
        Console.say("visible " + visible + ": " + this.key);
    }

    protected void say(String what) {
        Console.say(what + ": " + key);
    }
}
