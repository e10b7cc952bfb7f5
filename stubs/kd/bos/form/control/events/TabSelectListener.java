// Host platform stand-in: who is told when a tab is selected.
package kd.bos.form.control.events;

public interface TabSelectListener {
    default void tabSelected(TabSelectEvent evt) {
    }
}
