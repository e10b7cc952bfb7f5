/*
 * Checks two helpers. The first test binds a TreeView to a RunnerCase view and records what the
 * charge tree writes to Console while it is built and expanded. The second checks the strategy
 * types and inherited orgs that ManageStrategyServiceHelper works out from a three-level admin org
 * chain and its business types, and the change-detail form it opens.
 */
package kd.hr.hrcs.formplugin.web.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeView;
import kd.bos.host.Console;
import kd.bos.host.Store;
import kd.hr.hrcs.formplugin.web.RunnerCase;

class PermTreeAndStrategyTest {
    /**
     * Admin group 10 grants user 1 apps 11 and 12. Apps 11, 12 and 13 all sit in HR cloud 21.
     * Cloud 22 is not listed in hrcs_hrcloud, and app 12 is listed in hrcs_entityforbid.
     */
    private static final String PERM = "{'user':1,'open':'x','data':{'perm_useradmingroup':[{'user':1,'usergroup':10}],"
        + "'perm_admingroupapp':[{'usergroup':10,'app':'11'},{'usergroup':10,'app':'12'}],'hrcs_hrcloud':[{'id':21}],"
        + "'bos_devportal_bizcloud':[{'id':21,'name':'HR云','sequence':1},{'id':22,'name':'财务云','sequence':2}],"
        + "'bos_devportal_bizapp':[{'id':11,'name':'薪酬','bizcloud':21,'sequence':2},{'id':12,'bizcloud':21,'sequence':1},"
        + "{'id':13,'bizcloud':21,'sequence':3}],'hrcs_entityforbid':[{'app':'12'}]}}";

    @Test
    void cloudTreeOfGrantedHRCloudsAndGrantedAppsOnExpand() {
        RunnerCase run = new RunnerCase(PERM);
        TreeView tree = new TreeView();
        tree.setKey("tree");
        tree.setView(run.runner.getView());
        HRPermChargeTreeServiceHelper helper = new HRPermChargeTreeServiceHelper(tree);
        // Counting Console lines first lets the check cover only what the helper writes below.
        int from = Console.lines().size();
        helper.reBuildWholeTree();
        // Expanding cloud node 21 adds app 11 alone: app 12 is forbidden and app 13 is not
        // granted. The later expand of the root node 1010 adds no line.
        helper.handleExpandNodeClick("1_split_21");
        helper.handleExpandNodeClick("1010");
        assertEquals(Arrays.asList("tree tree cleared", "tree tree node: 1010 全部", "tree tree node:   1_split_21 HR云",
            "tree tree focus: 1010", "tree tree node: 2_split_11 薪酬"), Console.lines().subList(from, Console.lines().size()));
    }

    /**
     * The entities map makes parent and orgtype references, so org 5's parent is 6, whose parent
     * is 7, the top. Org 5 alone has business type 9 enabled. Business object 100 has types 9 and
     * 8.
     */
    private static final String ORGS = "{'open':'x','entities':{'bos_adminorg':{'parent':'basedata:bos_adminorg',"
        + "'orgtype':'basedata:bos_adminorgtype'},'bos_adminorgtype':{'adminorgtypestd':'basedata:bos_adminorgtypestd'}},"
        + "'data':{'bos_adminorgtype':[{'id':31,'adminorgtypestd':3},{'id':32,'adminorgtypestd':1020},{'id':33,'adminorgtypestd':1010}],"
        + "'bos_adminorg':[{'id':5,'parent':6,'orgtype':31},{'id':6,'parent':7,'orgtype':32},{'id':7,'orgtype':33}],"
        + "'hrcs_hrbuext':[{'org':5,'bussinesstype':9,'enable':'1'}],"
        + "'hrcs_bizobjbusstype':[{'businessobject':100,'bussinesstype':9},{'businessobject':100,'bussinesstype':8}]}}";

    @Test
    void strategyTypesFollowOrgAncestorsAndBusinessTypes() {
        RunnerCase run = new RunnerCase(ORGS);
        DynamicObject org = Store.get().find("bos_adminorg", 5L);
        // With business type 9, org 5 gets the full list, ending in "4".
        assertEquals(Arrays.asList("3", "7", "0", "5", "1", "2", "4"), ManageStrategyServiceHelper.getStrategyTypes(org, 0L, 100L, 9L));
        // 业务对象有一个真实业务类型未开启人事业务类型
        assertEquals(Arrays.asList("3", "7", "0", "5", "1", "2"), ManageStrategyServiceHelper.getStrategyTypes(org, 0L, 100L, 0L));
        // Org 7, the top of the chain, gets only "3" and "7".
        assertEquals(Arrays.asList("3", "7"), ManageStrategyServiceHelper.getStrategyTypes(Store.get().find("bos_adminorg", 7L), 0L, 100L, 9L));
        // Org 6, the middle of the chain, stops at "1", short of org 5's "2".
        assertEquals(Arrays.asList("3", "7", "0", "5", "1"), ManageStrategyServiceHelper.getStrategyTypes(Store.get().find("bos_adminorg", 6L), 0L, 100L, 9L));
        // For org 6, key "1" maps to its parent, org 7.
        assertEquals(7L, ManageStrategyServiceHelper.getCanInheritedOrgWithSelf(6L).get("1").getLong("id"));
        // Org 99 does not exist, so nothing is inherited.
        assertTrue(ManageStrategyServiceHelper.getCanInheritedOrgWithSelf(99L).isEmpty());
        ManageStrategyServiceHelper.doShowChangeDetailForm(run.runner.getView(), 7L, "f");
        assertTrue(Console.lines().contains("show form: f Modal ADDNEW {strategyId=7}"), Console.lines().toString());
    }
}
