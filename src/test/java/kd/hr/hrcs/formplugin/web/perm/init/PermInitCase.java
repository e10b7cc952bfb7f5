/*
 * Helpers that the permission-initialisation tests share for running scripts and reading the Excel
 * workbooks those scripts write. run loads a JSON script by name from example/perminit and hands
 * it to RunnerCase, whose logged lines url searches for the path of a written file. rows then
 * opens that file and flattens one sheet into pipe-joined strings that tests compare as text. fill
 * goes the other way: it copies a workbook with extra rows written in, so a script can import it.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.hr.hrcs.formplugin.web.RunnerCase;

/** Runs an example script of example/perminit and reads the workbooks it writes. */
public final class PermInitCase {
    /**
     * Only static helpers, so no instances.
     */
    private PermInitCase() {
    }

    public static RunnerCase run(String example) throws IOException {
        // The path is relative to the working directory, and the bytes are decoded as UTF-8 so
        // non-ASCII text in scripts stays intact.
        return new RunnerCase(new String(Files.readAllBytes(Paths.get("example/perminit", example + ".json")), StandardCharsets.UTF_8));
    }

    /** The rows of a sheet, each row's cells joined by "|". */
    public static List<String> rows(String file, String sheetName) throws IOException {
        List<String> rows = new ArrayList<>();
        try (XSSFWorkbook wb = new XSSFWorkbook(new File(file))) {
            // The sheet must exist, because getSheet returns null for an unknown name and the loop
            // below would then fail.
            Sheet sheet = wb.getSheet(sheetName);
            // Row and cell iterators visit only rows and cells that exist, so an absent cell in
            // the middle shifts the later values left in the joined string.
            for (Row row : sheet) {
                List<String> cells = new ArrayList<>();
                for (Cell cell : row) {
                    // DataFormatter returns the text as Excel shows it, so numbers and dates
                    // compare as displayed rather than as raw values.
                    cells.add(new DataFormatter().formatCellValue(cell));
                }
                rows.add(String.join("|", cells));
            }
        } catch (org.apache.poi.openxml4j.exceptions.InvalidFormatException e) {
            // Wrapped so callers only have to handle IOException.
            throw new IOException(e);
        }
        return rows;
    }

    /** Copies a workbook to target, writing rows ("a|b|c") into sheets from a given row on: sheet, first row, rows... */
    public static String fill(String from, String to, Object... sheetRows) throws IOException {
        try (XSSFWorkbook wb = new XSSFWorkbook(Files.newInputStream(Paths.get(from)))) {
            // sheetRows is read in triples of sheet name, zero-based first row and String[] of
            // lines, so its length must be a multiple of three.
            for (int i = 0; i < sheetRows.length; i += 3) {
                Sheet sheet = wb.getSheet((String) sheetRows[i]);
                int rowIndex = (Integer) sheetRows[i + 1];
                for (String line : (String[]) sheetRows[i + 2]) {
                    // An existing row is reused, so cells beyond the written columns keep their
                    // values.
                    Row row = sheet.getRow(rowIndex) == null ? sheet.createRow(rowIndex) : sheet.getRow(rowIndex);
                    // The limit -1 keeps trailing empty fields, so "a||" gives three cells: "a",
                    // "", "".
                    String[] cells = line.split("\\|", -1);
                    for (int c = 0; c < cells.length; c++) {
                        row.createCell(c).setCellValue(cells[c]);
                    }
                    rowIndex++;
                }
            }
            // to must have a parent directory, because getParent returns null for a bare file
            // name.
            Files.createDirectories(Paths.get(to).getParent());
            try (java.io.OutputStream out = Files.newOutputStream(Paths.get(to))) {
                wb.write(out);
            }
        }
        return to;
    }

    /** The path a line "custom data: {"exportUrl":...}" or similar names under a key. */
    public static String url(List<String> lines, String key) {
        for (String line : lines) {
            int at = line.indexOf("\"" + key + "\":\"");
            if (at >= 0) {
                // The offset skips the key and four characters: the two quotes around it, the
                // colon and the value's opening quote. For key "errUrl" (6 characters) found at
                // index 10, the value starts at index 20.
                int from = at + key.length() + 4;
                // The value ends at the next quote, with no unescaping.
                return line.substring(from, line.indexOf('"', from));
            }
        }
        // null when no line holds the key.
        return null;
    }
}
