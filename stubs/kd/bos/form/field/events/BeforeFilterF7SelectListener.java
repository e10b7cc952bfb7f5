// Host platform stand-in: who is asked before a filter grid's lookup opens.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {
    void beforeF7Select(BeforeFilterF7SelectEvent evt);
}
