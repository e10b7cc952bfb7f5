/*
 * Immutable record of one spreadsheet cell: its row and column numbers and its text value, all
 * fixed by the constructor.
 */
package kd.hr.hrcs.common.model.perminit;

/**
 * Excel单元格：行、列、值
 */
public class ExcelCellInfo {
    private final int row;
    private final int col;
    private final String value;

    public ExcelCellInfo(int row, int col, String value) {
        this.row = row;
        this.col = col;
        this.value = value;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public String getValue() {
        return value;
    }
}
