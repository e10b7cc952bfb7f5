package kd.hr.hrcs.formplugin.web.perm.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hrcs.formplugin.web.RunnerCase;

class DimensionFormsTest {
    private static final String DATA = "'entities':{'bos_entityobject':{'id':'text','bizappid':'basedata:bos_devportal_bizapp'},"
        + "'bos_devportal_bizapp':{'id':'text'}},'data':{'bos_devportal_bizapp':[{'id':'app1'},{'id':'app2'}],"
        + "'bos_entityobject':[{'id':'hr_demo','bizappid':'app1'},{'id':'hr_rpt','bizappid':'app2'}],"
        + "'hrcs_dynaformctrl':[{'id':1,'entitytype':'hr_demo','app':'app1','description':'it\\u0027s','createtime':'2024-01-02 03:04:05',"
        + "'entryentity':[{'id':11,'seq':1,'propkey':'org.id','propname':'组织','bdtype':'bos_org','bucafunc':5,'issyspreset':true},"
        + "{'id':12,'seq':2,'propkey':'dept','propname':'部门'},{'id':13,'seq':3,'propkey':'pos','propname':'岗位'}]}],"
        + "'hrcs_entityctrl':[{'id':9,'entitytype':'hr_demo','entryentity':[{'propkey':'dept'}]}]},";

    private static RunnerCase edit(String steps) {
        return new RunnerCase("{" + DATA + "'open':'hrcs_dynaformctrl','status':'EDIT','pkId':1,'steps':[" + steps + "]}");
    }

    @Test
    void presetRowsLockAndLookupsKeepTheirFormTypes() {
        RunnerCase run = edit("{'f7':'entitytype'},{'f7':'bdtype','row':0}");
        assertTrue(run.saw("enable false: propkey row 0") && !run.saw("enable false: propkey row 1"), run.lines.toString());
        assertTrue(run.lines.stream().anyMatch(l -> l.startsWith("show form: bos_listf7")
            && l.endsWith("filters [modeltype in [DynamicFormModel, ReportFormModel]]")), run.lines.toString());
        assertTrue(run.lines.stream().anyMatch(l -> l.endsWith("filters [modeltype = BaseFormModel]")), run.lines.toString());
    }

    @Test
    void deleteEntryRemovesFreeRowsAndRefusesPresetOrReferencedOnes() {
        RunnerCase run = edit("{'selectrows':'entryentity','value':[1,2]},{'op':'deleteentry'},"
            + "{'selectrows':'entryentity','value':[0]},{'op':'deleteentry'}");
        assertTrue(run.saw("error: dept存在引用不允许删除。") && run.saw("error: 预置数据无法删除"), run.lines.toString());
        assertEquals(2, run.runner.getView().getModel().getEntryRowCount("entryentity"));
        assertEquals("dept", run.runner.getView().getModel().getValue("propkey", 1));
    }

    @Test
    void deletingOnlyFreeRowsDeletesNoOtherRow() {
        RunnerCase run = new RunnerCase("{" + DATA.replace("[{'propkey':'dept'}]", "[{'propkey':'pos'}]") + "'open':'hrcs_dynaformctrl',"
            + "'status':'EDIT','pkId':1,'steps':[{'selectrows':'entryentity','value':[1]},{'op':'deleteentry'}]}");
        assertEquals(2, run.runner.getView().getModel().getEntryRowCount("entryentity"), run.lines.toString());
        assertEquals("pos", run.runner.getView().getModel().getValue("propkey", 1));
    }

    @Test
    void saveChecksKeysAndFunctionsThenAsksBeforeDroppingAReferencedKey() {
        RunnerCase run = edit("{'set':'propkey','row':1,'value':'部门'},{'op':'save'},"
            + "{'set':'propkey','row':1,'value':'a.b.c.d'},{'op':'save'},"
            + "{'set':'propkey','row':1,'value':'dept2'},{'set':'bucafunc','row':0,'value':null},{'op':'save'},"
            + "{'set':'bucafunc','row':0,'value':5},{'op':'save'},{'answer':'Yes'}");
        assertTrue(run.saw("error: 不能输入中文、下划线及”.“之外的特殊字符") && run.saw("error: 只能关联两层基础资料属性")
            && run.saw("message: 第1行的基础资料类型为业务单元，请选择对应职能。"), run.lines.toString());
        int confirm = run.lines.indexOf("confirm: 业务对象维度映射已引用，变更后需要手动调整业务对象维度映射，避免验权失效");
        assertTrue(confirm > 0 && run.lines.indexOf("saved hrcs_dynaformctrl 1") > confirm, run.lines.toString());
    }

    @Test
    void appFollowsTheEntityType() {
        RunnerCase run = edit("{'set':'entitytype','value':'hr_rpt'}");
        assertEquals("app2", ((DynamicObject) run.value("app")).getPkValue());
        assertNull(edit("{'set':'entitytype','value':null}").value("app"));
    }

    @Test
    void generateSqlWritesTheSelectedRecordsAndNothingWithoutSelection() throws Exception {
        RunnerCase none = new RunnerCase("{" + DATA + "'list':'hrcs_dynaformctrl_list','steps':[{'item':'baritem_generatesql'}]}");
        assertTrue(none.lines.stream().noneMatch(l -> l.startsWith("open url:")), none.lines.toString());
        RunnerCase run = new RunnerCase("{" + DATA + "'list':'hrcs_dynaformctrl_list','steps':[{'select':[1]},{'item':'baritem_generatesql'}]}");
        String url = run.lines.stream().filter(l -> l.startsWith("open url: ")).findFirst().get().substring(10);
        assertTrue(run.saw("success: 导出成功!"));
        String sql = new String(Files.readAllBytes(Paths.get(url)), StandardCharsets.UTF_8);
        assertTrue(sql.contains("VALUES (1, 1, {ts'2024-01-02 03:04:05'}, 1, {ts'2024-01-02 03:04:05'}, 'it''s', 'app1', 'hr_demo');"), sql);
        assertTrue(sql.indexOf("'pos', ' ', '1', '岗位');") < sql.indexOf("INSERT INTO T_HRCS_DYNAFORMFIELD_L"), sql);
    }

    @Test
    void delTipOpensTheRolesAndReturnsTheAnswer() {
        RunnerCase run = new RunnerCase("{'open':'hrcs_entityctrldeltip','params':{'dimRoles':{'11':['r1']}},"
            + "'steps':[{'click':'checkrefdata'},{'click':'btnok'}]}");
        assertTrue(run.lines.stream().anyMatch(l -> l.startsWith("show form: hrcs_dim_rel_rolelist Modal") && l.contains("dimRoles={11=")
            && l.contains("r1")), run.lines.toString());
        assertTrue(run.saw("return data: {\"confirmResult\":\"yes\"}") && run.saw("close"), run.lines.toString());
        RunnerCase closed = new RunnerCase("{'open':'hrcs_entityctrldeltip','steps':[{'close':true}]}");
        assertEquals(1, closed.lines.stream().filter(l -> l.equals("return data: {\"confirmResult\":\"cancel\"}")).count());
        assertEquals(1, closed.lines.stream().filter("close"::equals).count());
    }
}
