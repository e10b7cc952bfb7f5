// Host platform stand-in: the grid of an entry; prints column changes and keeps the selected rows.
package kd.bos.form.control;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public void setColumnProperty(String column, String property, Object value) {
        say("column " + column + " " + property + " " + value);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows == null ? new int[0] : rows.clone();
        if (focusRow >= 0) {
            getModel().setEntryCurrentRowIndex(key, focusRow);
        }
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }
}
