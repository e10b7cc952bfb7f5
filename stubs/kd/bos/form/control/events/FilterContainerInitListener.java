// Host platform stand-in: listens to the set-up of a filter panel.
package kd.bos.form.control.events;

public interface FilterContainerInitListener {
    void filterContainerInit(FilterContainerInitEvent event);
}
