/*
 * Turns a RoleExcel into template rows and adds each sheet through the inherited addSheet; a null
 * RoleExcel gives sheets with only the header part. Four sheets are the header followed by the
 * stored rows. The function sheet is pivoted instead: role codes become columns, and each
 * permission item becomes one row of check marks.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 角色权限初始化模板：角色基本信息、角色功能权限、角色维度、角色数据范围、角色字段权限。
 * 角色功能权限页签前四行为说明和角色名称，第五行为表头（云、应用、业务对象、权限项、各角色编码），
 * 角色拥有的权限项在其编码列下填“√”；其他页签第一行为表头。
 */
public class RoleTemplateExcelWriter extends TemplateExcelWriter {
    public static final String[] ROLE_HEADS = {"角色编码", "角色名称", "角色属性", "使用范围", "维度是否取交集"};
    public static final String[] FUNC_HEADS = {"云", "应用", "业务对象", "权限项"};
    /**
     * Zero-based row of the function sheet header; the role import handler reads its header from
     * this row, after three note rows and one name row.
     */
    public static final int FUNC_HEAD_ROW = 4;
    public static final String[] DIM_HEADS = {"角色编码", "功能类型", "维度编码", "维度名称"};
    public static final String[] DATA_RANGE_HEADS = {"角色编码", "业务对象", "权限项", "数据规则"};
    public static final String[] ROLE_FIELD_HEADS = {"角色编码", "业务对象", "字段", "权限"};
    public static final String CHECKED = "√";

    public void addRoleSheet(String sheetName, RoleExcel roleExcel) {
        addSheet(sheetName, rows(ROLE_HEADS, roleExcel == null ? null : roleExcel.getRoleRows()));
    }

    public void addFunctionItemSheet(String sheetName, RoleExcel roleExcel) {
        List<String[]> roleRows = roleExcel == null ? new ArrayList<>(0) : roleExcel.getRoleRows();
        List<String[]> rows = new ArrayList<>(16);
        rows.add(new String[]{"说明：在角色编码列下填写“√”表示该角色拥有此权限项"});
        rows.add(new String[]{"云、应用、业务对象、权限项填写名称"});
        rows.add(new String[]{"角色编码须在“角色基本信息”页签中"});
        // names and head share a length of four plus the number of roles, e.g. two roles give six
        // columns. copyOf pads head with nulls that the loop fills, and names leaves its first
        // three cells null.
        String[] names = new String[FUNC_HEADS.length + roleRows.size()];
        String[] head = Arrays.copyOf(FUNC_HEADS, names.length);
        // The row above the header puts the role-name label in the permission item column.
        names[FUNC_HEADS.length - 1] = "角色名称";
        for (int i = 0; i < roleRows.size(); i++) {
            head[FUNC_HEADS.length + i] = roleRows.get(i)[0];
            names[FUNC_HEADS.length + i] = roleRows.get(i)[1];
        }
        rows.add(names);
        rows.add(head);
        if (roleExcel != null) {
            for (Map.Entry<List<String>, Set<String>> func : roleExcel.getFuncRows().entrySet()) {
                // Each row starts from the four names of the key, padded to the header width.
                // CHECKED is then written under each role code in the item's set and an empty
                // string elsewhere; a code in the set that has no column is not shown.
                String[] row = Arrays.copyOf(func.getKey().toArray(new String[0]), head.length);
                for (int i = FUNC_HEADS.length; i < head.length; i++) {
                    row[i] = func.getValue().contains(head[i]) ? CHECKED : "";
                }
                rows.add(row);
            }
        }
        addSheet(sheetName, rows);
    }

    public void addDimSheet(String sheetName, RoleExcel roleExcel) {
        addSheet(sheetName, rows(DIM_HEADS, roleExcel == null ? null : roleExcel.getDimRows()));
    }

    public void addDataRangeSheet(String sheetName, RoleExcel roleExcel) {
        addSheet(sheetName, rows(DATA_RANGE_HEADS, roleExcel == null ? null : roleExcel.getDataRangeRows()));
    }

    public void addFieldPermSheet(String sheetName, RoleExcel roleExcel) {
        addSheet(sheetName, rows(ROLE_FIELD_HEADS, roleExcel == null ? null : roleExcel.getFieldRows()));
    }

    /**
     * The header array itself is the first row; with null data the sheet has only that row.
     */
    static List<String[]> rows(String[] heads, List<String[]> data) {
        List<String[]> rows = new ArrayList<>(16);
        rows.add(heads);
        if (data != null) {
            rows.addAll(data);
        }
        return rows;
    }
}
