/*
 * Checks how the label dimension, field-type and policy-task forms start from their open
 * parameters. New records take labelobjectid from label_object_id or treeRootId without becoming
 * dirty. An edited record keeps its loaded values, and the task list is narrowed to the policy
 * passed as label.
 */
package kd.hr.hrcs.formplugin.web.label;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.ListView;

import kd.hr.hrcs.formplugin.web.RunnerCase;

class LabelFormsTest {
    @Test
    void newDimensionTakesItsLabelObject() {
        RunnerCase run = new RunnerCase("{'open':'hrcs_lbldimension','status':'ADDNEW','params':{'label_object_id':'12'}}");
        assertEquals(12L, run.value("labelobjectid"));
        // dirty() being false means writing the default id is not counted as a user change.
        assertFalse(run.dirty());
    }

    @Test
    void newDimensionWithoutLabelObjectIsRefused() {
        RunnerCase run = new RunnerCase("{'open':'hrcs_lbldimension','status':'ADDNEW'}");
        assertTrue(run.saw("error: 新增维度，需要建立在打标对象下"), run.lines.toString());
    }

    @Test
    void newFieldTypeTakesTheTreeRoot() {
        RunnerCase run = new RunnerCase("{'open':'hrcs_lblfieldtype','status':'ADDNEW','params':{'treeRootId':'7'}}");
        assertEquals(7L, run.value("labelobjectid"));
        assertFalse(run.dirty());
    }

    @Test
    void editedFieldTypeIsLeftAsLoaded() {
        // treeRootId 7 is also passed here; expecting the loaded 3 shows the default applies only
        // to new records.
        RunnerCase run = new RunnerCase("{'data':{'hrcs_lblfieldtype':[{'id':5,'name':'学历','labelobjectid':3}]},"
            + "'open':'hrcs_lblfieldtype','status':'EDIT','pkId':5,'params':{'treeRootId':'7'}}");
        assertEquals(3L, run.value("labelobjectid"));
        assertEquals("学历", run.value("name"));
    }

    @Test
    void taskListShowsOnlyThePolicysTasks() {
        // Tasks 1 and 3 belong to policy 100 and task 2 to 200, so filtering on label 100 leaves
        // two rows, ids 1 and 3.
        RunnerCase run = new RunnerCase("{'data':{'hrcs_labelpolicy':[{'id':100},{'id':200}],"
            + "'hrcs_lblpolicytask':[{'id':1,'labelpolicy':100},{'id':2,'labelpolicy':200},{'id':3,'labelpolicy':100}]},"
            + "'list':'hrcs_lblpolicytask','params':{'label':100}}");
        assertTrue(run.saw("list hrcs_lblpolicytask: 2 rows"), run.lines.toString());
        assertEquals(Arrays.asList(1L, 3L), ((ListView) run.runner.getView()).getRows().stream()
            .map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }
}
