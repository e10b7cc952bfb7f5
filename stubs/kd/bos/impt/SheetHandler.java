// Host platform stand-in: receives the rows of an Excel file sheet by sheet.
package kd.bos.impt;

import java.util.Map;

public abstract class SheetHandler {
    public void beginSheet(int sheetIndex, String sheetName) {
    }

    /** One row: its index (0 = the first row) and the text of its cells by column index. */
    public abstract void handleRow(int rowIndex, Map<Integer, String> cells);

    public void endSheet() {
    }

    public void endDocument() {
    }
}
