// Host platform stand-in: the export writer over a streaming workbook; writeFile stores the file on disk and answers its path as URL.
package kd.bos.mvc.export;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.host.Console;

public class ExcelWriter {
    static {
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
    }

    protected SXSSFWorkbook wb = new SXSSFWorkbook(-1);

    protected SXSSFRow getRow(SXSSFSheet sheet, int rowIndex) {
        SXSSFRow row = sheet.getRow(rowIndex);
        return row == null ? sheet.createRow(rowIndex) : row;
    }

    public String writeFile(String fileName) throws IOException {
        Path dir = Paths.get("target", "files");
        Files.createDirectories(dir);
        Path file = dir.resolve(fileName + ".xlsx").toAbsolutePath();
        try (OutputStream out = Files.newOutputStream(file)) {
            wb.write(out);
        }
        wb.dispose();
        Console.say("file: " + file.getFileName());
        return file.toString();
    }
}
