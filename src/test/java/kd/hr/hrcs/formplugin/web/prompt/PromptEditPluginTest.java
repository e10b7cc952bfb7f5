/*
 * Two scripted scenarios drive the prompt edit form through RunnerCase. Each builds its script as
 * "{" + DATA + its own steps + "}", then checks the recorded output lines, the view's model and
 * the page cache. The first covers the pickers and the tokens they insert into the editor. The
 * second covers per-locale text and which rule detail forms open.
 */
package kd.hr.hrcs.formplugin.web.prompt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.hr.hrcs.formplugin.web.RunnerCase;

class PromptEditPluginTest {
    /**
     * The fragment has no braces and ends with a comma, so each test can append its 'steps' and
     * close it. Rows: app 11 sits in HR cloud 21 and app 12 in cloud 22. Entity object 5
     * (hrpi_person) belongs to app 11. Prompt 8 has one entry row, with rule 55. User 1's role 7
     * holds an item on hrcs_promptrule.
     */
    private static final String DATA = "'data':{'hrcs_hrcloud':[{'id':21}],'bos_devportal_bizcloud':[{'id':21,'sequence':1}],"
        + "'bos_devportal_bizapp':[{'id':11,'bizcloud':21},{'id':12,'bizcloud':22}],'hbp_entityobject':[{'id':5,'number':'hrpi_person','bizappid':11}],"
        + "'hrcs_prompt':[{'id':8,'number':'P8','name':'提示8','entryentity':[{'ruleid':55}]},{'id':3,'number':'P3','name':'提示3'}],"
        + "'perm_userrole':[{'user':1,'role':7}],'perm_rolepermdetail':[{'role':7,'app':'15NPDX/GJFOO','entity':'hrcs_promptrule','permitem':'4715a0df000000ac'}]},"
        + "'open':'hrcs_prompt','status':'EDIT','pkId':8,";

    @Test
    void pickersFollowTheBusinessObjectAndTokensGoIntoTheEditor() {
        // Steps in order: select a field with no business object, open the app picker, pick object
        // 5, and select a field again. Then close the field chooser with two fields, the prompt
        // list with 8 and 3, the custom-variable form and the form picker.
        RunnerCase run = new RunnerCase("{" + DATA + "'steps':[{'op':'selectfield'},{'f7':'app'},{'f7':'businessobject','value':5},"
            + "{'op':'selectfield'},{'closed':'hrcs_promptfieldchoose','data':['name||x','age']},{'op':'opentips'},"
            + "{'closed':'hrcs_promptlist','data':[8,3]},{'op':'customvar'},{'closed':'hrcs_promptcustomvar','data':{'textabove':'A','textfield':'f','textlater':'B'}},"
            + "{'op':'customwindow'},{'closed':'bos_formmeta','selected':[{'id':'x','number':'hr_form','name':'表单'}]}]}");
        assertTrue(run.saw("tip: 请先选择业务对象!"), run.lines.toString());
        // The first step writes only the tip, because the next line already comes from the app
        // picker. Its filter keeps only app 11, since app 12 belongs to cloud 22.
        assertTrue(run.lines.get(run.lines.indexOf("tip: 请先选择业务对象!") + 1).contains("{bizcloudids=[21]} list of bos_devportal_bizapp lookup filters [id in [11]]"));
        // Object 5 belongs to app 11, which belongs to cloud 21.
        assertEquals(21L, run.runner.getView().getModel().getDataEntity().getLong("cloud"));
        assertTrue(run.saw("enable false: app") && run.saw("enable false: cloud"));
        assertTrue(run.lines.stream().anyMatch(l -> l.contains("{param_ifShowBaseDataProp=true, paramEntityName=hrpi_person}")));
        // From the chosen field 'name||x', only the part before "||" is kept.
        assertTrue(run.saw("client promptcontent insertText: [\"①#{name}#①#{age}#\"]"));
        // P3 comes before P8 even though the prompts were returned as [8, 3].
        assertTrue(run.saw("client promptcontent insertText: [\"③#{\\\"no\\\":\\\"P3\\\",\\\"name\\\":\\\"提示3\\\"}#③#{\\\"no\\\":\\\"P8\\\",\\\"name\\\":\\\"提示8\\\"}#\"]"));
        assertTrue(run.saw("client promptcontent insertText: [\"②#{A|f|B}#\"]"));
        assertTrue(run.saw("client promptcontent insertText: [\"④#{\\\"no\\\":\\\"hr_form\\\",\\\"name\\\":\\\"表单\\\"}#\"]"));
    }

    @Test
    void localeTextIsKeptAndSavedRuleOpensByPermission() {
        // Text "abc" is typed under zh_CN and "xyz" under en_US, both for content '2', before
        // saving. Rule details are then asked for first with no row selected and then with row 0
        // selected.
        RunnerCase run = new RunnerCase("{" + DATA + "'steps':[{'set':'locale','value':'zh_CN'},{'set':'selectcontent','value':'2'},"
            + "{'client':'promptcontent','method':'textChanged','args':['abc']},{'set':'locale','value':'en_US'},"
            + "{'client':'promptcontent','method':'textChanged','args':['xyz']},{'item':'bar_save'},{'set':'locale','value':'zh_CN'},"
            + "{'op':'viewruledetail'},{'selectrows':'entryentity','value':[0]},{'op':'viewruledetail'},{'item':'showsys'}]}");
        assertEquals("richtext abc: promptcontent", run.lines.get(run.lines.indexOf("status: EDIT") + 2), run.lines.toString());
        // The cache keeps both locales' text after saving and switching back.
        assertEquals(JSON.parseObject("{'zh_CN':{'2':'abc'},'en_US':{'2':'xyz'}}"), JSON.parseObject(run.runner.getView().getPageCache().get("LocaleContent")));
        // Row 0 of prompt 8's entry holds rule 55.
        assertTrue(run.saw("tip: 请先选择要查看的规则。") && run.saw("show form: hrcs_promptrule MainNewTabPage EDIT pk=55 {}"), run.lines.toString());
        assertTrue(run.saw("show form: hrcs_prompttgl Modal ADDNEW {promptcontent=null}"));
    }
}
