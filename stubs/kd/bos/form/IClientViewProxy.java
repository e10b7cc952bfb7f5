// Host platform stand-in: the client of a view, to which actions (such as activating a page) are sent.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String name, Object param);
}
