// Host platform stand-in: a search box; tells its listeners the text entered.
package kd.bos.form.control;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    public void addEnterListener(SearchEnterListener listener) {
        addListener("search", listener);
    }

    /** The user enters a text and presses enter. */
    public void enter(String text) {
        SearchEnterEvent event = new SearchEnterEvent(this, text);
        for (Object listener : getListeners("search")) {
            ((SearchEnterListener) listener).search(event);
        }
    }
}
