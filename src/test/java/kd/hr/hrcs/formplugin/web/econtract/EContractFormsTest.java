/*
 * Drives the electronic-contract forms through RunnerCase scripts and checks the output lines they
 * record. Each test builds a single-quoted JSON script that names a form or list to open, its
 * parameters, seed data and server replies, followed by steps such as node picks, clicks, field
 * sets and menu items. The runner executes the steps in order and exposes the captured lines in
 * run.lines. The shared prefixes TREE, CHARGE, CONTRACTS and PICKER are left unclosed so that each
 * test can append its own steps and close the brackets. Assertions find lines by exact text or by
 * position, so they check both content and order.
 */
package kd.hr.hrcs.formplugin.web.econtract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.FilterGrid;
import kd.bos.host.Console;
import kd.hr.hrcs.formplugin.web.RunnerCase;

class EContractFormsTest {
    /**
     * The tree nodes are passed as a JSON string nested inside the params, which is why the quotes
     * are escaped twice. The tree has a root with id 0 and two children, c.number and org, and
     * only c.number contains a dot. The trailing comma lets each test append its own steps array.
     */
    private static final String TREE = "{'open':'hrcs_entityfieldtree','ints':['rowindex'],'params':{'rowindex':1,"
        + "'treenodes':'{\\'id\\':\\'0\\',\\'text\\':\\'C\\',\\'children\\':[{\\'id\\':\\'c.number\\',\\'parentid\\':\\'0\\',"
        + "\\'text\\':\\'Number\\'},{\\'id\\':\\'org\\',\\'parentid\\':\\'0\\',\\'text\\':\\'Org\\'}]}'},";

    /**
     * Picking org and pressing OK must raise only the field tip. The line right after that tip has
     * to be the return data for c.number, which shows the refused attempt produced no other output
     * in between.
     */
    @Test
    void fieldTreeReturnsPickedFieldAndRefusesNodeWithoutDot() {
        RunnerCase run = new RunnerCase(TREE
            + "'steps':[{'node':'org','tree':'tv_fields'},{'click':'btnok'},{'node':'c.number','tree':'tv_fields'},{'click':'btnok'}]}");
        int tip = run.lines.indexOf("tip: 请选择字段");
        assertTrue(tip >= 0 && run.lines.get(tip + 1).equals("return data: {\"currNodeId\":\"c.number\",\"currNodeName\":\"Number\"}"),
            run.lines.toString());
        assertTrue(run.saw("close"));
    }

    /**
     * The same rule is checked through double-clicks without the OK button, and the second
     * double-click alone returns the picked node.
     */
    @Test
    void fieldTreeDoubleClickRefusesNodeWithoutDot() {
        RunnerCase run = new RunnerCase(TREE + "'steps':[{'node':'org','tree':'tv_fields','double':true},"
            + "{'node':'c.number','tree':'tv_fields','double':true}]}");
        int tip = run.lines.indexOf("tip: 请选择字段");
        assertTrue(tip >= 0 && run.lines.get(tip + 1).equals("return data: {\"currNodeId\":\"c.number\",\"currNodeName\":\"Number\"}"),
            run.lines.toString());
    }

    /**
     * With rowindex 0 and no treenodes, the tree still shows a root node 0 and the selectfieldname
     * field is hidden. OK then returns an empty object instead of a refusal.
     */
    @Test
    void fieldTreeWithoutNodesShowsRootAndHidesFieldsForFirstRow() {
        RunnerCase run = new RunnerCase("{'open':'hrcs_entityfieldtree','ints':['rowindex'],'params':{'rowindex':0},"
            + "'steps':[{'click':'btnok'}]}");
        assertTrue(run.saw("tree tv_fields node: 0 单据字段列表") && run.saw("visible false: selectfieldname"), run.lines.toString());
        assertTrue(run.saw("return data: {}"));
    }

    /**
     * Both the empty key and a-b must be refused, which the test counts as exactly two tips.
     * good_key is accepted, and the returned map is the parent form's params ({a:1}) plus isChange
     * true and the new customizeKey.
     */
    @Test
    void customizeKeyReturnsParentParamsWithKeyAndRefusesEmptyOrBadKey() {
        RunnerCase run = new RunnerCase("{'open':'hrcs_customizemapping','params':{'customizekey':'k1'},"
            + "'parent':{'form':'hrcs_tplvariableconfig','params':{'a':1}},'steps':[{'set':'customizekey','value':''},"
            + "{'click':'btnok'},{'set':'customizekey','value':'a-b'},{'click':'btnok'},"
            + "{'set':'customizekey','value':'good_key'},{'click':'btnok'}]}");
        assertEquals(2, run.lines.stream().filter(l -> l.startsWith("tip: 映射Key为1-50位")).count(), run.lines.toString());
        assertTrue(run.saw("return data: {\"a\":1,\"isChange\":true,\"customizeKey\":\"good_key\"}"), run.lines.toString());
    }

    /**
     * The first OK on an empty grid shows the rule tip and cancels the confirm operation. Once a
     * row is added, the rule comes back as an escaped JSON string, hence the extra backslashes,
     * and the condition name comes last in the returned object.
     */
    @Test
    void filterConditionReturnsRuleAndNameAndRefusesEmptyGrid() {
        RunnerCase run = new RunnerCase("{'open':'hrcs_fieldfiltercondition','params':{'formnumber':'hrcs_contractest',"
            + "'conditionname':'Cond A'},'steps':[{'click':'btnok'},{'filter':'filtergridap','rows':[{'fieldName':'org.name',"
            + "'compareType':'=','value':'HQ'}]},{'click':'btnok'}]}");
        assertTrue(run.saw("tip: 请配置规则。") && run.saw("operation confirm cancelled"), run.lines.toString());
        String back = run.lines.stream().filter(l -> l.startsWith("return data: ")).findFirst().orElse("");
        assertTrue(back.contains("fieldName\\\":\\\"org.name") && back.endsWith("\"conditionname\":\"Cond A\"}"), back);
    }

    @Test
    void filterGridOffersHeaderColumnsOnlyAndVersionLookupForHistoryBasedata() {
        RunnerCase run = new RunnerCase("{'open':'hrcs_fieldfiltercondition','params':{'formnumber':'hrcs_contractest'},"
            + "'steps':[{'filterf7':'filtergridap','field':'org.name'},{'filterf7':'filtergridap','field':'econttmp.name'}]}");
        // The first recorded line lists the grid's filter columns, and entry-level fields and the
        // bracketed id column must be absent from it.
        String columns = run.lines.get(0);
        assertTrue(columns.contains("org.name") && !columns.contains("entryentity") && !columns.contains("[id"), columns);
        // org.name gets the versioned lookup settings, while econttmp.name only gets
        // isShowUsed=false.
        assertTrue(run.saw("show form: bos_listf7 of org.name {bsedField=null, effDateFieldType=effDateRange, "
            + "isShowCurrentNumAndName=true, isShowDisableData=false, isShowEffDateControl=true, isShowUsed=false, "
            + "listFilterType=by_version, selData=false}"), run.lines.toString());
        assertTrue(run.saw("show form: bos_listf7 of econttmp.name {isShowUsed=false}"));
    }

    /**
     * Opening a second filter page on another form number must not change the first grid's fields.
     * The last console line after an f7 on the first grid still carries the by_version lookup.
     */
    @Test
    void filterGridKeepsItsOwnFormsFieldsWhenAnotherPageOpens() {
        RunnerCase first = new RunnerCase("{'open':'hrcs_fieldfiltercondition','params':{'formnumber':'hrcs_contractest'}}");
        new RunnerCase("{'open':'hrcs_fieldfiltercondition','params':{'formnumber':'hrcs_esignappcfg'}}");
        first.runner.getView().<FilterGrid>getControl("filtergridap").f7("org.name");
        assertTrue(Console.lines().get(Console.lines().size() - 1).contains("listFilterType=by_version"), Console.lines().toString());
    }

    /**
     * Stored charge row 77 holds tid T1, and the server maps T1 to the customer phone, while the
     * form is asked to bind T2. The prefix sends a code and runs the countdown before each test's
     * own steps.
     */
    private static final String CHARGE = "{'open':'hrcs_chargetidverify','ints':['bindState'],'params':{'customerPhone':"
        + "'13800000000','tid':'T2','bindState':1,'id':77},'data':{'hrcs_econtractcharge':[{'id':77,'tid':'T1'}]},"
        + "'servers':{'charge':{'T1':'13800000000'}},'steps':[{'click':'buttonsendcode'},{'countdown':'countdownap'},";

    /**
     * When the countdown ends, the send button is shown and the countdown control is then hidden,
     * which the test checks through adjacent lines. A matching code returns success, and row 77 is
     * saved with tid T2.
     */
    @Test
    void chargeTidSendsCodeThenUnbindsOldAndBindsNewTid() {
        RunnerCase run = new RunnerCase(CHARGE + "{'set':'cellphonecode','value':'5648'},{'click':'btnok'}]}");
        assertTrue(run.saw("sms 13800000000: 5648") && run.saw("countdown 60s started: countdownap"), run.lines.toString());
        int end = run.lines.indexOf("visible true: buttonsendcode");
        assertTrue(end > 0 && run.lines.get(end + 1).equals("visible false: countdownap"));
        assertTrue(run.saw("return data: \"success\"") && run.saw("store: changed hrcs_econtractcharge {\"id\":77,\"tid\":\"T2\"}"));
    }

    /**
     * An empty code and the five-digit 12345 each get their own tip. 0000 reaches the server and
     * is rejected, so no success is returned, yet the stored row is still written with an empty
     * tid.
     */
    @Test
    void chargeTidRefusesEmptyAndMalformedCodeAndReportsWrongCode() {
        RunnerCase run = new RunnerCase(CHARGE + "{'click':'btnok'},{'set':'cellphonecode','value':'12345'},{'click':'btnok'},"
            + "{'set':'cellphonecode','value':'0000'},{'click':'btnok'}]}");
        assertTrue(run.saw("tip: 请输入验证码。") && run.saw("tip: 验证码格式错误，请输入四位数字。"), run.lines.toString());
        assertTrue(run.saw("error: wrong or expired verification code") && !run.lines.contains("return data: \"success\""));
        assertTrue(run.saw("store: changed hrcs_econtractcharge {\"id\":77,\"tid\":\"\"}"), run.lines.toString());
    }

    /**
     * Contract 1 has a template, a person, an identity type and attachment 1 (offer.pdf), while
     * contract 2 has none of the template, person or attachment. Both contracts start with an
     * empty number.
     */
    private static final String CONTRACTS = "{'list':'hrcs_contractest','data':{'bd_attachment':[{'id':1,'name':'offer.pdf',"
        + "'url':'/f/offer.pdf'}],'hrcs_identitytype':[{'id':2}],'hrpi_person':[{'id':100}],'hrcs_econttmp':[{'id':10}],"
        + "'bos_org':[{'id':1}],'hrcs_contractest':[{'id':1,'number':'','org':1,'econttmp':10,'identitytype':2,'person':100,"
        + "'attachmentfield':[1]},{'id':2,'number':'','org':1,'identitytype':2}]},'steps':[";
    /**
     * The signing service builds its auth, hand-sign, download and preview links from this base.
     */
    private static final String SITE = "https://econtract.example/";

    @Test
    void contractIsSentAuthorisedHandSignedSealedAndPreviewed() {
        RunnerCase run = new RunnerCase(CONTRACTS + "{'select':[1]},{'item':'tosign'},{'item':'queryauthstatus'},"
            + "{'visit':'" + SITE + "auth/EC1001'},{'item':'queryauthstatus'},{'item':'gethandsignurl'},{'item':'querysignstatus'},"
            + "{'visit':'" + SITE + "handsign/EC1001'},{'item':'querysignstatus'},{'item':'companysign'},{'item':'contcancel'}]}");
        assertEquals("[tip: need auth and repeat getHandSignUrl, tip: authing!, visit " + SITE + "auth/EC1001: person 100 authorised, "
            + "success: auth success, success: getHandSignUrl success, tip: signing!, visit " + SITE + "handsign/EC1001: signed by "
            + "person 100, success: sign success, message: download:" + SITE + "download/EC1001\r previewpc:" + SITE
            + "preview/pc/EC1001\n previewmobile:" + SITE + "preview/mobile/EC1001, tip: fail]",
            run.lines.subList(3, 13).toString());
        String saved = run.lines.get(13);
        assertTrue(saved.contains("\"number\":\"EC1001\"") && saved.contains("\"signurl\":\"" + SITE + "handsign/EC1001\"")
            && saved.contains("\"authstatus\":true,\"ishandsign\":true"), saved);
    }

    @Test
    void contractWithoutFileOrNumberIsRefusedAndUnsignedOneCanBeCancelled() {
        RunnerCase run = new RunnerCase(CONTRACTS + "{'select':[2]},{'item':'tosign'},{'item':'previewanddown'},"
            + "{'select':[1]},{'item':'tosign'},{'item':'tosign'},{'item':'contcancel'},{'item':'contcancel'}]}");
        assertEquals("[tip: file is null, error: contractNo is null, operation previewanddown cancelled, "
            + "tip: need auth and repeat getHandSignUrl, tip: repeat sign, success: success, tip: fail]",
            run.lines.subList(3, 10).toString());
        assertTrue(run.lines.get(10).startsWith("store: changed hrcs_contractest {\"id\":1,"), run.lines.toString());
    }

    /**
     * The suffix check ignores case, so offer.PDF still reaches the auth tip.
     */
    @Test
    void contractWithUpperCasePdfSuffixIsSent() {
        RunnerCase run = new RunnerCase(CONTRACTS.replace("offer.pdf", "offer.PDF") + "{'select':[1]},{'item':'tosign'}]}");
        assertTrue(run.saw("tip: need auth and repeat getHandSignUrl"), run.lines.toString());
    }

    /**
     * The relation tree has Contract (1001) at the root, with Person (1002) and the entry Lines
     * (1003) below it, and bos_org carries a long masterid column. The prefix opens the filter for
     * Person and feeds back a filter for 1002 through the close callback, so every test starts
     * with Person already filtered.
     */
    private static final String PICKER = "{'list':'hrcs_entityfieldmp','params':{'formNumberList':{'hrcs_contractest':'Contract'},"
        + "'relateentityid':'0','entityfield':'org.name'},'entities':{'bos_org':{'number':'text','name':'text','masterid':'long'},"
        + "'hrpi_person':{'number':'text','name':'text'}},'data':{'hrcs_econtentityrel':[{'id':1001,'entitynum':'hrcs_contractest',"
        + "'name':'Contract','parent':0},{'id':1002,'entitynum':'hrpi_person','name':'Person','parent':1001},{'id':1003,'name':'Lines',"
        + "'isentry':'1','entrynumber':'hrcs_contractest.entryentity','parent':1001}]},'steps':[{'custom':'fieldmptreeap',"
        + "'event':'clickFilterIcon','args':{'key':'1002','parentId':'1001'}},{'closed':'hrcs_entityfieldmpfilter','wire':true,"
        + "'data':{'filtercondition':'{\\'1002\\':{}}','nodeInfo':{'key':'1002'}}},";

    /**
     * Matches any line that contains part, rather than a whole line, which suits lines carrying
     * long JSON payloads.
     */
    private static boolean sawPart(RunnerCase run, String part) {
        return run.lines.stream().anyMatch(l -> l.contains(part));
    }

    /**
     * The initial tree must include Person with empty children. The list must show 20 rows, mark
     * row 17 as selected and never show masterid. The Person filter form gets fieldKeyList
     * [number, name], and node 1002 is marked hasConfigFilter 1. Clicking the entry node lists the
     * single row entryentity.remark. Pressing OK then warns that Person's filter will be cleared,
     * and answering Yes returns an empty filtercondition with entityId 1003, with close as the
     * last line.
     */
    @Test
    void entityFieldPickerListsNodeFieldsAndReturnsSelectionDroppingOtherNodesFilter() {
        RunnerCase run = new RunnerCase(PICKER + "{'custom':'fieldmptreeap','event':'nodeClick','args':{'key':'1003','parentId':'1001'}},"
            + "{'selectrow':0},{'click':'btnok'},{'answer':'Yes'}]}");
        assertTrue(sawPart(run, "{\"method\":\"initTree\",\"treeNodes\":{\"children\":[{\"children\":[],\"entityNum\":\"hrpi_person\""));
        assertTrue(run.saw("list selected row 17") && run.lines.contains("list hrcs_entityfieldmp: 20 rows") && !sawPart(run, "masterid"));
        assertTrue(sawPart(run, "show form: hrcs_entityfieldmpfilter Modal ADDNEW {nodeInfo={") && sawPart(run, "fieldKeyList=[number, name]}"));
        assertTrue(sawPart(run, "\"filter\":\"{\\\"hasConfigFilter\\\":\\\"1\\\",\\\"key\\\":\\\"1002\\\"}\""), run.lines.toString());
        assertTrue(run.lines.contains("list hrcs_entityfieldmp: 1 rows") && sawPart(run, "\"number\":\"entryentity.remark\""));
        assertTrue(sawPart(run, "confirm: 仅支持设置所选字段的所属业务对象的过滤条件，选中该字段后，“Person”的过滤条件将被清空"));
        assertTrue(sawPart(run, "return data: {\"filtercondition\":\"\",\"selectedRowCol\":[{\"primaryKeyValue\":\"{\\\"entityId\\\":1003,")
            && run.lines.get(run.lines.size() - 1).equals("close"), run.lines.toString());
    }

    /**
     * Opening the root's filter while Person is filtered asks for confirmation first. After Yes,
     * the next line clears 1002 (hasConfigFilter 0) and the line after it opens the filter form
     * for hrcs_contractest. Searching zzz reports no match, while searching number for org or
     * person lists 5 rows. toadd opens the variable config with the chosen entity field, and
     * closing that form triggers updateTree.
     */
    @Test
    void entityFieldPickerAsksBeforeMovingFilterReportsNoMatchAndAddsEntity() {
        RunnerCase run = new RunnerCase(PICKER + "{'custom':'fieldmptreeap','event':'clickFilterIcon','args':{'key':'1001','parentId':'0'}},"
            + "{'answer':'Yes'},{'fast':'number','value':'zzz'},{'fast':'number','value':['org','person']},{'click':'toadd'},"
            + "{'closed':'hrcs_tplvariableconfig','data':{}}]}");
        int confirm = run.lines.indexOf("confirm: 仅支持设置所选字段的所属业务对象的过滤条件，设置“Contract”的过滤条件后，“Person”的过滤条件将被清空，确定继续执行此操作吗？");
        assertTrue(confirm > 0 && run.lines.get(confirm + 1).contains("\\\"hasConfigFilter\\\":\\\"0\\\",\\\"key\\\":\\\"1002\\\"")
            && run.lines.get(confirm + 2).contains("nodeInfo={isEntry=0, entityNum=hrcs_contractest"), run.lines.toString());
        assertTrue(run.saw("error: 未搜索到符合条件的字段") && run.lines.contains("list hrcs_entityfieldmp: 5 rows"), run.lines.toString());
        assertTrue(sawPart(run, "show form: hrcs_tplvariableconfig Modal ADDNEW {entityfield=org.name") && sawPart(run, "{\"method\":\"updateTree\""));
    }
}
