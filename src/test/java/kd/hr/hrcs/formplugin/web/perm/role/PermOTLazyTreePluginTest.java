/*
 * Drives the organisation-team lazy tree picker (form hrcs_permotlazytreef7) through scripted
 * steps and checks the tree, selection grid and returned data it reports. Each test builds one
 * script with script(), hands it to RunnerCase, and then inspects the recorded output lines and
 * the view model. The script joins a structure-project list, the shared ORGS fixture with optional
 * extra structure rows, fixed picker params and a step list. The dimValues param preselects team
 * 12 with includeSub, which is why a refused check still leaves one grid row.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.hr.hrcs.formplugin.web.RunnerCase;

class PermOTLazyTreePluginTest {
    /**
     * Four admin orgs form the path G, then G01 and G02, then G0201 under G02, using
     * structlongnumber with '!' separators, all in structure project 1010. Admin group 10 of user
     * 1001 is granted org 11 only, and the tests expect 11 to be the one enabled node. The %s sits
     * after the last structure row so extra rows can be spliced in.
     */
    static final String ORGS = "'haos_adminorghr':[{'id':1,'name':'集团','number':'G'},{'id':11,'name':'财务部','number':'G01'},"
        + "{'id':12,'name':'研发部','number':'G02'},{'id':121,'name':'研发一组','number':'G0201'}],"
        + "'haos_adminorgstructure':[{'id':501,'orgteam':1,'structproject':1010,'structlongnumber':'G','otclassify':1010},"
        + "{'id':502,'orgteam':11,'parentorgteam':1,'structproject':1010,'structlongnumber':'G!G01','otclassify':1010},"
        + "{'id':503,'orgteam':12,'parentorgteam':1,'structproject':1010,'structlongnumber':'G!G02','otclassify':1010},"
        + "{'id':504,'orgteam':121,'parentorgteam':12,'structproject':1010,'structlongnumber':'G!G02!G0201','otclassify':1010}%s],"
        + "'perm_admingroup':[{'id':10,'level':3}],'perm_useradmingroup':[{'id':1,'user':1001,'usergroup':10}],"
        + "'perm_admingrouporg':[{'id':1,'usergroup':10,'org':11,'structproject':1010}]";

    /**
     * extraRows replaces the %s inside ORGS, so each extra row must begin with a comma. The
     * htmlControlKey ends with dimension 900 and project 1010, matching dimId and the fixture's
     * structproject. dimValues is a JSON string nested inside the script, hence the escaped
     * quotes.
     */
    static String script(String projects, String extraRows, String steps) {
        return "{'user':1001,'data':{'haos_structproject':[" + projects + "]," + String.format(ORGS, extraRows) + "},"
            + "'open':'hrcs_permotlazytreef7','params':{'htmlControlKey':'customhtmlteamblock#f1#g1#900#1010',"
            + "'dimensionName':'组织团队','structName':'行政组织','dimId':'900',"
            + "'dimValues':'[{\\'id\\':\\'12\\',\\'name\\':\\'研发部\\',\\'includeSub\\':true}]'},'steps':[" + steps + "]}";
    }

    static final String PROJECT = "{'id':1010,'name':'行政组织'}";

    @Test
    void pickerBuildsTheTreeAndHandsBackTheSelection() {
        // The steps expand root 1 and check 11 twice. They then turn include-subordinates on,
        // check 1 and uncheck 12. Next they search for a name fragment and clear the search,
        // preview all, and confirm with OK.
        RunnerCase run = new RunnerCase(script(PROJECT, "", "{'expand':'1'},{'check':'11'},{'check':'11'},"
            + "{'set':'cbincludesub','value':true},{'check':'1'},{'check':'12','value':false},"
            + "{'search':'searchap','text':'一组'},{'search':'searchap','text':''},{'click':'previewall'},{'click':'btnok'}"));
        assertTrue(run.saw("tree treeview node: 1 集团 (disabled)"), run.lines.toString());
        assertTrue(run.saw("column includesub header 行政组织下级: entryentity"));
        assertTrue(run.saw("tree treeview node: 11 财务部"));
        assertTrue(run.saw("tree treeview node: 12 研发部 (disabled)"));
        assertTrue(run.saw("tree treeview checked: 12"));
        // With include-subordinates on, checking 1 is expected to report the descendants 11, 12
        // and 121 together. Unchecking 12 afterwards then reports 121 as unchecked.
        assertTrue(run.saw("tree treeview checked: 11, 12, 121"));
        assertTrue(run.saw("tree treeview unchecked: 121"));
        assertTrue(run.saw("tree treeview node:     121 研发一组 (disabled)"));
        // The preview opens modally in VIEW for the orgTeam identify, carrying node 11, project
        // type 1010 and isAll=1.
        assertTrue(run.lines.stream().anyMatch(l -> l.startsWith("show form: hrcs_ottreepreview Modal VIEW {identify=orgTeam")
            && l.contains("\"nodeId\":\"11\"") && l.contains("type=1010, isAll=1")));
        // The returned data keeps 11 and 1 but not 12, because 12 was unchecked after the
        // include-subordinates check.
        assertTrue(run.lines.stream().anyMatch(l -> l.startsWith("return data: {\"dimId\":\"900\"")
            && l.contains("\"id\":\"11\"") && l.contains("\"id\":\"1\"") && !l.contains("\"id\":\"12\"")));
        assertTrue(run.saw("close"));
    }

    @Test
    void tooManyDescendantsAreRefusedAndTheGridKept() {
        StringBuilder rows = new StringBuilder();
        // 5001 extra children under 121 push the subtree of 12 past the 5000 limit named in the
        // expected error. Each child gets a unique orgteam id starting at 20000 and a long number
        // below G!G02!G0201.
        for (int i = 0; i < 5001; i++) {
            rows.append(",{'orgteam':").append(20000 + i).append(",'parentorgteam':121,'structproject':1010,'structlongnumber':'G!G02!G0201!X")
                .append(i).append("'}");
        }
        RunnerCase run = new RunnerCase(script(PROJECT, rows.toString(), "{'set':'cbincludesub','value':true},{'check':'12'}"));
        assertTrue(run.saw("error: 当前选择数据量超过5000条，建议分多次授权，或者使用右侧包含下级的功能，只选择根节点，打开包含下级开关。默认用户有下级组织的权限。"),
            run.lines.toString());
        // Only the preselected row remains, so the refused check added nothing to the grid.
        assertEquals(1, run.runner.getView().getModel().getEntryEntity("entryentity").size());
    }

    @Test
    void relyingProjectNamesBothColumnsAndClearAllEmptiesTheGrid() {
        // Project 1010 relies on project 2000, so two subordinate columns are expected, each
        // headed by one project's name. clearall must also uncheck the preselected 12.
        RunnerCase run = new RunnerCase(script("{'id':1010,'name':'项目团队','relyonstructproject':2000},{'id':2000,'name':'行政组织'}", "",
            "{'click':'clearall'}"));
        assertTrue(run.saw("column includesub header 项目团队下级: entryentity"), run.lines.toString());
        assertTrue(run.saw("column admincontainssub header 行政组织下级: entryentity"));
        assertTrue(run.saw("tree treeview unchecked: 12"));
        assertEquals(0, run.runner.getView().getModel().getEntryEntity("entryentity").size());
    }

    @Test
    void rowsHiddenByTheEntrySearchAreStillHandedBack() {
        // The entry search filters the grid by part of the name of 11, and then the focused row 0
        // is deleted. Team 12, hidden by that filter, must still be handed back, while 11 is
        // unchecked in the tree.
        RunnerCase run = new RunnerCase(script(PROJECT, "", "{'expand':'1'},{'check':'11'},{'search':'entrysearchap','text':'财'},"
            + "{'focus':'entryentity','row':0},{'op':'delete'},{'click':'btnok'}"));
        assertTrue(run.saw("tree treeview unchecked: 11"), run.lines.toString());
        assertTrue(run.lines.stream().anyMatch(l -> l.startsWith("return data:") && l.contains("\"id\":\"12\"") && !l.contains("\"id\":\"11\"")));
    }

    @Test
    void treeChecksMadeWhileTheEntrySearchIsOnReachOk() {
        // Both runs search the grid with empty text before changing tree checks. The first expects
        // an uncheck of 11 to be honoured at OK. The second expects descendant 121, added by an
        // include-subordinates check of 12, to reach OK.
        RunnerCase unchecked = new RunnerCase(script(PROJECT, "", "{'expand':'1'},{'check':'11'},{'search':'entrysearchap','text':''},"
            + "{'check':'11','value':false},{'click':'btnok'}"));
        assertTrue(unchecked.lines.stream().anyMatch(l -> l.startsWith("return data:") && !l.contains("\"id\":\"11\"")), unchecked.lines.toString());
        RunnerCase children = new RunnerCase(script(PROJECT, "", "{'search':'entrysearchap','text':''},{'set':'cbincludesub','value':true},"
            + "{'check':'12'},{'click':'btnok'}"));
        assertTrue(children.lines.stream().anyMatch(l -> l.startsWith("return data:") && l.contains("\"id\":\"121\"")), children.lines.toString());
    }
}
