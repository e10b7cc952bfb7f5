/*
 * Tests for the field-permission part of the role form. Selecting a business-object node in the
 * field tree lists its fields with "not allow query" and "not allow edit" checkboxes, and more
 * fields can be added through an F7 picker. The page cache "fieldPermCache" must mirror the grid
 * after each change. The tests drive these steps and check the logged enable states and the cache
 * contents.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.hrcs.bussiness.md.FieldPermModel;
import kd.hr.hrcs.bussiness.util.FieldPermInfoJsonUtil;
import kd.hr.hrcs.formplugin.web.RunnerCase;

class AssignedFunctionTreePluginTest {
    /**
     * Combines RoleCase.DATA with a two-field entity and a saved field setting for assignment 77
     * that bans both query and edit of f1.
     */
    private static final String DATA = "'entities':{'hrcs_rolequery':{'f1':'text','f2':'text'},'bos_entityobject':{'id':'text','number':'text'}},"
        + "'data':{" + RoleCase.DATA + ",'bos_entityobject':[{'id':'hrcs_rolequery','number':'hrcs_rolequery'}],'hrcs_userfield':[{'id':5,"
        + "'userrolerealt':77,'entitytype':'hrcs_rolequery','app':'11','entryentity':[{'id':51,'fieldname':'f1','isbanread':'true','isbanwrite':'true'}]}]},"
        + "'open':'hrcs_modifyrole','params':{'roleId':'R1','userRoleRelateId':'77'},";
    /**
     * Node ids take the form entity|entity@app#entity, which points at object hrcs_rolequery under
     * app 11.
     */
    private static final String ENTITY_NODE = "{'tree':'tree_fieldperm','node':'hrcs_rolequery|hrcs_rolequery@11#entity'}";

    @Test
    void focusedObjectFieldsAreListedAddedAndFollowedByTheCache() {
        RunnerCase run = new RunnerCase("{" + DATA + "'steps':[" + ENTITY_NODE + ","
            + "{'op':'selectfields'},{'closed':'perm_choosefieldpage','data':['f2||字段2']},"
            + "{'set':'fieldperm_not_allow_query','row':1,'value':false}]}");
        // f1 is query-banned, so its edit checkbox is disabled.
        assertTrue(run.saw("enable false: fieldperm_not_allow_edit row 0"), run.lines.toString());
        // The F7 excludes f1 because it is already listed.
        assertTrue(run.lines.stream().anyMatch(l -> l.startsWith("show form: bos_listf7") && l.contains("fieldid not in [f1]")));
        // f2 has its query ban cleared, so its edit checkbox is enabled.
        assertTrue(run.saw("enable true: fieldperm_not_allow_edit row 1"));
        // The cache is keyed app@entity, here "11@hrcs_rolequery".
        List<FieldPermModel> cached = FieldPermInfoJsonUtil.fromJsonStr(run.runner.getView().getPageCache().get("fieldPermCache"))
            .get("11@hrcs_rolequery").getFieldPermModelList();
        assertEquals(2, cached.size());
        assertEquals("字段2", cached.get(1).getFiledName());
        assertEquals("false", cached.get(1).getIsBanRead());
        // Clearing the query ban leaves the new field's edit ban set.
        assertEquals("true", cached.get(1).getIsBanWrite());
    }

    @Test
    void choosingFieldsNeedsAFocusedBusinessObject() {
        // An app node is not a business object, so choosing fields is refused and the operation is
        // cancelled.
        RunnerCase run = new RunnerCase("{" + DATA + "'steps':[{'tree':'tree_fieldperm','node':'11#app'},{'op':'selectfields'}]}");
        assertTrue(run.saw("error: 请在左侧选择具体的业务对象"), run.lines.toString());
        assertTrue(run.saw("operation selectfields cancelled"));
    }

    @Test
    void queryBanForcesEditBan() {
        // The edit ban is cleared first and the query ban is then set on the same row.
        RunnerCase run = new RunnerCase("{" + DATA + "'steps':[" + ENTITY_NODE + ","
            + "{'set':'fieldperm_not_allow_edit','row':0,'value':false},{'set':'fieldperm_not_allow_query','row':0,'value':true}]}");
        // Setting the query ban turns the edit ban back on.
        assertEquals(Boolean.TRUE, run.runner.getView().getModel().getValue("fieldperm_not_allow_edit", 0));
    }
}
