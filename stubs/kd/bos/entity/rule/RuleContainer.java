// Host platform stand-in: the form rules of a view; the stand-in forms have none.
package kd.bos.entity.rule;

public class RuleContainer<T> {
    public void raise(RaiseEventSource source, T context) {
    }
}
