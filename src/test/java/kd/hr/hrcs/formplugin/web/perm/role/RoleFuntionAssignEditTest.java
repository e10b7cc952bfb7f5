/*
 * Exercises the role modify page (hrcs_modifyrole) for role R1: viewing, switching to edit,
 * changing name and functions, saving, and the guards that refuse modify or save. open() wraps
 * RoleCase.DATA with a user id, optional extra script keys and a step list. extra must end with a
 * comma because it sits straight before the 'open' key. Assertions read the runner's output lines,
 * the view's status and model, and the Store.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.host.Store;
import kd.hr.hrcs.formplugin.web.RunnerCase;

class RoleFuntionAssignEditTest {
    private static RunnerCase open(String user, String extra, String steps) {
        return new RunnerCase("{'user':" + user + ",'data':{" + RoleCase.DATA + "}," + extra
            + "'open':'hrcs_modifyrole','params':{'roleId':'R1'},'steps':" + steps + "}");
    }

    @Test
    void roleIsViewedModifiedAndSavedBackToView() {
        RunnerCase run = open("1001", "", "[{'item':'modify'},{'set':'rolename','value':' 角色二 '},"
            + "{'check':'ent1|ent1@11#entity','tree':'tree_allfunctionperm'},{'click':'btn_addnode'},{'item':'btnsave'}]");
        // The page opens in VIEW and the modify item moves it to EDIT, so the VIEW line must come
        // first.
        assertTrue(run.lines.indexOf("status: VIEW") < run.lines.indexOf("status: EDIT"), run.lines.toString());
        // The member panel is expected to be embedded in memberpanel with roleProperty 1, taken
        // from R1's hrcs_role row, and viewStatus 1.
        assertTrue(run.saw("show form: hrcs_rolememassign InContainer@memberpanel ADDNEW {roleId=R1, roleProperty=1, viewStatus=1}"));
        // users1 row 0 shows user 1002, the member of group 62 that R1's assign scope lists.
        assertEquals("张三", run.runner.getView().getModel().getValue("users1", 0));
        assertTrue(run.saw("tree tree_funcperm node:       ent1|ent1@11#entity 员工"));
        assertTrue(run.saw("success: 保存成功。"));
        assertEquals(OperationStatus.VIEW, run.runner.getView().getFormShowParameter().getStatus());
        // The name was entered with surrounding spaces, so the stored name must be trimmed.
        assertEquals("角色二", Store.get().find("perm_role", "R1").getString("name"));
        assertTrue(run.lines.stream().anyMatch(l -> l.startsWith("store: added perm_rolepermdetail") && l.contains("\"entity\":\"ent1\"")));
    }

    @Test
    void withoutRoleIdTheFormDoesNotOpen() {
        RunnerCase run = new RunnerCase("{'data':{" + RoleCase.DATA + "},'open':'hrcs_modifyrole','steps':[]}");
        assertTrue(run.saw("not opened: 角色不存在"), run.lines.toString());
    }

    @Test
    void modifyIsRefusedForDisabledRoleWithoutPermissionOrWhileLocked() {
        // Flips R1's enable flag to 0 by replacing an exact substring of the whole script; only
        // R1's row has enable '1' followed by issystem.
        RunnerCase disabled = new RunnerCase(("{'user':1001,'data':{" + RoleCase.DATA + "},'open':'hrcs_modifyrole','params':{'roleId':'R1'},"
            + "'steps':[{'item':'modify'}]}").replace("'enable':'1','issystem'", "'enable':'0','issystem'"));
        assertTrue(disabled.saw("tip: 该角色为禁用状态，不允许修改角色"), disabled.lines.toString());
        // User 1003 belongs to no admin group in DATA.
        RunnerCase stranger = open("1003", "", "[{'item':'modify'}]");
        assertTrue(stranger.saw("tip: 您没有角色的修改权限"), stranger.lines.toString());
        // The lock key combines the assign mutex of hrcs_role with R1's name; the extra fragment
        // ends in a comma to sit before 'open'.
        RunnerCase locked = open("1001", "'locks':['mutex/hrcs_role/assign/角色一'],", "[{'item':'modify'}]");
        assertTrue(locked.saw("tip: 该角色正在修改中或者正在分配成员，不允许修改角色"), locked.lines.toString());
        for (RunnerCase run : new RunnerCase[] {disabled, stranger, locked}) {
            assertFalse(run.saw("status: EDIT"));
        }
    }

    @Test
    void saveIsRefusedForEmptyOrTakenNameAndBadRoleTypes() {
        // Each case holds the field, its value as a script literal (null clears the field) and the
        // expected message. The taken name belongs to R2, and six role types exceed the five
        // allowed.
        String[][] cases = {{"rolename", "''", "tip: 角色名称不能为空"}, {"rolename", "'角色乙'", "tip: 角色名称已存在"},
            {"roletype", "null", "error: “角色类型”字段请至少选中一种。"}, {"roletype", "'1,2,3,4,5,6'", "error: “角色类型”长度过长，建议勾选不超过5项。"}};
        for (String[] c : cases) {
            RunnerCase run = open("1001", "", "[{'item':'modify'},{'set':'" + c[0] + "','value':" + c[1] + "},{'item':'btnsave'}]");
            assertTrue(run.saw(c[2]), c[2] + " " + run.lines);
            assertFalse(run.saw("success: 保存成功。"));
        }
    }

    @Test
    void closingAfterFunctionChangesAsksAndYesCloses() {
        RunnerCase run = open("1001", "", "[{'item':'modify'},{'check':'ent1|ent1@11#entity','tree':'tree_allfunctionperm'},"
            + "{'click':'btn_addnode'},{'close':true},{'answer':'Yes'}]");
        // The unsaved function change must trigger the confirm, and only the Yes answer leads to
        // close.
        assertTrue(run.lines.indexOf("confirm: 数据已经改变，是否继续退出？") < run.lines.indexOf("close"), run.lines.toString());
    }

    @Test
    void searchFiltersTheLeftTreeAndEmptyTextRestoresIt() {
        RunnerCase run = open("1001", "", "[{'search':'searchap','text':'员工'},{'search':'searchap','text':''}]");
        // search is the first tree clear logged after VIEW, found by offsetting the sublist index;
        // restore is the last clear. The lines between them are the filtered tree.
        int view = run.lines.indexOf("status: VIEW");
        int search = view + run.lines.subList(view, run.lines.size()).indexOf("tree tree_allfunctionperm cleared");
        int restore = run.lines.lastIndexOf("tree tree_allfunctionperm cleared");
        assertTrue(search < restore, run.lines.toString());
        java.util.List<String> found = run.lines.subList(search, restore);
        assertTrue(found.contains("tree tree_allfunctionperm node:       ent1|ent1@11#entity 员工"), found.toString());
        assertFalse(found.stream().anyMatch(l -> l.contains("角色查询")));
        assertTrue(run.lines.subList(restore, run.lines.size()).stream().anyMatch(l -> l.contains("角色查询")));
    }

    @Test
    void onlyAnAncestorAdminGroupMayModifyAnotherGroupsRole() {
        // Makes R1 owned by group 62 with usescope 0; user 1001's group 61 (G1) is a parent of
        // G1!G2, so modify is allowed.
        String ownedByG2 = "{'user':1001,'data':{" + RoleCase.DATA.replace("'usescope':'1','createadmingrp':61", "'usescope':'0','createadmingrp':62")
            + "},'open':'hrcs_modifyrole','params':{'roleId':'R1'},'steps':[{'item':'modify'}]}";
        assertTrue(new RunnerCase(ownedByG2).saw("status: EDIT"));
        // Changing 61's longnumber to G keeps it a plain string prefix of G1!G2 but not a parent
        // along the '!' path, and modify must then be refused.
        RunnerCase prefixOnly = new RunnerCase(ownedByG2.replace("'longnumber':'G1','level'", "'longnumber':'G','level'"));
        assertTrue(prefixOnly.saw("tip: 您没有角色的修改权限"), prefixOnly.lines.toString());
    }
}
