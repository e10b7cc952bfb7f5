/*
 * Rebuilds the uploaded user-permission workbook as an error file while the sheet reader streams
 * it. beginSheet starts a new sheet and picks its logger by sheet key. handleRow copies each row
 * and appends that row's logged messages as a last column. endDocument writes all collected sheets
 * and stores the file's address in urlMap. The header row is always kept; when isAll is false,
 * data rows without messages are left out.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.SheetHandler;
import kd.hr.hrcs.formplugin.web.perm.init.excel.TemplateExcelWriter;

/**
 * 用户权限导入的错误文件：复制上传文件，每行末尾加错误信息列；isAll为false时只保留出错的行
 */
public class PermImportFailedSheetHandler extends SheetHandler {
    private final ImportContext ctx;
    private final ImportLogger fileLogger;
    private final Map<String, ImportLogger> importLoggerMap;
    private final boolean isAll;
    private final Map<String, String> urlMap;
    private final String impFileName;
    private final Map<String, List<String[]>> sheets = new LinkedHashMap<>(4);
    private List<String[]> rows;
    private ImportLogger sheetLogger;
    private int headWidth;

    public PermImportFailedSheetHandler(ImportContext ctx, ImportLogger fileLogger, Map<String, ImportLogger> importLoggerMap,
                                        boolean isAll, Map<String, String> urlMap, String impFileName) {
        this.ctx = ctx;
        this.fileLogger = fileLogger;
        this.importLoggerMap = importLoggerMap;
        this.isAll = isAll;
        this.urlMap = urlMap;
        this.impFileName = impFileName;
    }

    @Override
    public void beginSheet(int sheetIndex, String sheetName) {
        rows = new ArrayList<>(16);
        headWidth = 0;
        sheets.put(sheetName, rows);
        sheetLogger = importLoggerMap.get(PermImportSheetHandler.SHEET_KEYS.get(sheetName));
    }

    @Override
    public void handleRow(int rowIndex, Map<Integer, String> cells) {
        // Messages come from the sheet logger's cache, keyed by row index; a sheet without a
        // logger has no messages.
        List<String> messages = sheetLogger == null ? null : sheetLogger.getLogCache().get(rowIndex);
        if (rowIndex > 0 && !isAll && (messages == null || messages.isEmpty())) {
            return;
        }
        // The width is the larger of the header width and the row's highest column + 1, so the
        // error column sits past both. Example: a header with columns 0–4 gives width 5, and a row
        // with a cell in column 6 gives width 7, putting its error at index 7.
        int width = Math.max(headWidth, cells.isEmpty() ? 0 : cells.keySet().stream().max(Integer::compare).get() + 1);
        if (rowIndex == 0) {
            headWidth = width;
        }
        String[] row = new String[width + 1];
        cells.forEach((col, text) -> row[col] = text);
        // The header row gets the error heading. Other rows get their messages joined with ';', or
        // an empty string when there are none.
        row[width] = rowIndex == 0 ? TemplateExcelWriter.ERROR_HEAD : messages == null ? "" : String.join(";", messages);
        rows.add(row);
    }

    @Override
    public void endDocument() {
        TemplateExcelWriter writer = new TemplateExcelWriter();
        sheets.forEach(writer::addSheet);
        // Strips a trailing .xls or .xlsx from the name. The all-data or error-data label is
        // added, and the address is stored under allErrUrl or errUrl to match isAll.
        String baseName = impFileName == null ? "perminit" : impFileName.replaceFirst("\\.xlsx?$", "");
        String suffix = isAll ? ResManager.loadKDString("全部数据", "PermImportFailedSheetHandler_0", "hrmp-hrcs-formplugin")
                : ResManager.loadKDString("错误数据", "PermImportFailedSheetHandler_1", "hrmp-hrcs-formplugin");
        try {
            urlMap.put(isAll ? "allErrUrl" : "errUrl", writer.writeFile(baseName + "_" + suffix));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
