/*
 * Checks that following the number hyperlink fills in a missing scope type on stored function
 * types.
 */
package kd.hr.hrcs.formplugin.web.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Store;
import kd.hr.hrcs.formplugin.web.RunnerCase;

class FunctionTypeListTest {
    /**
     * Type 1 has apps but no scope and gets 2, type 2 has neither and gets 1, and type 3 keeps its
     * 2. The values are read back from the store.
     */
    @Test
    void hyperlinkGivesHistoryTypesTheirScopeType() {
        new RunnerCase("{'data':{'bos_devportal_bizapp':[{'id':9}],'hrcs_functiontype':[{'id':1,'appscope':[9]},{'id':2},"
            + "{'id':3,'rgfscopetype':'2'}]},'list':'hrcs_functiontypelist','steps':[{'hyperlink':'number'}]}");
        assertEquals("2", Store.get().find("hrcs_functiontype", 1L).getString("rgfscopetype"));
        assertEquals("1", Store.get().find("hrcs_functiontype", 2L).getString("rgfscopetype"));
        assertEquals("2", Store.get().find("hrcs_functiontype", 3L).getString("rgfscopetype"));
    }
}
