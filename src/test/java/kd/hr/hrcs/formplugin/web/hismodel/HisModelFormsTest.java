/*
 * Drives the history-model designer forms through scripted RunnerCase sessions and checks the
 * lines they log. Each test builds a single-quoted JSON-like script. The script holds seed data or
 * entity field types, the form to open with its status and params, and an ordered list of steps:
 * custom control events, closed lookups, clicks and toolbar items. The test then asserts on
 * run.lines or on the resulting view model right after construction. Steps run in the given order,
 * so later expectations depend on earlier closed steps having fed their data back into the form.
 */
package kd.hr.hrcs.formplugin.web.hismodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Console;
import kd.bos.host.FormView;
import kd.hr.hrcs.formplugin.web.RunnerCase;

class HisModelFormsTest {
    /**
     * Declares field types for two entities: hrcs_a has text number and date bdate, hrcs_b has
     * text code. The relation and field-picker tests rely on bdate being a date to trip the
     * same-type check and on number and code both being text to pass it.
     */
    private static final String ENTITIES = "'entities':{'hrcs_a':{'number':'text','bdate':'date'},'hrcs_b':{'code':'text'}}";

    /**
     * True when any logged line contains part as a substring, so a check can target one fragment
     * of a long JSON line. An empty log gives false.
     */
    private static boolean sawPart(RunnerCase run, String part) {
        return run.lines.stream().anyMatch(l -> l.contains(part));
    }

    @Test
    void dependencyDesignerPicksEntitiesEditsRelationsAndSavesTheGraph() {
        // Payload for the final getAllData event: one dependency whose main entity is 801 (hrcs_a)
        // with dependent entity 802. The backslash-quote escapes keep it a string inside the
        // single-quoted args value, and the reopen at the end expects this graph back.
        String graph = "[{\\'mainEntity\\':{\\'entity\\':\\'801\\',\\'entityNum\\':\\'hrcs_a\\'},\\'edEntityList\\':[{\\'entity\\':\\'802\\'}]}]";
        // Opens record 500 in EDIT and clicks entity 801 in the dependent control. Two entity
        // lookups then close with 801 and 802, the relevance config closes with a relation whose
        // left entity is hrcs_a, the record is saved, and getAllData sends the graph.
        RunnerCase run = new RunnerCase("{'data':{'hbp_entityobject':[{'id':801,'number':'hrcs_a','name':'A'},{'id':802,'number':'hrcs_b',"
            + "'name':'B'}],'hrcs_hisentitydependent':[{'id':500}]},'open':'hrcs_hisentitydependent','status':'EDIT','pkId':500,'steps':["
            + "{'custom':'dependent','event':'clickEntity','args':'{\\'entity\\':\\'801\\',\\'edEntityRel\\':{}}'},{'closed':'hbp_entityobject','data':[801]},"
            + "{'closed':'hbp_entityobject','data':[802]},{'custom':'dependent','event':'clickRelevance','args':'{}'},"
            + "{'closed':'hrcs_edentityrelconfig','data':'{\\'leftEntityNum\\':\\'hrcs_a\\'}'},{'item':'bar_save'},"
            + "{'custom':'dependent','event':'getAllData','args':'" + graph + "'}]}");
        // Record 500 is seeded with only its id, so the control's first init call carries an empty
        // data list.
        assertTrue(sawPart(run, "custom dependent: {\"method\":\"init\",\"data\":[]"), run.lines.toString());
        // The entity lookup is expected to preselect 801 and to carry the two tablename filters
        // shown.
        assertTrue(sawPart(run, "list of hbp_entityobject lookup selected 801 filters [tablename is not null, tablename !=  ]"), run.lines.toString());
        // Picking 801 is forwarded as clickEntity with an empty conditionList in its relation,
        // while 802 is forwarded without a relation; both messages must appear.
        assertTrue(sawPart(run, "\"clickEntity\",\"data\":{\"edEntityRel\":{\"conditionList\":[]},\"entity\":\"801\"")
            && sawPart(run, "\"clickEntity\",\"data\":{\"entity\":\"802\""),
            run.lines.toString());
        // The relevance config opens modally as ADDNEW with an empty relation, and the relation it
        // returns, with leftEntityNum hrcs_a, is passed on to the control.
        assertTrue(sawPart(run, "show form: hrcs_edentityrelconfig Modal ADDNEW {relation={}}") && sawPart(run, "\"leftEntityNum\":\"hrcs_a\""),
            run.lines.toString());
        // Saving must ask the control for getAllData and then persist record 500.
        assertTrue(sawPart(run, "\"method\":\"getAllData\"") && run.saw("saved hrcs_hisentitydependent 500"), run.lines.toString());
        // Reopens the same record in a fresh FormView outside the script to show the saved graph
        // persisted.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("hrcs_hisentitydependent");
        param.setStatus(OperationStatus.EDIT);
        param.setPkId(500L);
        // Console.lines is sized before opening so that the first line logged afterwards is the
        // init message.
        int before = Console.lines().size();
        new FormView(param).open();
        String init = Console.lines().get(before);
        // The init payload now has to include dependent entity 802 from the saved graph.
        assertTrue(init.contains("\"edEntityList\":[{\"entity\":\"802\"") && init.contains("\"method\":\"init\""), init);
    }

    @Test
    void relationConfigLoadsConditionsPicksFieldsAndReturnsTheRelation() {
        // The loaded relation's second condition names field gone, which hrcs_a lacks. The first
        // OK is expected to be refused, then row 1 gets new left and right fields through the
        // picker, and a second OK returns the relation.
        RunnerCase run = new RunnerCase("{" + ENTITIES + ",'open':'hrcs_edentityrelconfig','params':{'relation':'{\\'leftEntityNum\\':\\'hrcs_a\\',"
            + "\\'rightEntityNum\\':\\'hrcs_b\\',\\'conditionList\\':[{\\'conditionId\\':\\'1\\',\\'leftProp\\':\\'number\\',\\'rightProp\\':\\'code\\'},"
            + "{\\'conditionId\\':\\'2\\',\\'leftProp\\':\\'gone\\',\\'rightProp\\':\\'code\\'}]}'},'steps':[{'click':'btnok'},{'focus':'relationconditions','row':1},{'click':'left'},"
            + "{'closed':'hrcs_selectentityfields','data':{'displayName':'B','number':'bdate','fieldType':'java.util.Date'}},"
            + "{'click':'right'},{'closed':'hrcs_selectentityfields','data':{'displayName':'C','number':'code','fieldType':'java.lang.String'}},"
            + "{'click':'btnok'}]}");
        // The first OK shows the configure-conditions tip and logs the ok operation as cancelled.
        assertTrue(run.saw("tip: 请配置关联条件。") && run.saw("operation ok cancelled"), run.lines.toString());
        // After the left field becomes bdate, the right picker opens on hrcs_b limited to
        // java.util.Date, the type just chosen on the left; entityName is null because the
        // relation carried no names.
        assertTrue(sawPart(run, "show form: hrcs_selectentityfields Modal ADDNEW {entityNum=hrcs_b, entityName=null, fieldType=java.util.Date}"),
            run.lines.toString());
        // The returned JSON is escaped twice. Row 0 keeps conditionId 1 with number on the left
        // and an empty compareType, since none was loaded.
        assertTrue(sawPart(run, "return data: \"{\\\"conditionList\\\":[{\\\"compareType\\\":\\\"\\\",\\\"conditionId\\\":\\\"1\\\",\\\"leftProp\\\":\\\"number\\\""),
            run.lines.toString());
        // Row 1 now pairs bdate with code, and the form closes.
        assertTrue(sawPart(run, "\\\"leftProp\\\":\\\"bdate\\\",\\\"rightProp\\\":\\\"code\\\"") && run.saw("close"), run.lines.toString());
        // Row 0's left type is filled from hrcs_a's number field, which ENTITIES declares as text.
        assertEquals("java.lang.String", run.runner.getView().getModel().getValue("leftfieldtype", 0));
        // With no relation param there is no entity, so clicking left only shows the choose-entity
        // tip.
        RunnerCase none = new RunnerCase("{'open':'hrcs_edentityrelconfig','steps':[{'click':'left'}]}");
        assertTrue(none.saw("tip: 请先选择实体。"), none.lines.toString());
    }

    @Test
    void relationConfigReturnsTheCompareTypeItLoaded() {
        // A compareType of = given in the loaded condition is expected back unchanged after OK.
        RunnerCase run = new RunnerCase("{" + ENTITIES + ",'open':'hrcs_edentityrelconfig','params':{'relation':'{\\'leftEntityNum\\':\\'hrcs_a\\',"
            + "\\'rightEntityNum\\':\\'hrcs_b\\',\\'conditionList\\':[{\\'leftProp\\':\\'number\\',\\'compareType\\':\\'=\\',\\'rightProp\\':\\'code\\'}]}'},"
            + "'steps':[{'click':'btnok'}]}");
        assertTrue(sawPart(run, "\\\"compareType\\\":\\\"=\\\""), run.lines.toString());
    }

    @Test
    void fieldPickerListsTheFieldsAndReturnsOneOfTheSameType() {
        // The picker on hrcs_a is restricted to String. OK with no node gives the choose-field
        // tip, bdate (a date) gives the same-type tip, and number succeeds and is returned.
        RunnerCase run = new RunnerCase("{" + ENTITIES + ",'open':'hrcs_selectentityfields','params':{'entityNum':'hrcs_a','entityName':'A',"
            + "'fieldType':'java.lang.String'},'steps':[{'click':'btnok'},{'node':'bdate','tree':'treeviewap'},{'click':'btnok'},"
            + "{'node':'number','tree':'treeviewap'},{'click':'btnok'}]}");
        // The tree logs the entity as root followed by its fields, indented under it.
        assertTrue(run.saw("tree treeviewap node: hrcs_a A") && run.saw("tree treeviewap node:   bdate bdate"), run.lines.toString());
        assertTrue(run.saw("tip: 请选择字段。") && run.saw("tip: 仅支持同类型字段关联，请更改。"), run.lines.toString());
        assertTrue(run.saw("return data: {\"displayName\":\"number\",\"number\":\"number\",\"fieldType\":\"java.lang.String\"}") && run.saw("close"),
            run.lines.toString());
        // No fieldType is passed here; choosing the root node hrcs_a and pressing OK counts as no
        // field chosen, so nothing is returned.
        RunnerCase root = new RunnerCase("{" + ENTITIES + ",'open':'hrcs_selectentityfields','params':{'entityNum':'hrcs_a','entityName':'A'},"
            + "'steps':[{'node':'hrcs_a','tree':'treeviewap'},{'click':'btnok'}]}");
        assertTrue(root.saw("tip: 请选择字段。") && root.lines.stream().noneMatch(l -> l.startsWith("return data")), root.lines.toString());
    }
}
