// Host platform stand-in: reads an .xlsx file with POI and hands its rows to a sheet handler as text.
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelReader {
    public void read(InputStream in, SheetHandler handler) throws IOException {
        DataFormatter formatter = new DataFormatter();
        try (XSSFWorkbook wb = new XSSFWorkbook(in)) {
            for (int i = 0; i < wb.getNumberOfSheets(); i++) {
                Sheet sheet = wb.getSheetAt(i);
                handler.beginSheet(i, sheet.getSheetName());
                for (Row row : sheet) {
                    Map<Integer, String> cells = new LinkedHashMap<>();
                    for (Cell cell : row) {
                        cells.put(cell.getColumnIndex(), formatter.formatCellValue(cell).trim());
                    }
                    handler.handleRow(row.getRowNum(), cells);
                }
                handler.endSheet();
            }
        }
        handler.endDocument();
    }
}
