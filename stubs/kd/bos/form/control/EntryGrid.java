// Host platform stand-in: the grid of an entry; prints column changes and keeps the selected rows (in its grid state).
package kd.bos.form.control;

import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {

    public void setColumnProperty(String column, String property, Object value) {
        say("column " + column + " " + property + " " + value);
    }

    public EntryData getEntryData() {
        return new EntryData(getModel().getEntryEntity(key).toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
    }

    public int[] getSelectRows() {
        return getEntryState().getSelectedRows();
    }

    public void selectRows(int[] rows, int focusRow) {
        getEntryState().setSelectedRows(rows == null ? new int[0] : rows.clone());
        if (focusRow >= 0) {
            getModel().setEntryCurrentRowIndex(key, focusRow);
        }
    }

    public void selectRows(int row) {
        selectRows(row < 0 ? new int[0] : new int[] {row}, row);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        addListener("hyperlink", listener);
    }

    /** The user clicks a hyperlink cell of the grid. */
    public void hyperLinkClick(String fieldName, int row) {
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, row);
        for (Object listener : getListeners("hyperlink")) {
            ((HyperLinkClickListener) listener).hyperLinkClick(event);
        }
    }
}
