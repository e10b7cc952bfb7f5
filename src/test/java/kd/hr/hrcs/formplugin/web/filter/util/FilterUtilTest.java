/*
 * Checks HRTreeSearchUtil's text search and child lookup on a list tree, and OperateLogUtil's
 * helpers that show a message and write an operation log. Results are read from the shared Console
 * lines.
 */
package kd.hr.hrcs.formplugin.web.filter.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.host.Console;
import kd.bos.host.ListView;
import kd.hr.hrcs.formplugin.web.RunnerCase;

class FilterUtilTest {
    @Test
    void searchCyclesThroughMatchesAndChildrenOfCurrentNode() {
        RunnerCase run = new RunnerCase("{'list':'hrcs_treesearchtest'}");
        ListView view = (ListView) run.runner.getView();
        TreeNode root = new TreeNode("", "r", "root");
        TreeNode a = new TreeNode("r", "a", "foo1");
        a.addChild(new TreeNode("a", "b", "foo2"));
        root.addChild(a);
        // The tree is r > a(foo1) > b(foo2). Searching foo, empty, foo, foo gives focus a, b, a:
        // the empty search focuses nothing and does not restart the cycle, and the last foo wraps
        // back to a.
        for (String text : new String[] {"foo", "", "foo", "foo"}) {
            HRTreeSearchUtil.doSearchNode(view, root, view.getPageCache(), text);
        }
        List<String> focus = Console.lines().stream().filter(l -> l.contains("focus")).collect(Collectors.toList());
        assertEquals(Arrays.asList("tree treeview focus: a", "tree treeview focus: b", "tree treeview focus: a"), focus);

        // With a as the current node, the lookup yields child b, while an id that is not in the
        // tree yields an empty list.
        ITreeModel model = view.getTreeListView().getTreeModel();
        model.setRoot(root);
        model.setCurrentNodeId("a");
        HRTreeSearchUtil.resetCurrentNode();
        assertEquals("b", HRTreeSearchUtil.getChildrenNodes(model).get(0).getId());
        model.setCurrentNodeId("gone");
        assertEquals(0, HRTreeSearchUtil.getChildrenNodes(model).size());
    }

    @Test
    void tipOrErrorShownAndOperationLogged() {
        RunnerCase run = new RunnerCase("{'open':'x'}");
        FormOperate op = new FormOperate("save", "save", run.runner.getView());
        op.setOperateName(new LocaleString("保存"));
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(op, new ListSelectedRowCollection());
        // Only lines written after this mark are compared, because Console output is shared.
        int from = Console.lines().size();
        OperateLogUtil.showTipAndWriteLog(run.runner.getView(), args, "已保存");
        // With a null view, the error call only writes the log line and shows nothing. Each log
        // line holds the operation name, the message, form id x and a fixed trailing field.
        OperateLogUtil.showErrorWriteLog(null, args, "失败");
        assertEquals(Arrays.asList("tip: 已保存", "operate log: 保存 | 已保存 | x | 1IMTC4ANI0KA",
            "operate log: 保存 | 失败 | x | 1IMTC4ANI0KA"), Console.lines().subList(from, Console.lines().size()));
    }
}
