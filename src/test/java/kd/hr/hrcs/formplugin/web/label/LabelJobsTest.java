/*
 * Exercises the labelling forms end to end: policy-task test runs, factor type assignment,
 * dimension and factor lists, the function picker, value-rule and rule-config pages, object config
 * and the label-object tree list. Each test seeds the Store through a RunnerCase script and plays
 * its steps in order. It then checks both the logged lines and the rows the forms wrote to
 * Store.get(). OBJECT and RULES describe label object 1001 and a policy whose label values are
 * chosen by age rules; FIELDS and TYPES seed the config and factor-list tests.
 */
package kd.hr.hrcs.formplugin.web.label;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.host.ListView;
import kd.bos.host.Store;

import kd.hr.hrcs.formplugin.web.RunnerCase;

class LabelJobsTest {
    /**
     * Label object 1001 joins hrpi_employee as its main entity. Field 11 is the INTEGER age and
     * field 12 a BASEDATA dept on that entity.
     */
    private static final String OBJECT = "'hrcs_labelobject':[{'id':1001,'number':'LO1','name':'员工',"
        + "'joinentity':[{'entitynumber':'hrpi_employee','ismain':true}]}],"
        + "'hrcs_lblobjectfield':[{'id':11,'fieldname':'年龄','fieldnumber':'age','valuetype':'INTEGER','labelobjectid':1001},"
        + "{'id':12,'fieldname':'部门','fieldnumber':'dept','valuetype':'BASEDATA','labelobjectid':1001,'entitynumber':'hrpi_employee'}]";
    /**
     * Policy 5 labels object 1001 with label 7, whose values 71 and 72 are picked by targets 81
     * (age < 35) and 82 (35 <= age < 60). An employee aged 63 therefore matches neither.
     */
    private static final String RULES = "'hrcs_labelpolicy':[{'id':5,'labelobject':1001,'label':7}],"
        + "'hrcs_labelvalue':[{'id':71,'label':7},{'id':72,'label':7}],"
        + "'hrcs_brmtarget':[{'id':81,'conditions':'age < 35'},{'id':82,'conditions':'age >= 35 AND age < 60'}],"
        + "'hrcs_labelvaluerule':[{'id':91,'labelobject':1001,'labelvalue':71,'brmtarget':81},"
        + "{'id':92,'labelobject':1001,'labelvalue':72,'brmtarget':82}]";

    @Test
    void policyTaskTestRunsTheTaskPastItsLock() {
        // Lock lbl_5 is held before the run, yet the task is still expected to run and be stored
        // with status 1 while the bar_test operation logs as cancelled. Ages 28 and 41 match rules
        // 81 and 82 and age 63 matches none, giving two results.
        RunnerCase run = new RunnerCase("{'locks':['lbl_5'],'data':{" + OBJECT + "," + RULES
            + ",'hrpi_employee':[{'id':1,'age':28},{'id':2,'age':41},{'id':3,'age':63}]},"
            + "'open':'hrcs_lblpolicytasktest','steps':[{'set':'policyid','value':'5'},{'set':'tasknumber','value':'T1'},"
            + "{'item':'bar_test'}]}");
        assertTrue(run.saw("operation test cancelled"), run.lines.toString());
        assertEquals("1", Store.get().rows("hrcs_lblpolicytask").iterator().next().getString("status"));
        assertEquals(2, Store.get().rows("hrcs_labelresult").size());
    }

    @Test
    void policyTaskWithABrokenRuleIsRecordedAsFailed() {
        // Cutting rule 81 down to 'age <' leaves an incomplete formula. The task is then stored
        // with status 2 and a message starting with the formula-error text, and no results are
        // written.
        new RunnerCase("{'data':{" + OBJECT + "," + RULES.replace("'age < 35'", "'age <'")
            + ",'hrpi_employee':[{'id':1,'age':28}]},'open':'hrcs_lblpolicytasktest',"
            + "'steps':[{'set':'policyid','value':'5'},{'set':'tasknumber','value':'T2'},{'item':'bar_test'}]}");
        DynamicObject task = Store.get().rows("hrcs_lblpolicytask").iterator().next();
        assertEquals("2", task.getString("status"));
        assertTrue(task.getString("message").startsWith("公式错误：表达式不完整"), task.getString("message"));
        assertEquals(0, Store.get().rows("hrcs_labelresult").size());
    }

    @Test
    void aFailedPolicyTaskKeepsThePolicysEarlierResults() {
        // Result 301 of policy 5 already exists; with the same broken rule the run fails and that
        // earlier result is expected to remain.
        new RunnerCase("{'data':{" + OBJECT + "," + RULES.replace("'age < 35'", "'age <'") + ",'hrcs_labelresult':[{'id':301,'labelpolicy':5}],"
            + "'hrpi_employee':[{'id':1,'age':28}]},'open':'hrcs_lblpolicytasktest','steps':[{'set':'policyid','value':'5'},{'item':'bar_test'}]}");
        assertEquals(1, Store.get().rows("hrcs_labelresult").size());
    }

    @Test
    void assignationSetsTheSelectedTypeOnTheFactors() {
        // Types 21 and 22 belong to object 1001 and type 23 to object 2002; only factors 11 and 12
        // are passed. Saving with no focused row gives one tip; after focusing row 1 the second
        // save closes the form.
        RunnerCase run = new RunnerCase("{'data':{'hrcs_lblfieldtype':[{'id':21,'labelobjectid':1001},{'id':22,'labelobjectid':1001},"
            + "{'id':23,'labelobjectid':2002}],'hrcs_lblobjectfield':[{'id':11},{'id':12},{'id':13}]},"
            + "'open':'hrcs_lblassignfieldtype','params':{'label_object_id':'1001','field_id_list':[11,12]},"
            + "'steps':[{'click':'bar_save'},{'focus':'entryentity','row':1},{'click':'bar_save'}]}");
        assertEquals(Arrays.asList("tip: 未选中所属归类", "close"), run.lines.stream()
            .filter(l -> l.startsWith("tip") || l.equals("close")).collect(Collectors.toList()));
        // Row 0 holds type 22, so the row 1 focused before the second save is type 21; the entry
        // does not list types in seed order.
        assertEquals(22L, run.runner.getView().getModel().getValue("fieldtypeid", 0));
        // Factor 12 takes type 21. Factor 13, absent from field_id_list, keeps 0, and exactly one
        // operation-log row is written.
        assertEquals(21L, Store.get().find("hrcs_lblobjectfield", 12L).get("fieldtypeid"));
        assertEquals(0L, Store.get().find("hrcs_lblobjectfield", 13L).getLong("fieldtypeid"));
        assertEquals(1, Store.get().rows("bos_operationlog").size());
    }

    @Test
    void assignationWithoutTypesHidesItsSaveButton() {
        // With no types for object 1001 the save button is hidden.
        RunnerCase run = new RunnerCase("{'open':'hrcs_lblassignfieldtype','params':{'label_object_id':'1001'}}");
        assertTrue(run.saw("visible false: bar_save"), run.lines.toString());
    }

    @Test
    void dimensionListShowsTheObjectsDimensionsWithTheirLabelCount() {
        // Dimensions 55 and 56 belong to object 1001 and dimension 57 to another object. Relations
        // 1 and 2 both point at 55. The steps open a new dimension, close it, and click
        // joinlabelnum on row 1.
        RunnerCase run = new RunnerCase("{'data':{'hrcs_labelobject':[{'id':1001,'name':'员工'}],"
            + "'hrcs_lbldimension':[{'id':55,'labelobjectid':1001,'index':2},{'id':56,'labelobjectid':1001,'index':1},"
            + "{'id':57,'labelobjectid':2002}],'hrcs_labelobjectrel':[{'id':1,'dimension':55},{'id':2,'dimension':55}]},"
            + "'list':'hrcs_lbldimensionlist','params':{'labelObjectId':1001},"
            + "'steps':[{'item':'bar_newitem'},{'closed':'hrcs_lbldimension'},{'hyperlink':'joinlabelnum','row':1}]}");
        assertTrue(run.saw("caption: 维度管理-员工"), run.lines.toString());
        // Rows follow index, so 56 (index 1) comes before 55 (index 2), and 57 is left out.
        assertEquals(Arrays.asList(56L, 55L), ((ListView) run.runner.getView()).getRows().stream()
            .map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // Dimension 55 has two relations, so its joinlabelnum is 2.
        assertEquals(2, ((ListView) run.runner.getView()).getRows().get(1).get("joinlabelnum"));
        assertTrue(run.saw("show form: hrcs_lbldimension Modal ADDNEW {label_object_id=1001, label_object_name=员工}"
            + " callback=CHG_LABEL_DIMENSION_CALLBACK"), run.lines.toString());
        // Two list loads: the initial one and a reload after the new-dimension form closes.
        assertEquals(2, run.lines.stream().filter(l -> l.startsWith("list ")).count());
        // The joinlabelnum link opens the relation list for dimension 55 in a new tab.
        assertTrue(run.saw("show form: bos_list MainNewTabPage ADDNEW {dimension_id=55} list of hrcs_labelobjectrel"));
    }

    @Test
    void dimensionListOfAnUnknownObjectIsRefused() {
        // An unknown object id is refused with an error that names the id.
        RunnerCase run = new RunnerCase("{'list':'hrcs_lbldimensionlist','params':{'labelObjectId':9999}}");
        assertTrue(run.saw("error: 查询打标实体信息出错， 查询id [9999] "), run.lines.toString());
    }

    @Test
    void functionPickerShowsAndInsertsTheClickedFunction() {
        // Searching ROU focuses ROUND. The two clicks on its node fill the format field and each
        // send the ROUND template to the expression control, once with changeFlag true and once
        // with false.
        RunnerCase run = new RunnerCase("{'open':'hrcs_labelvaluerulefunc','status':'EDIT','steps':[{'search':'searchfunction',"
            + "'text':'ROU'},{'node':'ROUND','tree':'functiontreeview'},{'node':'ROUND','tree':'functiontreeview'}]}");
        assertTrue(run.saw("tree functiontreeview node:     ROUND ROUND"), run.lines.toString());
        assertTrue(run.saw("tree functiontreeview focus: ROUND"));
        assertEquals("格式：ROUND(数值, 小数位数)", run.value("format"));
        // Single quotes are swapped for double quotes so the expected JSON can be written without
        // escapes.
        assertTrue(run.saw("custom expressioncontrol: {'displayExpression':' ROUND( , ) ','changeFlag':true}".replace('\'', '"')));
        assertTrue(run.saw("custom expressioncontrol: {'displayExpression':' ROUND( , ) ','changeFlag':false}".replace('\'', '"')));
    }

    @Test
    void lockedFunctionPickerOnlyDescribesAndViewStatusDoesNothing() {
        // isNotLocked cached as 'false' locks the picker, so clicking NOW only fills the
        // description and sends nothing to the expression control. In VIEW status the same click
        // leaves the description empty.
        RunnerCase locked = new RunnerCase("{'open':'hrcs_labelvaluerulefunc','status':'EDIT','cache':{'isNotLocked':'false'},"
            + "'steps':[{'node':'NOW','tree':'functiontreeview'}]}");
        assertEquals("取当前时间", locked.value("funcdescription"));
        assertTrue(locked.lines.stream().noneMatch(l -> l.startsWith("custom")), locked.lines.toString());
        RunnerCase view = new RunnerCase("{'open':'hrcs_labelvaluerulefunc','status':'VIEW','steps':[{'node':'NOW','tree':'functiontreeview'}]}");
        assertEquals("", view.value("funcdescription"));
    }

    @Test
    void valueRuleOpensTheFormulaPageWithTheObjectsFields() {
        // With an expression param, the formula page shows it as given and receives the object's
        // fields through its page cache. Without one, rule 91 opened in EDIT falls back to the
        // condition of its target 81, age < 35.
        String data = "{'data':{" + OBJECT + "," + RULES + "},'open':'hrcs_labelvaluerule',";
        RunnerCase given = new RunnerCase(data + "'params':{'labelobject':1001,'expression':'[年龄] > 1'}}");
        IFormView page = functionPage(given.runner.getView());
        assertEquals("[年龄] > 1", page.getModel().getValue("displayfunctiontext"));
        assertTrue(page.getPageCache().get("fields").contains("\"fieldNumber\":\"age\""));
        // Filling the child page must not make the rule page dirty.
        assertFalse(given.dirty());
        RunnerCase fallback = new RunnerCase(data + "'status':'EDIT','pkId':91,'params':{'labelobject':1001}}");
        assertEquals("age < 35", functionPage(fallback.runner.getView()).getModel().getValue("displayfunctiontext"));
    }

    /**
     * The value-rule page keeps its child formula page's id under functionViewPageId in its page
     * cache; this resolves that child view.
     */
    private static IFormView functionPage(IFormView view) {
        return view.getView(view.getPageCache().get("functionViewPageId"));
    }

    @Test
    void valueRuleConfigChecksEachExpressionAndReturnsThemAll() {
        // Each object's expression is checked, and bracketed field names are replaced by field
        // numbers from OBJECT, so the age and department names come back as age and dept.
        RunnerCase ok = ruleConfig("{'1001':'[年龄] >= 35','1002':'LEN([部门]) > 0'}");
        assertTrue(ok.lines.stream().anyMatch(l -> l.startsWith("return data:") && l.contains("age >= 35")
            && l.contains("LEN(dept) > 0")), ok.lines.toString());
        // Object 1002 gets its own tab titled with its name, and a successful OK closes the form.
        assertTrue(ok.saw("tab tabap page: 1002 部门对象") && ok.saw("close"));
        // Only 1001 has an expression, so the missing one for 1002 gives the empty-expression tip.
        RunnerCase empty = ruleConfig("{'1001':'[年龄] >= 35'}");
        assertTrue(empty.saw("tip: 表达式不能为空，请检查。"), empty.lines.toString());
        // The first expression is incomplete and the second names a field not in OBJECT. The
        // saverule operation is cancelled, the form stays open, and a formula-error tip is shown.
        RunnerCase bad = ruleConfig("{'1001':'[年龄] >= ','1002':'[工龄] > 1'}");
        assertTrue(bad.saw("operation saverule cancelled") && !bad.saw("close"), bad.lines.toString());
        assertTrue(bad.lines.stream().anyMatch(l -> l.startsWith("tip: 公式错误：表达式不完整")), bad.lines.toString());
    }

    /**
     * Builds label objects 1001 and 1002 and serialises them to Base64 as the labelobject param.
     * It rewrites field 12 (dept) to object 1002 so each object has one field, passes the
     * expressions as a map keyed by object id with quotes escaped for the script, then clicks OK.
     */
    private static RunnerCase ruleConfig(String expressions) {
        List<Map<String, Object>> objects = new ArrayList<>();
        for (long id : new long[] {1001L, 1002L}) {
            Map<String, Object> object = new HashMap<>();
            object.put("id", id);
            object.put("name", id == 1001L ? "员工" : "部门对象");
            objects.add(object);
        }
        return new RunnerCase("{'data':{" + OBJECT.replace("'labelobjectid':1001,'entitynumber'", "'labelobjectid':1002,'entitynumber'")
            + ",'hrcs_labelobjectrel':[{'id':1,'label':7,'labelobject':1001,'brmscene':70}]},"
            + "'open':'hrcs_labelvaluerulecfg','params':{'label':7,'index':'0','labelobject':'"
            + SerializationUtils.serializeToBase64(objects) + "','expression':'" + expressions.replace("'", "\\'") + "'},"
            + "'steps':[{'click':'btnok'}]}");
    }

    /**
     * Fields 1 and 2 carry labelobjectid 0; the config treats them as system defaults that cannot
     * be deleted and excludes them from the F7. Fields 11 and 12 belong to object 1001.
     */
    private static final String FIELDS = "'hrcs_labelobject':[{'id':1001,'number':'LO1','name':'员工',"
        + "'joinentity':[{'entitynumber':'hrpi_employee','ismain':true}]}],'hrcs_lblobjectfield':[{'id':1,'fieldname':'工号',"
        + "'labelobjectid':0},{'id':2,'fieldname':'姓名','labelobjectid':0},{'id':11,'fieldname':'年龄','labelobjectid':1001,"
        + "'entitynumber':'hrpi_employee'},{'id':12,'fieldname':'部门','valuetype':'BASEDATA','labelobjectid':1001,"
        + "'entitynumber':'hrpi_employee'}]";

    @Test
    void objectConfigKeepsDefaultColumnsAndNeedsAConditionField() {
        // Saves with no condition field, adds age through the F7, switches display row 2 to dept,
        // tries to delete default row 0, then adds a dept condition row and saves.
        RunnerCase run = new RunnerCase("{'data':{" + FIELDS + "},'open':'hrcs_lblobjconfig','params':{'labelObjectId':1001},"
            + "'steps':[{'item':'bar_save'},{'item':'displaycolumnadd'},{'closed':'hrcs_lblobjectfield','selected':[{'id':11,'name':'年龄'}]},"
            + "{'set':'dispcolumnid','row':2,'value':12},{'deleterow':'displayentryentity','row':0},"
            + "{'addrow':'conditionentryentity'},{'set':'condcolumnid','row':0,'value':12},{'item':'bar_save'}]}");
        // Default rows are locked, and the first save errors because no condition field is set.
        assertTrue(run.saw("enable false: dispcolumnid row 1") && run.saw("error: 请选择打标范围圈定维度的字段名。"), run.lines.toString());
        // The add-column F7 excludes ids 1 and 2, which are already shown.
        assertTrue(run.lines.stream().anyMatch(l -> l.startsWith("show form: bos_listf7") && l.contains("id not in [1, 2]")));
        assertTrue(run.saw("error: 系统默认字段[工号]不允许删除。"));
        DynamicObject saved = Store.get().find("hrcs_lblobjconfig", 1001L);
        // The saved columns are the two defaults then dept, since the age row added through the F7
        // was changed to 12 and the delete was refused.
        assertEquals(Arrays.asList("工号", "姓名", "部门"), saved.getDynamicObjectCollection("displayentryentity").stream()
            .map(r -> r.getString("dispcolumnshow")).collect(Collectors.toList()));
        assertEquals(12L, saved.getLong("conditionentryentity.condcolumnid"));
    }

    @Test
    void objectConfigConditionFieldIsLockedWhilePoliciesUseTheObject() {
        // Policy 5 uses object 1001, so changing the saved condition field is blocked. Its F7
        // shows a tip, and after setting it to 11 the save errors and is cancelled.
        RunnerCase run = new RunnerCase("{'data':{" + FIELDS + ",'hrcs_labelpolicy':[{'id':5,'labelobject':1001}],"
            + "'hrcs_lblobjconfig':[{'id':1001,'labelobjectid':1001,'conditionentryentity':[{'condcolumnid':12}]}]},"
            + "'open':'hrcs_lblobjconfig','status':'EDIT','pkId':1001,'params':{'labelObjectId':1001},"
            + "'steps':[{'f7':'condcolumnid','row':0},{'set':'condcolumnid','row':0,'value':11},{'item':'bar_save'}]}");
        assertTrue(run.saw("tip:  打标范围圈定维度已被引用，禁止修改。"), run.lines.toString());
        assertTrue(run.saw("error:  打标范围圈定维度已被引用，禁止修改。") && run.saw("operation save cancelled"));
    }

    /**
     * Type 1, with labelobjectid 0, is the shared unclassified type; 21 and 22 belong to object
     * 1001 and 23 to another object. Factors 11 and 12 have types 21 and 1, and factor 13 is a
     * default field.
     */
    private static final String TYPES = "'hrcs_labelobject':[{'id':1001,'name':'员工'}],'hrcs_lblfieldtype':[{'id':1,'name':'未分类',"
        + "'labelobjectid':0},{'id':21,'name':'基本信息','labelobjectid':1001},{'id':22,'name':'任职信息','labelobjectid':1001},"
        + "{'id':23,'labelobjectid':2002}],'hrcs_lblobjectfield':[{'id':11,'labelobjectid':1001,'fieldtypeid':21,'isdefaultfield':'0'},"
        + "{'id':12,'labelobjectid':1001,'fieldtypeid':1,'isdefaultfield':'0'},{'id':13,'labelobjectid':1001,'isdefaultfield':'1'}]";

    @Test
    void factorListFollowsTheTypeTree() {
        // Selects node 21, searches for a missing and then an existing type name, and edits and
        // deletes the found type. It then opens a new type, selects factor 11 and assigns.
        RunnerCase run = new RunnerCase("{'data':{" + TYPES + "},'list':'hrcs_lblobjectfieldlist','params':{'labelObjectId':1001},"
            + "'steps':[{'node':'21'},{'search':'searchap','text':'zz'},{'search':'searchap','text':'任职'},{'click':'btnedit'},"
            + "{'click':'btndel'},{'click':'btnnew'},{'select':[11]},{'item':'bar_assigntype'}]}");
        // The tree shows root -1 named after the object, then types 22, 21 and 1; type 23 of the
        // other object is absent.
        assertEquals(Arrays.asList("tree treeview node: -1 员工", "tree treeview node: 22 任职信息", "tree treeview node: 21 基本信息",
            "tree treeview node: 1 未分类"), run.lines.subList(1, 5));
        assertEquals(Arrays.asList("list hrcs_lblobjectfield: 2 rows", "list hrcs_lblobjectfield: 1 rows",
            "list hrcs_lblobjectfield: 0 rows"), run.lines.stream().filter(l -> l.startsWith("list")).limit(3)
            .collect(Collectors.toList()));
        // A search with no match gives the not-found tip, and the match on 22's name focuses node
        // 22, which the edit then opens.
        assertTrue(run.saw("tip: 找不到对应查询结果。") && run.saw("tree treeview focus: 22"), run.lines.toString());
        assertTrue(run.saw("show form: hrcs_lblfieldtype Modal EDIT pk=22 {treeRootId=1001, id=22, operate=edit, "
            + "tree_curr_id={value=22}} callback=CHG_FIELD_TYPE_CALLBACK"));
        // Type 22 has no factors, so deleting it removes it from the Store.
        assertEquals(null, Store.get().find("hrcs_lblfieldtype", 22L));
        assertTrue(run.saw("show form: hrcs_lblassignfieldtype Modal ADDNEW {label_object_id=1001, field_id_list=[11]} "
            + "callback=ASSIGN_FIELD_TYPE_CALLBACK"));
    }

    @Test
    void factorTypeChecksGuardTheRootTheDefaultTypeAndUsedTypes() {
        // Deleting the root, editing the unclassified type, deleting type 21 (used by factor 11)
        // and assigning with no selection each give one tip, so all four types remain.
        RunnerCase run = new RunnerCase("{'data':{" + TYPES + "},'list':'hrcs_lblobjectfieldlist','params':{'labelObjectId':1001},"
            + "'steps':[{'click':'btndel'},{'node':'1'},{'click':'btnedit'},{'node':'21'},{'click':'btndel'},{'item':'bar_assigntype'}]}");
        assertEquals(Arrays.asList("tip: 不允许改变根节点", "tip: 不允许改变未分类节点", "tip: 当前分类下存在因子，无法删除",
            "tip: 请先勾选需要归置的因子"), run.lines.stream().filter(l -> l.startsWith("tip")).collect(Collectors.toList()));
        assertEquals(4, Store.get().rows("hrcs_lblfieldtype").size());
    }

    @Test
    void labelObjectListPagesFirstLevelLabelsWithTheirChildren() {
        // Type 0 rows are first-level objects and type 1 rows are labels under a parent; object 4
        // sits under 2, which sits under 1. The steps include deleting with nothing focused,
        // filtering, disabling, showing factors and a confirmed delete.
        RunnerCase run = new RunnerCase("{'data':{'hrcs_labelobject':[{'id':1,'name':'员工','type':'0'},"
            + "{'id':2,'name':'在职员工','type':'1','parent':1},{'id':4,'name':'试用员工','type':'1','parent':2},"
            + "{'id':3,'name':'组织','type':'0'}]},'open':'hrcs_labelobjectlist','steps':[{'item':'bar_del'},"
            + "{'searchclick':'filtercontainerap','text':'组'},{'searchclick':'filtercontainerap'},{'focus':'treeentryentity','row':1},"
            + "{'item':'bar_disable'},{'focus':'treeentryentity','row':2},{'item':'bar_showfactor'},{'item':'bar_del'},{'answer':'Yes'}]}");
        // The first grid payload counts only the two first-level rows.
        assertTrue(run.lines.get(0).contains("'rowcount':2".replace('\'', '"')), run.lines.get(0));
        String first = run.lines.get(0);
        assertTrue(first.indexOf("\"id\":3,") < first.indexOf("\"id\":4,") && first.indexOf("\"id\":4,") < first.indexOf("\"id\":2,"));
        assertEquals(Arrays.asList(1L, 3L, 2L), ((DynamicObjectCollection) run.value("treeentryentity")).stream()
            .map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // Delete with nothing focused gives the select-data tip, and the filter leaves a single
        // first-level row.
        assertTrue(run.saw("tip: 请选择要执行的数据") && run.lines.get(3).contains("'rowcount':1".replace('\'', '"')));
        // Disabling the row focused at index 1 marks object 3 with enable 0.
        assertEquals("0", Store.get().find("hrcs_labelobject", 3L).get("enable"));
        assertTrue(run.saw("show form: bos_list MainNewTabPage ADDNEW {labelObjectId=4} list of hrcs_lblobjectfield"));
        assertTrue(run.saw("confirm: 删除选中的1条记录后将无法恢复，确定要删除该记录吗？") && run.saw("success: 删除成功。"));
        // After the confirmation is answered Yes, object 4 is deleted from the Store.
        assertEquals(null, Store.get().find("hrcs_labelobject", 4L));
    }

    @Test
    void labelObjectListRegroupsAndShowsTheNewPageOnAPageChange() {
        RunnerCase run = new RunnerCase("{'data':{'hrcs_labelobject':[{'id':1,'name':'员工','type':'0'},"
            + "{'id':2,'name':'在职员工','type':'1','parent':1},{'id':3,'name':'组织','type':'0'}]},'open':'hrcs_labelobjectlist'}");
        // Drives the grid's paging directly: after binding, a page size of 1 puts root 1 with its
        // child 2 on page one and root 3 alone on page two.
        LabelObjectListGrid grid = run.runner.getView().getControl("treeentryentity");
        grid.treeEntryGridBindPageData();
        grid.setPageRows(1);
        assertEquals(Arrays.asList(1L, 2L), ((DynamicObjectCollection) run.value("treeentryentity")).stream()
            .map(DynamicObject::getPkValue).collect(Collectors.toList()));
        grid.setPageIndex(2);
        assertEquals(Arrays.asList(3L), ((DynamicObjectCollection) run.value("treeentryentity")).stream()
            .map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    @Test
    void labelObjectListOpensNoConfigWithoutAFocusedRow() {
        // With no rows, showing the config only tips and logs no error.
        RunnerCase run = new RunnerCase("{'open':'hrcs_labelobjectlist','steps':[{'item':'bar_showconfig'}]}");
        assertTrue(run.saw("tip: 请选择要执行的数据") && run.lines.stream().noneMatch(l -> l.startsWith("error")), run.lines.toString());
    }

    @Test
    void labelObjectListActivatesAnOpenPageOnASecondClick() {
        // Clicking bar_showdimension and bar_new twice each opens only two forms; each second
        // click activates the page already open, one through a client action and one directly.
        RunnerCase run = new RunnerCase("{'data':{'hrcs_labelobject':[{'id':1,'name':'员工','type':'0'}]},'open':'hrcs_labelobjectlist',"
            + "'steps':[{'item':'bar_showdimension'},{'item':'bar_showdimension'},{'item':'bar_new'},{'item':'bar_new'}]}");
        assertEquals(2, run.lines.stream().filter(l -> l.startsWith("show form: ")).count(), run.lines.toString());
        assertTrue(run.saw("client action: activate page2") && run.saw("activate: page3"), run.lines.toString());
    }
}
