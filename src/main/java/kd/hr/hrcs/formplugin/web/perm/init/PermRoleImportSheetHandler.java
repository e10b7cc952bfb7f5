/*
 * Reads a role-permission initialization workbook through the same beginSheet, handleRow,
 * endDocument sequence, and fills several caller-owned collections as it goes: headerTb gets every
 * cell of each header row, roleSet gets the role codes of the role sheet, and funcRoleMap and
 * roleFunList get the role-code columns of the function sheet. The function sheet differs from the
 * others, because its header sits in row FUNC_HEAD_ROW after note rows and its width grows with
 * the role columns found there. Data rows are held back until endDocument confirms all five
 * sheets; they are then set as the logger total and queued.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Table;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.SheetHandler;
import kd.hr.hrcs.common.model.perminit.ExcelCellInfo;
import kd.hr.hrcs.formplugin.web.perm.init.excel.RoleTemplateExcelWriter;

/**
 * 角色权限初始化模板的解析：校验页签和表头，收集角色编码、功能权限页签的表头和角色列，
 * 整个文件通过后把数据行（sheet、cells，维度页签另有dimId）放入导入队列
 */
public class PermRoleImportSheetHandler extends SheetHandler {
    static final Map<String, String> SHEET_KEYS = new LinkedHashMap<>(5);
    static final Map<String, String[]> SHEET_HEADS = new LinkedHashMap<>(5);
    /**
     * Log key of the function permission sheet, whose layout differs from the other sheets.
     */
    static final String FUNC = "importRoleFunc";

    static {
        SHEET_KEYS.put("角色基本信息", "importRoleList");
        SHEET_KEYS.put("角色功能权限", FUNC);
        SHEET_KEYS.put("角色维度", "importRoleDim");
        SHEET_KEYS.put("角色数据范围", "importRoleDataRange");
        SHEET_KEYS.put("角色字段权限", "importRoleFp");
        SHEET_HEADS.put("importRoleList", RoleTemplateExcelWriter.ROLE_HEADS);
        SHEET_HEADS.put(FUNC, RoleTemplateExcelWriter.FUNC_HEADS);
        SHEET_HEADS.put("importRoleDim", RoleTemplateExcelWriter.DIM_HEADS);
        SHEET_HEADS.put("importRoleDataRange", RoleTemplateExcelWriter.DATA_RANGE_HEADS);
        SHEET_HEADS.put("importRoleFp", RoleTemplateExcelWriter.ROLE_FIELD_HEADS);
    }

    private final ImportContext ctx;
    private final String url;
    private final Map<String, Integer> countMap;
    private final Map<String, Long> dimMap;
    private final Set<String> roleSet;
    /**
     * Sheet key x row index -> that row's cells, filled for every row up to and including the
     * header row.
     */
    private final Table<String, Integer, List<ExcelCellInfo>> headerTb;
    /**
     * Role code -> column index on the function sheet; a code repeated in several columns keeps
     * the last column.
     */
    private final Map<String, Integer> funcRoleMap;
    private final List<ExcelCellInfo> roleFunList;
    private final List<ImportBillData> rows = new ArrayList<>(16);
    private final List<String> sheetKeys = new ArrayList<>(5);
    private String sheetKey;
    /**
     * Column count of function rows: the template columns plus every column up to the last role
     * code. It is set while checking the function header.
     */
    private int funcWidth;

    public PermRoleImportSheetHandler(ImportContext ctx, String url, Map<String, Integer> countMap, Map<String, Long> dimMap,
                                      Set<String> roleSet, Table<String, Integer, List<ExcelCellInfo>> headerTb,
                                      Map<String, Integer> funcRoleMap, List<ExcelCellInfo> roleFunList) {
        this.ctx = ctx;
        this.url = url;
        this.countMap = countMap;
        this.dimMap = dimMap;
        this.roleSet = roleSet;
        this.headerTb = headerTb;
        this.funcRoleMap = funcRoleMap;
        this.roleFunList = roleFunList;
    }

    @Override
    public void beginSheet(int sheetIndex, String sheetName) {
        sheetKey = SHEET_KEYS.get(sheetName);
        if (sheetKey == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("导入文件不是角色权限初始化模板：无法识别页签“%s”。",
                    "PermRoleImportSheetHandler_0", "hrmp-hrcs-formplugin"), sheetName));
        }
        sheetKeys.add(sheetKey);
    }

    @Override
    public void handleRow(int rowIndex, Map<Integer, String> cells) {
        // The function sheet header is at row FUNC_HEAD_ROW and the others are at row 0; rows
        // above the header (notes and role names) are only kept in headerTb.
        int headRow = FUNC.equals(sheetKey) ? RoleTemplateExcelWriter.FUNC_HEAD_ROW : 0;
        if (rowIndex <= headRow) {
            List<ExcelCellInfo> cellInfos = new ArrayList<>(cells.size());
            cells.forEach((col, text) -> cellInfos.add(new ExcelCellInfo(rowIndex, col, text)));
            headerTb.put(sheetKey, rowIndex, cellInfos);
            if (rowIndex == headRow) {
                checkHead(cells);
            }
            return;
        }
        // All-empty rows, or rows with no cells, are neither imported nor counted.
        if (cells.values().stream().allMatch(String::isEmpty)) {
            return;
        }
        // E.g. four template columns and role codes in columns 4 and 6 give funcWidth 7, so each
        // function row carries seven cells, blanks included.
        int width = FUNC.equals(sheetKey) ? funcWidth : SHEET_HEADS.get(sheetKey).length;
        JSONArray values = new JSONArray();
        for (int col = 0; col < width; col++) {
            values.add(cells.getOrDefault(col, ""));
        }
        JSONObject data = new JSONObject();
        data.put("sheet", sheetKey);
        data.put("cells", values);
        // The first cell is the role code; non-empty codes are added to the caller's roleSet.
        if ("importRoleList".equals(sheetKey) && !values.getString(0).isEmpty()) {
            roleSet.add(values.getString(0));
        } else if ("importRoleDim".equals(sheetKey)) {
            // The lookup uses the third cell, the dimension code column of DIM_HEADS; a value
            // absent from dimMap yields a null dimId rather than an error.
            data.put("dimId", dimMap.get(values.getString(2)));
        }
        rows.add(new ImportBillData(data, rowIndex, rowIndex, sheetKey));
        countMap.merge(sheetKey, 1, Integer::sum);
    }

    /**
     * 表头须与模板一致；功能权限页签模板列之后的各列表头为角色编码
     */
    private void checkHead(Map<Integer, String> cells) {
        String[] heads = SHEET_HEADS.get(sheetKey);
        for (int col = 0; col < heads.length; col++) {
            if (!heads[col].equals(cells.get(col))) {
                throw new KDBizException(String.format(ResManager.loadKDString("导入文件不是角色权限初始化模板：页签“%1$s”的表头应为%2$s。",
                        "PermRoleImportSheetHandler_1", "hrmp-hrcs-formplugin"), sheetKey, Arrays.toString(heads)));
            }
        }
        // Only on the function sheet: every non-empty header past the template columns is taken as
        // a role code, recorded with its column, and widens funcWidth. Empty header cells between
        // codes are skipped but still counted in the width.
        if (FUNC.equals(sheetKey)) {
            funcWidth = heads.length;
            cells.forEach((col, text) -> {
                if (col >= heads.length && !text.isEmpty()) {
                    funcRoleMap.put(text, col);
                    roleFunList.add(new ExcelCellInfo(RoleTemplateExcelWriter.FUNC_HEAD_ROW, col, text));
                    funcWidth = Math.max(funcWidth, col + 1);
                }
            });
        }
    }

    @Override
    public void endDocument() {
        // Rejected if any of the five sheets never appeared; caller collections already filled by
        // handleRow are not rolled back.
        if (!sheetKeys.containsAll(SHEET_HEADS.keySet())) {
            throw new KDBizException(ResManager.loadKDString("导入文件不是角色权限初始化模板：缺少页签。",
                    "PermRoleImportSheetHandler_2", "hrmp-hrcs-formplugin"));
        }
        ctx.getLogger(url).setTotal(rows.size());
        ctx.getDataQueue(url).addAll(rows);
    }
}
