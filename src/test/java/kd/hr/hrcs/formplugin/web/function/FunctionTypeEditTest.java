/*
 * Checks how the scope type drives the appscope field on the function type form.
 */
package kd.hr.hrcs.formplugin.web.function;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hrcs.formplugin.web.RunnerCase;

class FunctionTypeEditTest {
    /**
     * Record 4 opens with scope 2, so appscope is made required just before it is shown. Switching
     * to scope 1 drops the requirement before hiding the field and empties the apps.
     */
    @Test
    void customScopeShowsAndRequiresAppsOtherScopeHidesAndClearsThem() {
        RunnerCase run = new RunnerCase("{'data':{'bos_devportal_bizapp':[{'id':9}],"
            + "'hrcs_functiontype':[{'id':4,'rgfscopetype':'2','appscope':[9]}]},"
            + "'open':'hrcs_functiontype','status':'EDIT','pkId':4,'steps':[{'set':'rgfscopetype','value':'1'}]}");
        int shown = run.lines.indexOf("visible true: appscope");
        assertTrue(shown >= 0 && run.lines.get(shown - 1).equals("mustinput true: appscope"), run.lines.toString());
        int hidden = run.lines.indexOf("visible false: appscope");
        assertTrue(hidden > shown && run.lines.get(hidden - 1).equals("mustinput false: appscope"), run.lines.toString());
        assertTrue(((DynamicObjectCollection) run.value("appscope")).isEmpty());
    }

    /**
     * A new type with scope 2 and no apps fails the required check on save.
     */
    @Test
    void customScopeWithNoAppsIsNotSaved() {
        RunnerCase run = new RunnerCase("{'open':'hrcs_functiontype','status':'ADDNEW',"
            + "'steps':[{'set':'rgfscopetype','value':'2'},{'item':'bar_save'}]}");
        assertTrue(run.saw("error: 请填写必录项：appscope"), run.lines.toString());
    }
}
