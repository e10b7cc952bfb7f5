/*
 * Writes the permission-initialization workbook one sheet at a time. Each public add method turns
 * its input into a list of string rows, with the header as the first entry, and passes it to
 * addSheet. addSheet writes row 0 in a bold style and the later rows in the body style. The two
 * cell styles and the body font are created lazily on first use, then shared by every sheet
 * written through the same instance. The member-role sheet adds header columns for the dimension
 * names found across all members, while the data-rule and field-permission sheets give each member
 * one row per item.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.apache.commons.lang3.tuple.Triple;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.xssf.streaming.SXSSFSheet;

/**
 * 用户权限初始化模板：用户角色、用户自定义角色数据规则、基础资料数据范围、字段权限四个页签。
 * 每个页签第一行为表头，数据从第二行开始；导入按同样的表头读取。
 */
public class TemplateExcelWriter extends AbstractWriter {
    public static final String[] MEMBER_ROLE_HEADS = {"用户工号", "用户姓名", "角色编码", "角色名称", "生效日期", "失效日期"};
    public static final String[] DATA_RULE_HEADS = {"用户工号", "角色编码", "业务对象", "权限项", "数据规则"};
    public static final String[] BD_SCOPE_HEADS = {"用户工号", "角色编码", "业务对象", "基础资料字段", "数据范围"};
    public static final String[] FIELD_PERM_HEADS = {"用户工号", "角色编码", "业务对象", "字段", "权限"};
    public static final String ERROR_HEAD = "错误信息";

    /**
     * Created once by getOriginalFont and reused, so body cells on every sheet share one font
     * object.
     */
    private Font font;
    private CellStyle headStyle;
    private CellStyle bodyStyle;

    @Override
    public Font getOriginalFont() {
        if (font == null) {
            font = wb.createFont();
            font.setFontName("宋体");
            font.setFontHeightInPoints((short) 10);
        }
        return font;
    }

    /**
     * 写一个页签：第一行为表头，其余为数据行
     */
    public SXSSFSheet addSheet(String sheetName, List<String[]> rows) {
        // Both styles are assigned together in this block, so checking headStyle alone shows
        // whether they exist. The header style gets its own bold font instead of the body font.
        if (headStyle == null) {
            bodyStyle = wb.createCellStyle();
            bodyStyle.setFont(getOriginalFont());
            headStyle = wb.createCellStyle();
            Font bold = wb.createFont();
            bold.setBold(true);
            headStyle.setFont(bold);
        }
        SXSSFSheet sheet = wb.createSheet(sheetName);
        // Rows may differ in length, because each row writes only as many cells as it holds; a
        // member-role row is exactly as wide as the dynamic header built with it.
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            String[] row = rows.get(rowIndex);
            for (int colIndex = 0; colIndex < row.length; colIndex++) {
                // Row index 0 is always treated as the header. A null value is written as an empty
                // string, so a missing value leaves a blank cell.
                addCellRegion(sheet, rowIndex, colIndex, rowIndex == 0 ? headStyle : bodyStyle,
                        row[colIndex] == null ? "" : row[colIndex]);
            }
        }
        return sheet;
    }

    /**
     * 用户角色：维度列为各角色使用的维度；queryDimValue为true时填入成员已分配的维度值
     */
    public void addMemberRoleSheet(String sheetName, List<MemberRoleSheet> list,
                                   Consumer<Triple<String, Long, Long>> feedbackProgress, boolean queryDimValue) {
        // Insertion order puts the dimension columns in order of first appearance, and duplicates
        // collapse. If one member has dimensions Org and Dept and another has Dept and Region, the
        // extra columns are Org, Dept, Region.
        Set<String> dimNames = new LinkedHashSet<>(8);
        HRBaseServiceHelper dimValueHelper = new HRBaseServiceHelper("hrcs_userroledim");
        for (MemberRoleSheet sheet : list) {
            // Queried values are merged only when requested and when the member has a user-role
            // relation ID; a dimension name already in the member's map is overwritten by the
            // queried value.
            if (queryDimValue && sheet.getUserRoleRelatId() != null) {
                for (DynamicObject dimValue : dimValueHelper.query("id",
                        new QFilter[]{new QFilter("userrolerelat", "=", sheet.getUserRoleRelatId())}, null)) {
                    sheet.getDimValues().put(dimValue.getString("dimension.name"), dimValue.getString("value"));
                }
            }
            dimNames.addAll(sheet.getDimValues().keySet());
        }
        List<String[]> rows = new ArrayList<>(list.size() + 1);
        List<String> head = new ArrayList<>(8);
        head.addAll(java.util.Arrays.asList(MEMBER_ROLE_HEADS));
        head.addAll(dimNames);
        rows.add(head.toArray(new String[0]));
        for (MemberRoleSheet sheet : list) {
            List<String> row = new ArrayList<>(head.size());
            row.add(sheet.getUserNumber());
            row.add(sheet.getUserName());
            row.add(sheet.getRoleNumber());
            row.add(sheet.getRoleName());
            row.add(formatDate(sheet.getValidStart()));
            row.add(formatDate(sheet.getValidEnd()));
            for (String dimName : dimNames) {
                // A member that lacks one of the collected dimensions gets null here, which
                // addSheet writes as an empty cell, so the later columns stay aligned.
                row.add(sheet.getDimValues().get(dimName));
            }
            rows.add(row.toArray(new String[0]));
        }
        addSheet(sheetName, rows);
    }

    public void addCustomRoleDataRuleSheet(String sheetName, List<MemberRoleSheet> list,
                                           Consumer<Triple<String, Long, Long>> feedbackProgress) {
        addSheet(sheetName, memberRows(DATA_RULE_HEADS, list, MemberRoleSheet::getDataRules));
    }

    public void addCustomRoleBaseDataDataScopePropertySheet(String sheetName, List<MemberRoleSheet> list,
                                                            Consumer<Triple<String, Long, Long>> feedbackProgress) {
        List<String[]> rows = new ArrayList<>(1);
        rows.add(BD_SCOPE_HEADS);
        addSheet(sheetName, rows);
    }

    public void addCustomRolePropertyPermSheet(String sheetName, List<MemberRoleSheet> list,
                                               Consumer<Triple<String, Long, Long>> feedbackProgress) {
        addSheet(sheetName, memberRows(FIELD_PERM_HEADS, list, MemberRoleSheet::getFieldPerms));
    }

    /**
     * 表头，再每个成员的每项一行：用户工号、角色编码及该项的三列
     */
    private static List<String[]> memberRows(String[] heads, List<MemberRoleSheet> list, Function<MemberRoleSheet, List<String[]>> items) {
        List<String[]> rows = new ArrayList<>(16);
        rows.add(heads);
        for (MemberRoleSheet sheet : list) {
            // Each item must carry at least three values, and only the first three become the last
            // three columns. A member with an empty list adds no row. Example: a member with two
            // data rules yields two rows, both starting with its user number and role number.
            for (String[] item : items.apply(sheet)) {
                rows.add(new String[]{sheet.getUserNumber(), sheet.getRoleNumber(), item[0], item[1], item[2]});
            }
        }
        return rows;
    }
}
