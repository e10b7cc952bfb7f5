/*
 * Three callbacks run in order for each workbook: beginSheet resolves the sheet name to its log
 * key and remembers it, handleRow checks the header in row 0 and builds one ImportBillData per
 * non-blank row for the current key, and endDocument checks that every template sheet was seen
 * before handing the rows over. The caller supplies countMap and dimMap and reads countMap back
 * afterwards. Rows stay in this object until endDocument, so an exception from any sheet leaves
 * the data queue untouched.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.SheetHandler;
import kd.hr.hrcs.formplugin.web.perm.init.excel.TemplateExcelWriter;

/**
 * 用户权限初始化模板的解析：校验页签和表头与模板一致，整个文件通过后才把数据行放入导入队列。
 * 每行数据：sheet（日志key）、cells（按列的文本）、dims（维度id -> 维度值，仅用户角色页签）。
 */
public class PermImportSheetHandler extends SheetHandler {
    /**
     * 页签名称 -> 日志key
     */
    static final Map<String, String> SHEET_KEYS = new LinkedHashMap<>(4);
    /**
     * Log key -> expected header texts in column order; its key set is also the set of sheets that
     * endDocument requires.
     */
    static final Map<String, String[]> SHEET_HEADS = new LinkedHashMap<>(4);

    static {
        SHEET_KEYS.put("用户角色", "importUserR");
        SHEET_KEYS.put("用户自定义角色数据规则", "importUserDr");
        SHEET_KEYS.put("用户自定义角色基础资料数据范围", "importUserBD");
        SHEET_KEYS.put("用户自定义角色字段权限", "importUserFp");
        SHEET_HEADS.put("importUserR", TemplateExcelWriter.MEMBER_ROLE_HEADS);
        SHEET_HEADS.put("importUserDr", TemplateExcelWriter.DATA_RULE_HEADS);
        SHEET_HEADS.put("importUserBD", TemplateExcelWriter.BD_SCOPE_HEADS);
        SHEET_HEADS.put("importUserFp", TemplateExcelWriter.FIELD_PERM_HEADS);
    }

    private final ImportContext ctx;
    private final String url;
    private final Map<String, Integer> countMap;
    /**
     * Dimension name -> dimension id, used to accept extra header columns on the user role sheet.
     */
    private final Map<String, Long> dimMap;
    private final List<ImportBillData> rows = new ArrayList<>(16);
    private final List<String> sheetKeys = new ArrayList<>(4);
    /**
     * 用户角色页签：列 -> 维度id
     */
    private final Map<Integer, Long> dimCols = new LinkedHashMap<>(4);
    /**
     * Key of the sheet being read; beginSheet sets it and every handleRow call reads it, so
     * beginSheet must run first for each sheet.
     */
    private String sheetKey;

    public PermImportSheetHandler(ImportContext ctx, String url, Map<String, Integer> countMap, Map<String, Long> dimMap) {
        this.ctx = ctx;
        this.url = url;
        this.countMap = countMap;
        this.dimMap = dimMap;
    }

    @Override
    public void beginSheet(int sheetIndex, String sheetName) {
        sheetKey = SHEET_KEYS.get(sheetName);
        if (sheetKey == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("导入文件不是用户权限初始化模板：无法识别页签“%s”。",
                    "PermImportSheetHandler_0", "hrmp-hrcs-formplugin"), sheetName));
        }
        sheetKeys.add(sheetKey);
    }

    @Override
    public void handleRow(int rowIndex, Map<Integer, String> cells) {
        String[] heads = SHEET_HEADS.get(sheetKey);
        // Row 0 is the header: it is checked, not imported.
        if (rowIndex == 0) {
            checkHead(heads, cells);
            return;
        }
        // Rows whose cells are all empty strings are skipped, and so is a row with no cells at
        // all, since allMatch on an empty stream is true; skipped rows are not counted.
        if (cells.values().stream().allMatch(String::isEmpty)) {
            return;
        }
        JSONArray values = new JSONArray();
        // Cells are laid out to the template width only, and missing columns become empty strings;
        // e.g. with six heads and cells {0:"U0001", 2:"R0001"} the array is ["U0001", "", "R0001",
        // "", "", ""]. Dimension columns past the width go to dims instead.
        for (int col = 0; col < heads.length; col++) {
            values.add(cells.getOrDefault(col, ""));
        }
        JSONObject data = new JSONObject();
        data.put("sheet", sheetKey);
        data.put("cells", values);
        if (!dimCols.isEmpty() && "importUserR".equals(sheetKey)) {
            JSONObject dims = new JSONObject();
            // Only non-empty dimension cells are kept, keyed by the id as a string; e.g. dimCols
            // {6 -> 1001} and cell 6 = "A" give dims {"1001": "A"}.
            dimCols.forEach((col, dimId) -> {
                if (!cells.getOrDefault(col, "").isEmpty()) {
                    dims.put(String.valueOf(dimId), cells.get(col));
                }
            });
            data.put("dims", dims);
        }
        rows.add(new ImportBillData(data, rowIndex, rowIndex, sheetKey));
        // Counts imported rows per sheet key in the caller's map, starting at 1 for a key not yet
        // present.
        countMap.merge(sheetKey, 1, Integer::sum);
    }

    /**
     * 表头须与模板一致；用户角色页签模板列之后的列为维度，须是已有的维度名称
     */
    private void checkHead(String[] heads, Map<Integer, String> cells) {
        for (int col = 0; col < heads.length; col++) {
            // A missing header cell is null and fails equals, so a header row that is too short is
            // rejected as well.
            if (!heads[col].equals(cells.get(col))) {
                throw new KDBizException(String.format(ResManager.loadKDString("导入文件不是用户权限初始化模板：页签“%1$s”的表头应为%2$s。",
                        "PermImportSheetHandler_1", "hrmp-hrcs-formplugin"), sheetKey, Arrays.toString(heads)));
            }
        }
        // Extra columns with an empty header are ignored; a non-empty one must be a known
        // dimension name on the user role sheet, and on any other sheet it is rejected.
        cells.forEach((col, text) -> {
            if (col >= heads.length && !text.isEmpty()) {
                Long dimId = "importUserR".equals(sheetKey) ? dimMap.get(text) : null;
                if (dimId == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("导入文件的表头“%s”不是模板列，也不是已有的维度。",
                            "PermImportSheetHandler_2", "hrmp-hrcs-formplugin"), text));
                }
                dimCols.put(col, dimId);
            }
        });
    }

    @Override
    public void endDocument() {
        // Sheets may arrive in any order, but all four keys must have appeared.
        if (!sheetKeys.containsAll(SHEET_HEADS.keySet())) {
            throw new KDBizException(ResManager.loadKDString("导入文件不是用户权限初始化模板：缺少页签。",
                    "PermImportSheetHandler_3", "hrmp-hrcs-formplugin"));
        }
        // The logger total equals the number of queued rows, which matches the increments this
        // handler made to countMap.
        ctx.getLogger(url).setTotal(rows.size());
        ctx.getDataQueue(url).addAll(rows);
    }
}
