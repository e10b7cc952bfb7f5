/*
 * Rebuilds the uploaded role-permission workbook as an error report. Every row of each sheet is
 * copied, and an error column is appended after the furthest header cell that headerTb records for
 * that sheet key. Messages come from PermRoleInitValidateBO: the function sheet uses its per-row
 * column messages and the other sheets use their row-to-message maps. A header row gets only the
 * error heading, and only on the last header row. endDocument writes all sheets and stores the
 * address under allErrUrl.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.Table;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.SheetHandler;
import kd.hr.hrcs.common.model.perminit.ExcelCellInfo;
import kd.hr.hrcs.common.model.perminit.PermRoleInitValidateBO;
import kd.hr.hrcs.formplugin.web.perm.init.excel.TemplateExcelWriter;

/**
 * 角色权限导入的错误报告：复制上传文件，表头行（headerTb）之后的每行末尾加上校验结果中的错误信息
 */
public class PermImportRoleFailedSheetHandler extends SheetHandler {
    private final ImportContext ctx;
    private final Map<String, ImportLogger> importLoggerMap;
    private final Map<String, String> urlMap;
    private final String impFileName;
    private final Table<String, Integer, List<ExcelCellInfo>> headerTb;
    private final PermRoleInitValidateBO validateBo;
    private final Map<String, Integer> countMap;
    private final Map<String, List<String[]>> sheets = new LinkedHashMap<>(5);
    private List<String[]> rows;
    private String sheetKey;
    private int errorCol;

    public PermImportRoleFailedSheetHandler(ImportContext ctx, Map<String, ImportLogger> importLoggerMap, Map<String, String> urlMap,
                                            String impFileName, Table<String, Integer, List<ExcelCellInfo>> headerTb,
                                            PermRoleInitValidateBO validateBo, Map<String, Integer> countMap) {
        this.ctx = ctx;
        this.importLoggerMap = importLoggerMap;
        this.urlMap = urlMap;
        this.impFileName = impFileName;
        this.headerTb = headerTb;
        this.validateBo = validateBo;
        this.countMap = countMap;
    }

    @Override
    public void beginSheet(int sheetIndex, String sheetName) {
        rows = new ArrayList<>(16);
        sheets.put(sheetName, rows);
        sheetKey = PermRoleImportSheetHandler.SHEET_KEYS.get(sheetName);
        // The error column is the highest header-cell column + 1 across all header rows of the
        // sheet. Header cells in columns 0–9 give errorCol 10; with no header cells it stays 0.
        errorCol = 0;
        for (List<ExcelCellInfo> headCells : headerTb.row(sheetKey).values()) {
            for (ExcelCellInfo cell : headCells) {
                errorCol = Math.max(errorCol, cell.getCol() + 1);
            }
        }
    }

    @Override
    public void handleRow(int rowIndex, Map<Integer, String> cells) {
        // The array covers both errorCol and the row's own highest column, so the message at
        // errorCol never lands outside it. For an empty row the max falls back to -1, leaving
        // errorCol + 1 slots.
        String[] row = new String[Math.max(errorCol, cells.keySet().stream().max(Integer::compare).orElse(-1) + 1) + 1];
        cells.forEach((col, text) -> row[col] = text);
        boolean headRow = headerTb.contains(sheetKey, rowIndex);
        // Function-sheet messages for the row are checked first, even on header rows, because
        // column errors on the header row refer to the role of that column. They are joined with
        // ';'.
        Map<Integer, String> funcErrors = PermRoleImportSheetHandler.FUNC.equals(sheetKey)
                ? validateBo.getFunctionItemErrMsgMap().get(rowIndex) : null;
        if (funcErrors != null) {
            row[errorCol] = String.join(";", funcErrors.values());
        } else if (headRow) {
            // Only the bottom header row, the highest row index in headerTb for this sheet, gets
            // the error heading; earlier header rows leave the cell null.
            row[errorCol] = headerTb.row(sheetKey).keySet().stream().max(Integer::compare).get() == rowIndex
                    ? TemplateExcelWriter.ERROR_HEAD : null;
        } else {
            row[errorCol] = errMsgMap().get(rowIndex);
        }
        rows.add(row);
    }

    private Map<Integer, String> errMsgMap() {
        // Any sheet key other than these four, including the function sheet, gets an empty map, so
        // its rows show no message here.
        switch (sheetKey) {
            case "importRoleList":
                return validateBo.getRoleErrMsgMap();
            case "importRoleDim":
                return validateBo.getDimErrMsgBO().getErrMsgMap();
            case "importRoleDataRange":
                return validateBo.getDataRangeInitValidateBO().getErrMsgMap();
            case "importRoleFp":
                return validateBo.getFieldPermInitValidateBO().getErrMsgMap();
            default:
                return new LinkedHashMap<>(0);
        }
    }

    @Override
    public void endDocument() {
        TemplateExcelWriter writer = new TemplateExcelWriter();
        sheets.forEach(writer::addSheet);
        // Drops a trailing .xls or .xlsx; without a file name the base is 'roleinit'.
        String baseName = impFileName == null ? "roleinit" : impFileName.replaceFirst("\\.xlsx?$", "");
        try {
            urlMap.put("allErrUrl", writer.writeFile(baseName + "_"
                    + ResManager.loadKDString("错误报告", "PermImportRoleFailedSheetHandler_0", "hrmp-hrcs-formplugin")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
