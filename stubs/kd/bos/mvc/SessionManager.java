// Host platform stand-in: the user's session, an in-memory map that lasts for one run.
package kd.bos.mvc;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.host.FormView;
import java.util.HashMap;
import java.util.Map;

import kd.bos.host.Store;

public class SessionManager {
    private static SessionManager current;
    private final Store store = Store.get();
    private final Map<String, String> values = new HashMap<>();

    public static SessionManager getCurrent() {
        if (current == null || current.store != Store.get()) {
            current = new SessionManager();
        }
        return current;
    }

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }

    /** The open page with this id, or null. */
    public IFormView getView(String pageId) {
        return pageId == null ? null : FormView.page(pageId);
    }

    public FormShowParameter getFormShowParameter(String pageId) {
        IFormView view = getView(pageId);
        return view == null ? null : view.getFormShowParameter();
    }
}
