/*
 * Tests for the form that assigns roles to a user's permission file. run builds a script that
 * seeds user 1001 with department 20, permission file 7, roles 55 and 56 with their creating admin
 * groups, and an existing assignment 900 of role 55. The script then opens the form for file 7 and
 * plays the given steps. forbidden sets the user's disabled flag, extra appends data lists, and
 * top inserts script keys such as locks. Tests read the logged lines, the form model, Store
 * records and MutexHelper locks.
 */
package kd.hr.hrcs.formplugin.web.perm.permfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.operate.MutexHelper;
import kd.bos.host.Console;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.hr.hrcs.formplugin.web.RunnerCase;

class HRUserAssignRolePluginTest {
    /**
     * Without these records the user lacks the assign right that the toolbar checks.
     */
    private static final String RIGHT = "'perm_userrole':[{'id':1,'user':1001,'role':'admin'}],"
        + "'perm_rolepermdetail':[{'id':1,'role':'admin','app':'hrcs','entity':'hrcs_permfilequery','permitem':'80513208000000ac'}]";

    private static RunnerCase run(String forbidden, String extra, String steps) {
        // Delegates with no extra top-level keys.
        return run(forbidden, extra, "", steps);
    }

    private static RunnerCase run(String forbidden, String extra, String top, String steps) {
        // top is placed right after the user key, so it must end with a comma.
        return new RunnerCase("{'user':1001," + top + "'entities':{'bos_user':{'name':'text','number':'text','isforbidden':'boolean',"
            + "'entryentity':{'dpt':'long','ispartjob':'boolean'}},'perm_admingroup':{'longnumber':'text'}},"
            + "'data':{'bos_user':[{'id':1001,'name':'张三','number':'U1','isforbidden':" + forbidden + ",'entryentity':[{'dpt':20}]}],"
            + "'hrcs_userpermfile':[{'id':7,'user':1001,'org':1,'permfileenable':'1'}],"
            + "'perm_role':[{'id':'55','name':'薪酬专员','enable':'1'},{'id':'56','name':'招聘专员','enable':'1'}],"
            + "'perm_admingroup':[{'id':3,'longnumber':'A'},{'id':4,'longnumber':'A!B'}],'perm_useradmingroup':[{'id':1,'user':1001,'usergroup':4}],"
            + "'hrcs_role':[{'id':'55','property':'0','createadmingrp':3},{'id':'56','property':'0','createadmingrp':4}],"
            + "'hrcs_userrolerelat':[{'id':900,'permfile':7,'role':'55','customenable':'0','createtime':'2024-01-02 03:04:05','creator':1001}]"
            + extra + "},'open':'hrcs_userassignrole','params':{'permfileId':7},'steps':[" + steps + "]}");
    }

    @Test
    void showsTheFileAndAssignsAPickedRoleForThirtySixMonths() {
        // The steps press add and then close the role picker with role 56 chosen.
        RunnerCase run = run("false", "," + RIGHT, "{'item':'baradd'},{'closed':'hrcs_rolelist','data':['56']}");
        assertTrue(run.saw("text 张三: lblname") && run.saw("visible false: validstart") && run.saw("visible false: flexgroup"), run.lines.toString());
        // maindep comes from the dpt of the user's entry row.
        assertEquals(20L, ((kd.bos.dataentity.entity.DynamicObject) run.value("maindep")).getPkValue());
        // The picker opens modal, filtered to enabled roles with id 56.
        assertTrue(run.lines.stream().anyMatch(l -> l.startsWith("show form: hrcs_roletreelistf7 Modal")
            && l.endsWith("filters [perm_role.enable = 1 and (id in [56])]")), run.lines.toString());
        // Two rows: the existing assignment 900 plus the new one.
        assertEquals(2, run.runner.getView().getModel().getEntryRowCount("rolelist"));
        // The Store gave the new assignment id 1000001.
        kd.bos.dataentity.entity.DynamicObject saved = Store.get().find("hrcs_userrolerelat", 1000001L);
        assertEquals("56", saved.getString("role.id"));
        // Milliseconds are divided by 86400000 to get days, then by 30 for approximate months. 36
        // months is about 1096 days, which gives 36, and the 35 to 36 range absorbs month lengths.
        long months = (saved.getDate("validend").getTime() - saved.getDate("validstart").getTime()) / 86400000L / 30;
        assertTrue(months >= 35 && months <= 36, String.valueOf(months));
    }

    @Test
    void forbiddenUserOrMissingRightCancelsTheToolbar() {
        RunnerCase forbidden = run("true", "," + RIGHT, "{'item':'baradd'}");
        // The tip must appear exactly twice, and no form may open.
        assertEquals(2, forbidden.lines.stream().filter("tip: 该用户为禁用状态或权限档案为失效状态，不允许分配角色"::equals).count());
        assertFalse(forbidden.lines.stream().anyMatch(l -> l.startsWith("show form:")), forbidden.lines.toString());
        // Without RIGHT the add button reports the missing right instead.
        RunnerCase noRight = run("false", "", "{'item':'baradd'}");
        assertTrue(noRight.saw("error: 无“用户权限档案”的“分配”权限，请联系管理员。"), noRight.lines.toString());
        assertFalse(noRight.lines.stream().anyMatch(l -> l.startsWith("show form:")), noRight.lines.toString());
    }

    @Test
    void aRoleUnderModificationIsNotAssigned() {
        // The locks key holds the modify lock on role 56, so picking it shows a tip and adds no
        // row.
        RunnerCase run = run("false", "", "'locks':['mutex/perm_role/modify/56'],", "{'op':'assign'},{'closed':'hrcs_rolelist','data':['56']}");
        assertTrue(run.saw("tip: 当前角色在修改中，不允许分配成员"), run.lines.toString());
        assertEquals(1, run.runner.getView().getModel().getEntryRowCount("rolelist"));
    }

    @Test
    void deleteEntryRemovesTheSelectedAssignments() {
        // deleteentry with nothing selected only shows a tip. After row 0 is focused, bardel
        // deletes that row and removes assignment 900 from the Store.
        RunnerCase run = run("false", "," + RIGHT, "{'op':'deleteentry'},{'focus':'rolelist','row':0},{'item':'bardel'}");
        assertTrue(run.saw("tip: 请选择要执行的数据") && run.saw("deleted rows rolelist [0]"), run.lines.toString());
        assertTrue(run.lines.stream().anyMatch(l -> l.startsWith("store: removed hrcs_userrolerelat {\"id\":900")), run.lines.toString());
    }

    @Test
    void setupOpensTheDetailOrRefreshesWhenTheAssignmentIsGone() {
        RunnerCase run = run("false", "", "{'focus':'rolelist','row':0},{'op':'donothing_setup'}");
        // The detail page opens in a new tab for assignment 900 and reports back through the named
        // callback.
        assertTrue(run.lines.stream().anyMatch(l -> l.startsWith("show form: hrcs_userassignroledetail MainNewTabPage")
            && l.contains("userRoleRelateId=900") && l.endsWith("callback=hrcs_userassignroledetail")), run.lines.toString());
        FormView view = run.runner.getView();
        // Once the assignment is deleted, the same operation shows a message box instead of the
        // page.
        Store.get().delete("hrcs_userrolerelat", 900L);
        view.invokeOperation("donothing_setup");
        view.answer("OK");
        assertTrue(Console.lines().contains("message: 当前分配记录已取消，将刷新当前页面"), Console.lines().toString());
        // The absence of this error proves that a box was there to answer.
        assertFalse(Console.lines().contains("error: no confirm box to answer"), Console.lines().toString());
    }

    @Test
    void roleLinkOpensTheRoleOnceThenActivatesIt() {
        // The link is clicked twice: the role page opens once, and the second click activates the
        // page keyed by file, role and page.
        RunnerCase run = run("false", "", "{'hyperlink':'roleid','grid':'rolelist'},{'hyperlink':'roleid','grid':'rolelist'}");
        assertEquals(1, run.lines.stream().filter(l -> l.startsWith("show form: hrcs_modifyrole MainNewTabPage")).count(), run.lines.toString());
        assertTrue(run.saw("client action: activate 7|55|page1"), run.lines.toString());
    }

    @Test
    void aRolePickedForTheDetailPageStaysLockedUntilItCloses() {
        // This extra hrcs_role data for role 56 makes the pick open the detail page.
        RunnerCase run = run("false", "," + RIGHT + ",'hrcs_role':[{'id':'56','property':'1'}]",
            "{'item':'baradd'},{'closed':'hrcs_rolelist','data':['56']}");
        assertTrue(run.lines.stream().anyMatch(l -> l.startsWith("show form: hrcs_userassignroledetail")), run.lines.toString());
        // The modify lock on role 56 is held while the detail page is open and is released when
        // that page closes.
        assertTrue(MutexHelper.isLocked("perm_role", "56", "modify"));
        run.runner.getView().closed("hrcs_userassignroledetail", null);
        assertFalse(MutexHelper.isLocked("perm_role", "56", "modify"));
    }
}
