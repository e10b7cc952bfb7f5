package kd.hr.hrcs.formplugin.web.perm.ot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.hr.hrcs.formplugin.web.RunnerCase;

class OTTreePreviewPluginTest {
    private static final String DATA = "'user':1001,'entities':{'haos_adminorghr':{'name':'text'},'perm_admingroup':{'level':'long'}},"
        + "'data':{'haos_structproject':[{'id':1010,'name':'行政组织'},{'id':2000,'name':'项目团队','relyonstructproject':1010}],"
        + "'haos_adminorghr':[{'id':100,'name':'总部'},{'id':101,'name':'财务部'},{'id':102,'name':'会计组'},{'id':103,'name':'人事部'},{'id':200,'name':'项目一'},{'id':201,'name':'小组'}],"
        + "'haos_adminorgstructure':[{'id':1,'orgteam':100,'structlongnumber':'A','structproject':1010,'otclassify':1010},"
        + "{'id':2,'orgteam':101,'parentorgteam':100,'structlongnumber':'A!B','structproject':1010,'otclassify':1010},"
        + "{'id':3,'orgteam':102,'parentorgteam':101,'structlongnumber':'A!B!C','structproject':1010,'otclassify':1010},"
        + "{'id':4,'orgteam':103,'parentorgteam':100,'structlongnumber':'A!D','structproject':1010,'otclassify':1010},"
        + "{'id':5,'orgteam':200,'parentorgteam':100,'structlongnumber':'A!P','structproject':2000,'otclassify':1020},"
        + "{'id':6,'orgteam':201,'parentorgteam':200,'structlongnumber':'A!P!Q','structproject':2000,'otclassify':1020}],"
        + "'perm_admingroup':[{'id':3,'level':3}],'perm_useradmingroup':[{'id':1,'user':1001,'usergroup':3}],"
        + "'perm_admingrouporg':[{'id':1,'usergroup':3,'org':101,'structproject':1010}]},'open':'hrcs_ottreepreview','status':'VIEW',";

    /** One assigned node; its quotes (`) are written escaped inside the script's "nodes" text. */
    private static String node(String id, String otSub, String crossOtSub) {
        return ("{`nodeId`:`" + id + "`,`nodeName`:`n" + id + "`,`otSub`:`" + otSub + "`,`crossOtSub`:`" + crossOtSub
            + "`,`currentstructproject`:`1010`}").replace("`", "\\u0022");
    }

    private static RunnerCase run(String project, String isAll, String nodes, String steps) {
        return new RunnerCase("{" + DATA + "'params':{'identify':'orgTeam','fromStructProject':'" + project + "','isAll':'" + isAll
            + "','nodes':'[" + nodes + "]'},'steps':[" + steps + "]}");
    }

    private static TreeNode node(RunnerCase run, String id) {
        return run.runner.getView().<TreeView>getControl("treeview").getRoot().getTreeNode(id);
    }

    @Test
    void singleRootLoadsChildrenGreyedWithoutPermission() {
        RunnerCase run = run("1010", "0", node("100", "1", "0"), "{'expand':'100'},{'expand':'101'}");
        assertTrue(run.saw("tree treeview node: 100 n100") && run.saw("tree treeview node: 101 财务部"), run.lines.toString());
        assertTrue(run.saw("tree treeview node: 103 人事部 (disabled)") && run.saw("tree treeview node: 102 会计组"), run.lines.toString());
    }

    @Test
    void allAssignedNodesStartAtTheirLongestCommonPath() {
        RunnerCase run = run("1010", "1", node("101", "0", "0") + "," + node("102", "0", "0"), "{'expand':'101'}");
        assertTrue(run.saw("tree treeview node: 101 财务部"), run.lines.toString());
        assertTrue(run.saw("tree treeview node: 102 会计组") && !run.saw("tree treeview node: 103 人事部 (disabled)"), run.lines.toString());
    }

    @Test
    void ordinaryTreeLetsEveryNonLeafChildExpand() {
        RunnerCase run = run("1010", "0", node("100", "0", "1"), "{'expand':'100'}");
        assertNotNull(node(run, "101").getChildren(), run.lines.toString());
        assertNull(node(run, "103").getChildren());
    }

    @Test
    void relyOnTreeExpandsAChildOnlyWithinTheAssignedRange() {
        RunnerCase run = run("2000", "0", node("100", "1", "0"), "{'expand':'100'}");
        assertTrue(run.saw("tree treeview node: 200 项目一 (disabled)") && !run.saw("tree treeview node: 101 财务部"), run.lines.toString());
        assertNotNull(node(run, "200").getChildren());
    }

    @Test
    void projectTeamUnderTheAssignedOrgOfTheReliedOnStructureExpands() {
        RunnerCase run = run("2000", "0", node("100", "1", "1"), "{'expand':'100'},{'expand':'200'}");
        assertTrue(run.saw("tree treeview node: 201 小组 (disabled)"), run.lines.toString());
    }

    @Test
    void bizOrgAndCommonTreesRootAtTheirOwnLongNumbers() {
        RunnerCase biz = new RunnerCase("{'entities':{'bos_org':{'name':'text'},'bos_org_structure':{'org':'basedata:bos_org',"
            + "'parent':'basedata:bos_org','longnumber':'text'}},'data':{'bos_org':[{'id':1,'name':'集团'},{'id':2,'name':'华东'},"
            + "{'id':3,'name':'上海'}],'bos_org_structure':[{'id':11,'org':1,'longnumber':'1'},{'id':12,'org':2,'parent':1,'longnumber':'1!2'},"
            + "{'id':13,'org':3,'parent':2,'longnumber':'1!2!3'}]},'open':'hrcs_ottreepreview','status':'VIEW','params':{'identify':'bizOrg',"
            + "'isAll':'1','tips':'x','nodes':'[" + node("2", "1", "0") + "," + node("3", "1", "0") + "]'}}");
        assertTrue(biz.saw("tree treeview node: 2 华东"), biz.lines.toString());
        RunnerCase common = new RunnerCase("{'entities':{'hrcs_tree':{'name':'text','parent':'long','longnumber':'text'}},"
            + "'data':{'hrcs_tree':[{'id':1,'name':'根','longnumber':'01'},{'id':2,'name':'甲','parent':1,'longnumber':'01.02'},"
            + "{'id':3,'name':'乙','parent':2,'longnumber':'01.02.03'},{'id':4,'name':'丙','parent':2,'longnumber':'01.02.04'}]},"
            + "'open':'hrcs_ottreepreview','status':'VIEW','params':{'identify':'common','entityNumber':'hrcs_tree','isAll':'1','tips':'x',"
            + "'nodes':'[" + node("3", "1", "0") + "," + node("4", "1", "0") + "]'}}");
        assertTrue(common.saw("tree treeview node: 2 甲"), common.lines.toString());
    }
}
