/*
 * Writes a sample role-permission workbook. The constructor fills one RoleExcel with a single
 * example row per sheet, and each add method hands it to the matching RoleTemplateExcelWriter
 * method, so the function sheet gets role R0001 as a column checked on the sample item.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * 角色权限初始化示范模板：每个页签一行示例，功能类型取预置的HR业务功能
 */
public class RoleTemplateDemoExcelWriter extends RoleTemplateExcelWriter {
    private final RoleExcel demo = new RoleExcel();

    public RoleTemplateDemoExcelWriter(Map<String, String> funcNumberNameMap) {
        // Takes the alphabetically first function name, e.g. values {"B","A"} give "A"; an empty
        // map gives an empty function type.
        String funcName = funcNumberNameMap.values().stream().sorted().findFirst().orElse("");
        demo.getRoleRows().add(new String[]{"R0001", "人事专员", "通用角色", "公开", "否"});
        demo.getFuncRows().put(java.util.Arrays.asList("人力云", "核心人力", "员工档案", "查询"),
                new LinkedHashSet<>(Collections.singletonList("R0001")));
        demo.getDimRows().add(new String[]{"R0001", funcName, "DIM01", "行政组织"});
        demo.getDataRangeRows().add(new String[]{"R0001", "hrpi_employee", "查询", "本部门"});
        demo.getFieldRows().add(new String[]{"R0001", "hrpi_employee", "salary", "不可查看"});
    }

    public void addRoleSheet(String sheetName) {
        addRoleSheet(sheetName, demo);
    }

    public void addFunctionItemSheet(String sheetName) {
        addFunctionItemSheet(sheetName, demo);
    }

    public void addDimSheet(String sheetName) {
        addDimSheet(sheetName, demo);
    }

    public void addDataRangeSheet(String sheetName) {
        addDataRangeSheet(sheetName, demo);
    }

    public void addFieldPermSheet(String sheetName) {
        addFieldPermSheet(sheetName, demo);
    }
}
