// Host platform stand-in: may change the rows of a lookup's drop-down list.
package kd.bos.form.field.events;

public interface BasedataFuzzySearchListener {
    void handleData(BasedataFuzzySearchEvent evt);
}
