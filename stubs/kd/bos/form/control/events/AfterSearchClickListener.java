// Host platform stand-in: listens to the search button of a filter panel.
package kd.bos.form.control.events;

public interface AfterSearchClickListener {
    void click(SearchClickEvent event);
}
