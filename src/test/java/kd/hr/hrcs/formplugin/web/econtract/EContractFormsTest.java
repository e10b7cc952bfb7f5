package kd.hr.hrcs.formplugin.web.econtract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.hr.hrcs.formplugin.web.RunnerCase;

class EContractFormsTest {
    @Test
    void fieldTreeReturnsPickedFieldAndRefusesNodeWithoutDot() {
        RunnerCase run = new RunnerCase("{'open':'hrcs_entityfieldtree','ints':['rowindex'],'params':{'rowindex':1,"
            + "'treenodes':'{\\'id\\':\\'0\\',\\'text\\':\\'C\\',\\'children\\':[{\\'id\\':\\'c.number\\',\\'parentid\\':\\'0\\',"
            + "\\'text\\':\\'Number\\'},{\\'id\\':\\'org\\',\\'parentid\\':\\'0\\',\\'text\\':\\'Org\\'}]}'},"
            + "'steps':[{'node':'org','tree':'tv_fields'},{'click':'btnok'},{'node':'c.number','tree':'tv_fields'},{'click':'btnok'}]}");
        int tip = run.lines.indexOf("tip: 请选择字段");
        assertTrue(tip >= 0 && run.lines.get(tip + 1).equals("return data: {\"currNodeId\":\"c.number\",\"currNodeName\":\"Number\"}"),
            run.lines.toString());
        assertTrue(run.saw("close"));
    }

    @Test
    void fieldTreeWithoutNodesShowsRootAndHidesFieldsForFirstRow() {
        RunnerCase run = new RunnerCase("{'open':'hrcs_entityfieldtree','ints':['rowindex'],'params':{'rowindex':0},"
            + "'steps':[{'click':'btnok'}]}");
        assertTrue(run.saw("tree tv_fields node: 0 单据字段列表") && run.saw("visible false: selectfieldname"), run.lines.toString());
        assertTrue(run.saw("return data: {}"));
    }

    @Test
    void customizeKeyReturnsParentParamsWithKeyAndRefusesEmptyOrBadKey() {
        RunnerCase run = new RunnerCase("{'open':'hrcs_customizemapping','params':{'customizekey':'k1'},"
            + "'parent':{'form':'hrcs_tplvariableconfig','params':{'a':1}},'steps':[{'set':'customizekey','value':''},"
            + "{'click':'btnok'},{'set':'customizekey','value':'a-b'},{'click':'btnok'},"
            + "{'set':'customizekey','value':'good_key'},{'click':'btnok'}]}");
        assertEquals(2, run.lines.stream().filter(l -> l.startsWith("tip: 映射Key为1-50位")).count(), run.lines.toString());
        assertTrue(run.saw("return data: {\"a\":1,\"isChange\":true,\"customizeKey\":\"good_key\"}"), run.lines.toString());
    }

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
        String columns = run.lines.get(0);
        assertTrue(columns.contains("org.name") && !columns.contains("entryentity") && !columns.contains("[id"), columns);
        assertTrue(run.saw("show form: bos_listf7 of org.name {bsedField=null, effDateFieldType=effDateRange, "
            + "isShowCurrentNumAndName=true, isShowDisableData=false, isShowEffDateControl=true, isShowUsed=false, "
            + "listFilterType=by_version, selData=false}"), run.lines.toString());
        assertTrue(run.saw("show form: bos_listf7 of econttmp.name {isShowUsed=false}"));
    }
}
