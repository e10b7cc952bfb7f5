// Host platform stand-in: listens for a value chosen in a lookup.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
