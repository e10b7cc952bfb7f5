// Host platform stand-in: the client of a view, to which actions (such as activating a page or closing the window), field properties and control methods are sent.
package kd.bos.form;

public interface IClientViewProxy {
    String CLOSE_WINDOW = "closeWindow";

    void addAction(String name, Object param);

    void setFieldProperty(String key, String property, Object value);

    void setEntryProperty(String key, String property, Object value);

    void invokeControlMethod(String key, String method, Object... args);
}
