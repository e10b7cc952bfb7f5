/*
 * Exercises the new role page (hrcs_newrole), opened by user 1001 over RoleCase.DATA. The tests
 * cover creating a role with functions and an open scope, refusing scope rows without an admin
 * group, and dropping function nodes removed before close. open() varies only the steps, and
 * results are read from the output lines, the view model and the Store.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.host.Store;
import kd.hr.hrcs.formplugin.web.RunnerCase;

class RoleFuntionNewAssignEditTest {
    private static RunnerCase open(String steps) {
        return new RunnerCase("{'user':1001,'data':{" + RoleCase.DATA + "},'open':'hrcs_newrole','steps':" + steps + "}");
    }

    @Test
    void newRoleIsCreatedWithItsFunctionsAndScope() {
        // Only P2 of hrcs_rolequery is picked; checkrelate is expected to add its related P1,
        // giving the two permission details checked below.
        RunnerCase run = open("[{'set':'rolenumber','value':'R009'},{'set':'rolename','value':'新角色'},{'set':'roletype','value':'1'},"
            + "{'set':'usescope','value':'2'},{'op':'newentry'},{'set':'admingroup','row':0,'value':62},"
            + "{'check':'P2|hrcs_rolequery@11#permitem','tree':'tree_allfunctionperm'},{'click':'btn_addnode'},{'click':'checkrelate'},"
            + "{'click':'btnsave'}]");
        // createadmingrp defaults to 61, the group of user 1001.
        assertEquals(61L, run.runner.getView().getModel().getDataEntity().getLong("createadmingrp.id"));
        assertEquals("张三", run.runner.getView().getModel().getValue("users", 0));
        assertTrue(run.saw("success: 角色新增成功。") && run.saw("close"), run.lines.toString());
        // The new role's id is generated, so it is found through its number R009.
        String roleId = Store.get().query("perm_role", new QFilter[] {new QFilter("number", "=", "R009")}, null).get(0).getString("id");
        assertEquals("2", Store.get().find("hrcs_role", roleId).getString("usescope"));
        assertEquals(2, Store.get().query("perm_rolepermdetail", new QFilter[] {new QFilter("role", "=", roleId)}, null).size());
        assertEquals(62L, Store.get().query("hrcs_roleopenscope", new QFilter[] {new QFilter("roleid", "=", roleId)}, null).get(0)
            .getLong("admingroup.id"));
    }

    @Test
    void scopeRowsNeedAnAdminGroup() {
        // Clearing createadmingrp first makes newentry refuse to add a scope row.
        RunnerCase run = open("[{'set':'createadmingrp','value':null},{'item':'newentry'}]");
        assertTrue(run.saw("tip: 请选择所属管理员组"), run.lines.toString());
        assertEquals(0, run.runner.getView().getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void removedNodesLeaveTheTreeAndClosingAsksFirst() {
        RunnerCase run = open("[{'check':'ent1|ent1@11#entity','tree':'tree_allfunctionperm'},{'click':'btn_addnode'},"
            + "{'check':'ent1|ent1@11#entity','tree':'tree_funcperm'},{'click':'btn_delnode'},{'close':true},{'answer':'No'},"
            + "{'close':true},{'answer':'Yes'}]");
        // The node line must appear exactly once: drawn after btn_addnode and not drawn again
        // after btn_delnode.
        int added = run.lines.indexOf("tree tree_funcperm node:       ent1|ent1@11#entity 员工");
        assertTrue(added > 0 && run.lines.lastIndexOf("tree tree_funcperm node:       ent1|ent1@11#entity 员工") == added, run.lines.toString());
        // Closing twice asks twice; No keeps the page, Yes closes it, and nothing reaches the
        // Store.
        assertEquals(2, run.lines.stream().filter("confirm: 数据已经改变，是否继续退出？"::equals).count());
        assertEquals(1, run.lines.stream().filter("close"::equals).count());
        assertFalse(run.lines.stream().anyMatch(l -> l.startsWith("store:")));
    }
}
