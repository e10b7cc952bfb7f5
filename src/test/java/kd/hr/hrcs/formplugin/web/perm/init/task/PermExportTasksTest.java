/*
 * Tests for the export tasks that write the permission templates and the role and member
 * workbooks. Each test runs a script, takes the written path from the exportUrl line and reads
 * sheets back with PermInitCase.rows. The last two tests reach below the scripts: one subclasses
 * TemplateExcelWriter to check merged-region styling, and one feeds progress triples to a task
 * directly.
 */
package kd.hr.hrcs.formplugin.web.perm.init.task;

import static kd.hr.hrcs.formplugin.web.perm.init.PermInitCase.rows;
import static kd.hr.hrcs.formplugin.web.perm.init.PermInitCase.run;
import static kd.hr.hrcs.formplugin.web.perm.init.PermInitCase.url;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.hrcs.formplugin.web.RunnerCase;

class PermExportTasksTest {

    @Test
    void userTemplateListsTheEnabledRolesTheUserMayView() throws Exception {
        RunnerCase run = run("template-export");
        // A progress line carries the percentage, the description, and JSON whose counts are
        // strings: here 5 of 100.
        assertTrue(run.saw("progress: 5 解析中 {\"complete\":\"5\",\"total\":\"100\",\"desc\":\"解析中\"}"));
        assertTrue(run.lines.stream().anyMatch(l -> l.startsWith("progress: 90 下载中")));
        String file = url(run.lines, "exportUrl");
        assertTrue(file.endsWith("用户权限初始化模板.xlsx"));
        // The user template has user columns left empty and one row per role the user may view,
        // filled with its code and name.
        assertEquals(Arrays.asList("用户工号|用户姓名|角色编码|角色名称|生效日期|失效日期|行政组织", "||R001|人事专员|||"),
                rows(file, "用户角色"));
        assertEquals("|R001|hrpi_employee|查询|本部门", rows(file, "用户自定义角色数据规则").get(1));
        // A size of 1 means that only the header was written.
        assertEquals(1, rows(file, "用户自定义角色基础资料数据范围").size());
        assertEquals("|R001|hrpi_employee|salary|不可查看", rows(file, "用户自定义角色字段权限").get(1));
    }

    @Test
    void roleTemplateHasOnlyHeaders() throws Exception {
        String file = url(run("role-template-export").lines, "exportUrl");
        assertEquals(Arrays.asList("角色编码|角色名称|角色属性|使用范围|维度是否取交集"), rows(file, "角色基本信息"));
        // In this sheet the header is the fifth row read, after four rows above it, and the role
        // template adds no role columns to it.
        assertEquals("云|应用|业务对象|权限项", rows(file, "角色功能权限").get(4));
        for (String sheet : new String[]{"角色维度", "角色数据范围", "角色字段权限"}) {
            assertEquals(1, rows(file, sheet).size());
        }
    }

    @Test
    void roleExportWritesTheRolesWithTheirPermissions() throws Exception {
        String file = url(run("role-export").lines, "exportUrl");
        // The empty last cell is the "intersect dimensions" column, which this role leaves blank.
        assertEquals("R003|招聘专员|通用角色|私有|", rows(file, "角色基本信息").get(2));
        List<String> func = rows(file, "角色功能权限");
        // The role export appends one column per exported role after the four fixed columns, and a
        // tick marks each role holding the item.
        assertEquals("云|应用|业务对象|权限项|R001|R003", func.get(4));
        assertEquals("人力云|核心人力|员工档案|查询|√|√", func.get(5));
        assertEquals("R001|人事|DIM01|行政组织", rows(file, "角色维度").get(1));
        assertEquals("R001|hrpi_employee|查询|本部门", rows(file, "角色数据范围").get(1));
    }

    @Test
    void membersOfPermFilesAndOfRolesComeWithTheirDimensionValues() throws Exception {
        // Both exports must produce the same member row, with its dimension value in the last
        // column.
        for (String example : new String[]{"permfiles-export", "roleuser-export"}) {
            String file = url(run(example).lines, "exportUrl");
            assertEquals("U001|张三|R001|人事专员|2024/1/1|2099/12/31|总部", rows(file, "用户角色").get(1));
        }
    }

    @Test
    void aRoleListThatIsNoJsonArrayFailsWithTheExportCode() {
        // With empty params the task still writes a file whose name starts with the shown prefix.
        RunnerCase run = new RunnerCase("{'task':'kd.hr.hrcs.formplugin.web.perm.init.task.RoleExportTask','params':{}}");
        assertTrue(run.lines.stream().anyMatch(l -> l.startsWith("file: 角色权限_")));
        kd.bos.exception.KDBizException e = org.junit.jupiter.api.Assertions.assertThrows(kd.bos.exception.KDBizException.class,
                () -> new RoleExportTask().execute(null, java.util.Collections.singletonMap("roleIds", Arrays.asList(1L))));
        assertEquals("hrmp-hrcs-formplugin.export-role", e.getErrorCode().getCode());
    }

    @Test
    void aWhiteBorderedRegionStylesItsInsideCellsToo() {
        org.apache.poi.ss.usermodel.CellStyle[] styles = new org.apache.poi.ss.usermodel.CellStyle[2];
        // An anonymous subclass with an instance initializer can reach wb and the merge helper,
        // and the array lets the initializer hand back values to the test.
        new kd.hr.hrcs.formplugin.web.perm.init.excel.TemplateExcelWriter() {
            {
                org.apache.poi.ss.usermodel.Sheet sheet = wb.createSheet("s");
                styles[0] = wb.createCellStyle();
                // Rows 0 to 2 and columns 0 to 2 form a 3x3 region.
                addMergedRegionWithWhiteBorder(sheet, 0, 2, 0, 2, styles[0], "x");
                styles[1] = sheet.getRow(1).getCell(1).getCellStyle();
            }
        };
        // The inner cell (1,1) must carry the very style object that was passed in.
        assertEquals(styles[0], styles[1]);
    }

    @Test
    void progressIsCappedAt99AndAZeroTotalReportsNothingDone() {
        // Creating a RunnerCase first sets up the host, so that Console captures the progress
        // lines.
        RunnerCase run = new RunnerCase("{}");
        // The triple holds description, total and complete: 150 done of 100 would be 150%, and it
        // is reported as 99.
        new PermRoleTemplateExportTask().getFeedbackProgress().accept(org.apache.commons.lang3.tuple.Triple.of("s", 100L, 150L));
        // A zero total reports 0 instead of dividing by zero.
        new PermRoleTemplateExportTask().getFeedbackProgress().accept(org.apache.commons.lang3.tuple.Triple.of("s", 0L, 5L));
        assertTrue(kd.bos.host.Console.lines().containsAll(Arrays.asList("progress: 99 s {\"complete\":\"150\",\"total\":\"100\",\"desc\":\"s\"}",
                "progress: 0 s {\"complete\":\"5\",\"total\":\"0\",\"desc\":\"s\"}")), run.lines.toString());
    }
}
