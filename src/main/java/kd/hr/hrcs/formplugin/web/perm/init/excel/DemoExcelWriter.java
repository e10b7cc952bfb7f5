/*
 * Builds a sample user-permission workbook: each add method writes one sheet through the inherited
 * addSheet, with the template header followed by a single fixed example row.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户权限初始化示范模板：表头与模板相同，每个页签一行示例
 */
public class DemoExcelWriter extends TemplateExcelWriter {

    public void addMemberRoleSheet(String sheetName) {
        addSheet(sheetName, demo(MEMBER_ROLE_HEADS, new String[]{"U0001", "张三", "R0001", "人事专员", "2024/1/1", "2099/12/31"}));
    }

    public void addCustomRoleDataRuleSheet(String sheetName) {
        addSheet(sheetName, demo(DATA_RULE_HEADS, new String[]{"U0001", "R0001", "hrpi_employee", "查询", "本部门"}));
    }

    public void addCustomRoleBaseDataDataScopePropertySheet(String sheetName) {
        addSheet(sheetName, demo(BD_SCOPE_HEADS, new String[]{"U0001", "R0001", "hrpi_employee", "department", "本部门"}));
    }

    public void addCustomRolePropertyPermSheet(String sheetName) {
        addSheet(sheetName, demo(FIELD_PERM_HEADS, new String[]{"U0001", "R0001", "hrpi_employee", "salary", "不可查看"}));
    }

    /**
     * Returns the two rows, header then sample, using the passed arrays as they are.
     */
    static List<String[]> demo(String[] heads, String[] sample) {
        List<String[]> rows = new ArrayList<>(2);
        rows.add(heads);
        rows.add(sample);
        return rows;
    }
}
