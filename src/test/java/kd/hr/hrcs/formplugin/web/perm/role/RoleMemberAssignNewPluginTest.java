/*
 * Exercises the role member page (hrcs_rolememassign) for role R1. The tests cover adding members
 * from permission files, the refusals of add, opening an assignment's detail, deleting a member,
 * and rows whose relation is gone. script() takes R1's enable flag and roleProperty, and appends
 * extra after hrcs_userrolerelat, so extra must begin with a comma. ALLOWED gives user 1001 role
 * RA with the hrcs_rolequery permission item that add is expected to need.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Console;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.util.PermRoleUtil;
import kd.hr.hrcs.formplugin.web.RunnerCase;

class RoleMemberAssignNewPluginTest {
    private static String script(String role, String property, String extra, String steps) {
        // Relation 31 links user 1002 and file 21 to R1, so each run starts with one member row.
        // File 23 of user 1004 is free to be picked.
        return "{'user':1001,'data':{'bos_user':[{'id':1001,'name':'管理员'},{'id':1002,'name':'张三'},{'id':1004,'name':'王五'}],"
            + "'perm_role':[{'id':'R1','name':'角色一','enable':'" + role + "'}],"
            + "'hrcs_userpermfile':[{'id':21,'user':1002},{'id':23,'user':1004}],"
            + "'hrcs_userrolerelat':[{'id':31,'user':1002,'permfile':21,'role':'R1','customenable':'0'}]" + extra + "},"
            + "'open':'hrcs_rolememassign','params':{'roleId':'R1','roleProperty':'" + property + "','viewStatus':'1'},'steps':" + steps + "}";
    }

    private static final String ALLOWED = ",'perm_userrole':[{'user':1001,'role':'RA'}],"
        + "'perm_rolepermdetail':[{'role':'RA','app':'hrcs','entity':'hrcs_rolequery','permitem':'80513208000000ac'}]";

    @Test
    void pickedPermissionFilesBecomeMembersForThirtySixMonths() {
        // Add opens a list F7 that filters out the current user, and its close callback returns
        // permission file 23.
        RunnerCase run = new RunnerCase(script("1", "0", ALLOWED, "[{'item':'add'},{'closed':'hrcs_userpermfile','data':[23]}]"));
        assertTrue(run.lines.stream().anyMatch(l -> l.startsWith("show form: bos_listf7") && l.contains("user != 1001")), run.lines.toString());
        assertEquals(2, run.runner.getView().getModel().getEntryRowCount("memberentry"));
        assertTrue(run.lines.stream().anyMatch(l -> l.startsWith("store: added hrcs_userrolerelat") && l.contains("\"permfile\":23")));
        DynamicObject member = Store.get().query("hrcs_userrolerelat", new QFilter[] {new QFilter("permfile", "=", 23L)}, null).get(0);
        // The new member's validity is expected to end 36 months after its start, as computed by
        // PermRoleUtil.dateIncreaseByMonth.
        assertEquals(PermRoleUtil.dateIncreaseByMonth(member.getDate("validstart"), 36), member.getDate("validend"));
    }

    @Test
    void customPropertyRoleOpensTheAssignmentDetail() {
        // roleProperty 1 sends the picked file to the detail form instead of storing a relation
        // directly.
        RunnerCase run = new RunnerCase(script("1", "1", ALLOWED, "[{'item':'add'},{'closed':'hrcs_userpermfile','data':[23]}]"));
        assertTrue(run.lines.stream().anyMatch(l -> l.startsWith("show form: hrcs_rolememassigndetail")), run.lines.toString());
        assertFalse(run.lines.stream().anyMatch(l -> l.startsWith("store: added")));
    }

    @Test
    void addIsRefusedForDisabledRoleRoleInModificationOrWithoutPermission() {
        assertTrue(new RunnerCase(script("0", "0", ALLOWED, "[{'item':'add'}]")).saw("tip: 该角色为禁用状态，不允许修改角色"));
        // A lock on modifying R1 is injected by inserting a 'locks' key before 'steps'.
        RunnerCase locked = new RunnerCase(script("1", "0", ALLOWED, "[{'item':'add'}]").replace("'steps'", "'locks':['mutex/perm_role/modify/R1'],'steps'"));
        assertTrue(locked.saw("tip: 当前角色在修改中，不允许分配成员"), locked.lines.toString());
        // An empty extra drops ALLOWED, so user 1001 lacks the item, gets the error and no form is
        // shown.
        RunnerCase denied = new RunnerCase(script("1", "0", "", "[{'item':'add'}]"));
        assertTrue(denied.saw("error: 您没有通用角色“分配”操作的功能权限。"));
        assertFalse(denied.lines.stream().anyMatch(l -> l.startsWith("show form:")));
    }

    @Test
    void setupOpensTheDetailAndDeleteRemovesTheMember() {
        // Row 0 is relation 31; setup opens its detail by relationId, and deleteentry removes both
        // the row and the stored relation.
        RunnerCase run = new RunnerCase(script("1", "0", ALLOWED, "[{'focus':'memberentry','row':0},{'op':'donothing_setup'},{'op':'deleteentry'}]"));
        assertTrue(run.lines.stream().anyMatch(l -> l.startsWith("show form: hrcs_rolememassigndetail") && l.contains("relationId=31")), run.lines.toString());
        assertEquals(0, run.runner.getView().getModel().getEntryRowCount("memberentry"));
        assertTrue(run.lines.stream().anyMatch(l -> l.startsWith("store: removed hrcs_userrolerelat {\"id\":31")));
    }

    @Test
    void aGoneAssignmentIsNeitherDeletedNorOpened() {
        RunnerCase run = new RunnerCase(script("1", "0", ALLOWED, "[{'focus':'memberentry','row':0}]"));
        // Deleting relation 31 behind the focused row, then invoking operations directly on the
        // view, simulates a stale row. Results of these direct calls are read from
        // Console.lines().
        Store.get().delete("hrcs_userrolerelat", 31L);
        run.runner.getView().invokeOperation("deleteentry");
        run.runner.getView().invokeOperation("donothing_setup");
        assertTrue(Console.lines().contains("error: 删除失败！"), Console.lines().toString());
        assertEquals(1, run.runner.getView().getModel().getEntryRowCount("memberentry"));
        assertTrue(Console.lines().contains("message: 当前分配记录已取消，将刷新当前页面"));
        assertFalse(Console.lines().stream().anyMatch(l -> l.startsWith("show form: hrcs_rolememassigndetail")));
    }

    @Test
    void withoutRoleIdNoOtherRoleMembersAreShown() {
        // With roleId removed from the params, relation 32 of the other role must not show up
        // either.
        RunnerCase run = new RunnerCase(script("1", "0", ",'perm_role':[{'id':'1=UYGP=CQ7+O','name':'其他'}],"
            + "'hrcs_userrolerelat':[{'id':32,'user':1004,'permfile':23,'role':'1=UYGP=CQ7+O','customenable':'0'}]", "[]")
            .replace("'roleId':'R1',", ""));
        assertEquals(0, run.runner.getView().getModel().getEntryRowCount("memberentry"), run.lines.toString());
    }
}
