/*
 * Tests for the permission-initialisation import and its result pages. Each test runs a RunnerCase
 * script, either a named one from example/perminit or inline JSON written with single quotes, and
 * then checks the logged lines in run.lines. They also read the saved record through Store and the
 * error workbooks through PermInitCase.url and rows. Row lists from rows include the header row,
 * so index 0 is the header and data starts at index 1.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import static kd.hr.hrcs.formplugin.web.perm.init.PermInitCase.rows;
import static kd.hr.hrcs.formplugin.web.perm.init.PermInitCase.run;
import static kd.hr.hrcs.formplugin.web.perm.init.PermInitCase.url;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.hr.hrcs.formplugin.web.RunnerCase;

class PermInitImportTest {

    @Test
    void userImportSavesTheValidRowsAndWritesBothErrorFiles() throws Exception {
        RunnerCase run = run("user-import");
        assertTrue(run.saw("cache success: success"), run.lines.toString());
        // The counts for the user-role part come out as two rows, one of which failed.
        assertTrue(run.lines.stream().anyMatch(l -> l.contains("\"importUserR\":{\"total\":2,\"failed\":1}")));
        DynamicObject record = Store.get().find("hrcs_perminitrecord", 1001L);
        // Only the valid row reaches the record's user-role entries.
        assertEquals(1, record.getDynamicObjectCollection("userroleentry").size());
        // The dimension value is saved as JSON that maps the dimension id to the value's name.
        assertEquals("{\"11\":\"总部\"}", record.getDynamicObjectCollection("userroleentry").get(0).getString("ur_dimvalue"));
        assertEquals("U001", record.getDynamicObjectCollection("userdrentry").get(0).getString("udr_usernumber"));
        // errUrl names the workbook of failed rows: a header plus the single failed row, so there
        // are 2 rows.
        List<String> failed = rows(url(run.lines, "errUrl"), "用户角色");
        assertEquals(2, failed.size());
        // The failing row keeps its input cells, and the error message is appended as the last
        // column.
        assertTrue(failed.get(1).startsWith("U999|") && failed.get(1).endsWith("|用户工号“U999”不存在。"));
        assertEquals("U001|R003|hrpi_employee|查询|本部门|用户未在“用户角色”页签中分配该角色。",
                rows(url(run.lines, "errUrl"), "用户自定义角色数据规则").get(1));
        // allErrUrl names the full report, which holds the header plus both input rows, so there
        // are 3.
        assertEquals(3, rows(url(run.lines, "allErrUrl"), "用户角色").size());
    }

    @Test
    void aFileThatIsNotTheTemplateIsRefusedAndNothingSaved() throws Exception {
        // A role template is given to the user-role import form.
        RunnerCase run = new RunnerCase("{'import':{'plugin':'kd.hr.hrcs.formplugin.web.perm.init.PermInitImportPlugin',"
                + "'form':'hrcs_permimportstart','file':'example/perminit/role.xlsx','importType':'userRole','recordId':1001}}");
        // The whole file counts as one failure reported at row 0.
        assertTrue(run.saw("import log: total 0, failed 1"), run.lines.toString());
        assertTrue(run.saw("import error: row 0: [\"导入文件不是用户权限初始化模板：无法识别页签“角色基本信息”。\"]"));
        // No "store:" or "file:" line means that nothing was saved and no error file was written.
        assertTrue(run.lines.stream().noneMatch(l -> l.startsWith("store:") || l.startsWith("file:")));
    }

    @Test
    void aFileThatIsNotTheRoleTemplateLeavesTheRoleRecordAsItWas() {
        // Record 1002 is seeded with one role base entry, and the role import is given a user
        // template.
        RunnerCase run = new RunnerCase("{'data':{'hrcs_perminitrecord':[{'id':1002,'rolebaseentry':[{'rbase_number':'R101'}]}]},'import':{"
                + "'plugin':'kd.hr.hrcs.formplugin.web.perm.init.PermInitImportPlugin','form':'hrcs_rolepermimportstart',"
                + "'file':'example/perminit/user.xlsx','importType':'role','recordId':1002}}");
        assertTrue(run.saw("import error: row 0: [\"导入文件不是角色权限初始化模板：无法识别页签“用户角色”。\"]"), run.lines.toString());
        // The existing entry is still there, so a refused file does not clear the record.
        assertEquals(1, Store.get().find("hrcs_perminitrecord", 1002L).getDynamicObjectCollection("rolebaseentry").size());
    }

    @Test
    void roleImportCountsFailedRolesPerSheetAndWritesTheReport() throws Exception {
        RunnerCase run = run("role-import");
        // The three per-sheet counts must appear adjacent and in this order, because the whole
        // fragment is matched as one substring.
        assertTrue(run.lines.stream().anyMatch(l -> l.contains("\"importRoleList\":{\"total\":2,\"failed\":1},"
                + "\"importRoleFunc\":{\"total\":2,\"failed\":1},\"importRoleDim\":{\"total\":1,\"failed\":1}")), run.lines.toString());
        DynamicObject record = Store.get().find("hrcs_perminitrecord", 1002L);
        assertEquals("2", record.getDynamicObjectCollection("rolebaseentry").get(0).getString("rbase_usescope"));
        assertEquals("维度编码“DIM99”不存在。", record.getDynamicObjectCollection("roledimentry").get(1).getString("rdim_errormsg"));
        String report = url(run.lines, "allErrUrl");
        // Index 2 is the second data row, and its empty second cell is the missing required value.
        assertEquals("R102||通用角色|私有|否|必填列不能为空。", rows(report, "角色基本信息").get(2));
        // The function-permission header has four fixed columns, then one column per role code,
        // then the message column.
        assertEquals(Arrays.asList("云", "应用", "业务对象", "权限项", "R101", "R999", "角色编码“R999”不在“角色基本信息”页签中。"),
                Arrays.asList(rows(report, "角色功能权限").get(4).split("\\|")));
    }

    @Test
    void anEmptyTemplateStillEndsTheImportWithItsCounts() {
        // Each entry holds an export task class, the import form that reads its output, and the
        // matching importType.
        String[][] kinds = {{"PermTemplateExportTask", "hrcs_permimportstart", "userRole"}, {"PermRoleTemplateExportTask", "hrcs_rolepermimportstart", "role"}};
        for (String[] kind : kinds) {
            // A run with only a user and a task exports an empty template, and url takes its path
            // from the exportUrl key.
            String file = url(new RunnerCase("{'user':100,'task':'kd.hr.hrcs.formplugin.web.perm.init.task." + kind[0] + "'}").lines, "exportUrl");
            RunnerCase run = new RunnerCase("{'import':{'plugin':'kd.hr.hrcs.formplugin.web.perm.init.PermInitImportPlugin','form':'" + kind[1]
                    + "','file':'" + file + "','importType':'" + kind[2] + "','recordId':1001}}");
            // With no data rows both counts are zero, yet the cached import logger is still marked
            // complete.
            assertTrue(run.saw("import log: total 0, failed 0"), run.lines.toString());
            assertTrue(run.lines.stream().anyMatch(l -> l.startsWith("cache Cached_Import_Logger: ") && l.contains("\"complete\":true")));
        }
    }

    @Test
    void checkResultShowsTheCountsDownloadsTheReportAndAsksForReupload() throws Exception {
        RunnerCase run = run("check-result");
        // The first nine lines must appear in this exact order: the failure counts, then the
        // report being written and downloaded, then the return value and the close.
        assertEquals(Arrays.asList("text 1: userrole_failnum", "text 1: dr_failnum", "text 1: bd_failnum", "text 0: field_failnum",
                "text 0: field_failnum1", "file: INIT-002_全量报告.xlsx", "download: INIT-002_全量报告.xlsx",
                "return data: \"showPermImportStart\"", "close"), run.lines.subList(0, 9));
        // The report is written under target/files using the name from the log.
        assertEquals("R102||0|0|0|必填列不能为空。",
                rows("target/files/INIT-002_全量报告.xlsx", "角色基本信息").get(2));
    }

    @Test
    void funcReportTicksTheRolesHoldingEachItemAndNeedsARecord() throws Exception {
        RunnerCase run = run("func-report");
        assertTrue(run.saw("column rfunc_permitem isFixed true: rolefuncentrymodel"));
        // The role code-to-name map is cached under the record id followed by "#roleNameInfo".
        assertEquals("{\"R001\":\"管理员\",\"R002\":\"专员\"}", run.runner.getView().getPageCache().get("1001#roleNameInfo"));
        kd.bos.entity.datamodel.IDataModel model = run.runner.getView().getModel();
        assertEquals(3, model.getEntryRowCount("rolefuncentrymodel"));
        // Row 0 is an item both roles hold, so both cells show a tick; row 2 is held by neither,
        // so its cells are empty strings.
        assertEquals(Arrays.asList("查询", "√", "√"), Arrays.asList(model.getValue("rfunc_permitem", 0), model.getValue("R001", 0), model.getValue("R002", 0)));
        assertEquals(Arrays.asList("删除", "", ""), Arrays.asList(model.getValue("rfunc_permitem", 2), model.getValue("R001", 2), model.getValue("R002", 2)));
        // Without a record the form builds no rows and adds no custom controls.
        RunnerCase empty = new RunnerCase("{'open':'hrcs_roleinitfunc'}");
        assertEquals(0, empty.runner.getView().getModel().getEntryRowCount("rolefuncentrymodel"));
        assertTrue(empty.lines.stream().noneMatch(l -> l.startsWith("custom controls")));
    }
}
