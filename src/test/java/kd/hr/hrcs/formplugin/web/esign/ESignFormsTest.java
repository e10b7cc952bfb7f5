/*
 * Exercises the e-signature setup forms through RunnerCase scripts over a shared DATA set: the
 * seal authorisation list, the company seal, the seal authorisation, the app configuration and the
 * provider picker. DATA gives provider 100 two app configs, APP1 for corporate 11 and APP2 for
 * corporate 12, and lets app 21 also act for company 12. It assigns each app its seals and holds
 * the provider-side app records that ids, secrets and seal ids are checked against. Helpers build
 * repeated scripts and pick out store lines, so tests can count what a save wrote.
 */
package kd.hr.hrcs.formplugin.web.esign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.hr.hrcs.formplugin.web.RunnerCase;

class ESignFormsTest {
    private static final String API = "kd.hr.hrcs.bussiness.service.esign.api.";
    private static final String FDD = "kd.hr.hrcs.bussiness.service.esign.impl.fadada.Fdd";
    /**
     * Provider-side app A1 matches APP1 and owns seals S1 and S2. A3 has no app config yet and is
     * the app that appCfg registers. No provider app lists seal S9.
     */
    private static final String DATA = "'hrcs_corporate':[{'id':11,'number':'C1'},{'id':12,'number':'C2'},{'id':13,'number':'C3'}],"
        + "'hrcs_esignspmgr':[{'id':100,'number':'fadada','entryentity':[{'interface':'" + API + "AcrossCorporateAuth','plugin':'"
        + FDD + "AcrossCorporateAuth'}]}],"
        + "'hrcs_esignappcfg':[{'id':21,'number':'APP1','esignsp':100,'corporate':11,'appid':'A1','appsecret':'s1','serverurl':'https://fdd',"
        + "'thirdcorpid':'OC11','entryentity':[{'key':'businessId','value':'b1'}]},{'id':22,'number':'APP2','esignsp':100,'corporate':12,'appid':'A2'}],"
        + "'hrcs_esigncoauth':[{'id':41,'authapp':21,'lawentity':12}],"
        + "'hrcs_esigncoseal':[{'id':31,'corporate':11,'esignapp':21,'sealid':'S1'},{'id':32,'corporate':11,'esignapp':21,'sealid':'S2'},"
        + "{'id':33,'corporate':12,'esignapp':22,'sealid':'S3'}],"
        + "'esignprovider_app':[{'appid':'A1','appsecret':'s1','serverurl':'https://fdd','opencorpid':'OC11','sealids':'S1,S2'},"
        + "{'appid':'A3','appsecret':'s3','serverurl':'https://fdd','opencorpid':'OC13'}]";

    /**
     * Keeps only store lines, so a test can count and inspect the rows a save wrote.
     */
    private static List<String> stored(RunnerCase run) {
        return run.lines.stream().filter(l -> l.startsWith("store: ")).collect(Collectors.toList());
    }

    /**
     * Of the five rows, only 51 and 53 qualify, since both are granted (authstatus 1) for provider
     * 100. Row 51 covers company 11 of APP1, and row 53 covers company 12, which app 21 is
     * authorised for. Row 52 is not granted, 54 belongs to provider 200 and 55 to company 13.
     * Setting the current company to C2 narrows the list to 53 alone.
     */
    @Test
    void sealAuthListShowsGrantedRowsOfTheParentsProviderAndCompanies() {
        String rows = "'hrcs_esignspmgr':[{'id':200}],'hrcs_esignsealauth':[{'id':51,'esignsp':100,'authcompany':11,'authstatus':'1'},"
            + "{'id':52,'esignsp':100,'authcompany':11,'authstatus':'0'},{'id':53,'esignsp':100,'authcompany':12,'authstatus':'1'},"
            + "{'id':54,'esignsp':200,'authcompany':11,'authstatus':'1'},{'id':55,'esignsp':100,'authcompany':13,'authstatus':'1'}]";
        String open = "'list':'hrcs_esignsealauthlist','parent':{'form':'hrcs_esigncosealmgr','values':{'esignsp':100,'curappnumber':'APP1','curcorpnumber':";
        RunnerCase byApp = new RunnerCase("{'data':{" + DATA + "," + rows + "}," + open + "''}}}");
        assertTrue(byApp.saw("list hrcs_esignsealauth: 2 rows") && byApp.lines.get(1).contains("\"id\":51")
            && byApp.lines.get(2).contains("\"id\":53"), byApp.lines.toString());
        RunnerCase byCorp = new RunnerCase("{'data':{" + DATA + "," + rows + "}," + open + "'C2'}}}");
        assertTrue(byCorp.saw("list hrcs_esignsealauth: 1 rows") && byCorp.lines.get(1).contains("\"id\":53"), byCorp.lines.toString());
    }

    /**
     * The first save, without a seal type, raises the required-field error. Choosing larseal hides
     * sealtype, and its value ends up null even though 61 was set. The stored row resolves the
     * numbers C1 and APP1 to ids 11 and 21.
     */
    @Test
    void companySealNeedsATypeUnlessLegalPersonSealAndReturnsOnSave() {
        RunnerCase run = new RunnerCase("{'data':{" + DATA + ",'hrcs_sealtype':[{'id':61}]},'open':'hrcs_esigncoseal',"
            + "'params':{'spId':100,'corporateNumber':'C1','appNumber':'APP1'},'steps':[{'click':'btnsave'},"
            + "{'set':'sealtype','value':61},{'set':'sealsortradiogrp','value':'larseal'},{'click':'btnsave'}]}");
        assertTrue(run.saw("error: 请填写必录项：sealtype") && run.saw("visible false: sealtype"), run.lines.toString());
        assertTrue(run.saw("return data: {}") && run.saw("close"), run.lines.toString());
        assertTrue(stored(run).get(0).contains("\"esignsp\":100,\"corporate\":11,\"esignapp\":21"), run.lines.toString());
        assertEquals(null, run.value("sealtype"));
    }

    /**
     * Runs as user 7, authorising seals for company C2 through APP1 with the given seal ids, and
     * saves once.
     */
    private static RunnerCase sealAuth(String extra, String sealIds) {
        return new RunnerCase("{'user':7,'data':{" + DATA + extra + "},'open':'hrcs_esignsealauth','params':{'spId':100,"
            + "'corporateNumber':'C2','appNumber':'APP1','sealIds':" + sealIds + "},'steps':[{'click':'btnsave'}]}");
    }

    /**
     * The duplicate 31 is written once, giving two pending rows (authstatus 0) for seals 31 and
     * 32. authcompany is 11, the seals' own company rather than C2, and creator is user 7. The
     * provider page URL joins the app's open corp id OC11, its seal ids and the businessId entry
     * b1, and the platform save is reported as cancelled.
     */
    @Test
    void sealAuthWritesPendingRowsAndOpensTheProvidersPage() {
        RunnerCase run = sealAuth("", "[31,32,31]");
        assertTrue(run.saw("enable false: validity") && run.saw("close") && run.saw("operation save cancelled"), run.lines.toString());
        assertTrue(run.lines.stream().anyMatch(l -> l.startsWith("open url: https://fdd/seal/free-sign?openCorpId=OC11&sealIds=S1,S2&businessId=b1")),
            run.lines.toString());
        List<String> rows = stored(run);
        assertEquals(2, rows.size(), run.lines.toString());
        assertTrue(rows.get(0).contains("\"authstatus\":\"0\"") && rows.get(0).contains("\"authcompany\":11,\"seal\":31")
            && rows.get(0).contains("\"creator\":7") && rows.get(1).contains("\"seal\":32"), rows.toString());
    }

    /**
     * Seals 31 and 33 belong to companies 11 and 12, so nothing is stored. An existing auth for 31
     * running from today to the same date next year leaves only 32 to write, and building the
     * dates from today keeps that window around the run. The unknown seal S9 raises the provider's
     * error, writes nothing and keeps the form open.
     */
    @Test
    void sealAuthRefusesSeveralCompaniesSkipsGrantedSealsAndKeepsNothingOnProviderFailure() {
        RunnerCase two = sealAuth("", "[31,33]");
        assertTrue(two.saw("tip: 只支持选择一个企业授权，请重新选择。") && stored(two).isEmpty(), two.lines.toString());
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        RunnerCase granted = sealAuth(",'hrcs_esignsealauth':[{'id':71,'esignsp':100,'authcompany':11,'seal':31,'starttime':'" + today
            + "','endtime':'" + (Integer.parseInt(today.substring(0, 4)) + 1) + today.substring(4) + "'}]", "[31,32]");
        assertEquals(1, stored(granted).size(), granted.lines.toString());
        assertTrue(stored(granted).get(0).contains("\"seal\":32"), granted.lines.toString());
        RunnerCase unknown = sealAuth(",'hrcs_esigncoseal':[{'id':34,'corporate':11,'esignapp':21,'sealid':'S9'}]", "[31,34]");
        assertTrue(unknown.saw("error: unknown seal S9") && stored(unknown).isEmpty() && !unknown.saw("close"), unknown.lines.toString());
    }

    /**
     * The caller supplies the parent provider's service entries. appid is set with spaces around
     * it so trimming can be checked, and corporate 13 is the only company without an app config.
     */
    private static RunnerCase appCfg(String services, String steps) {
        return new RunnerCase("{'data':{" + DATA + "},'open':'hrcs_esignappcfg','parent':{'form':'hrcs_esignspmgr','values':{'id':100,"
            + "'entryentity':" + services + "}},'steps':[{'set':'appid','value':' A3 '},{'set':'appsecret','value':'s3'},"
            + "{'set':'serverurl','value':'https://fdd'},{'set':'corporate','value':13}," + steps + "]}");
    }

    @Test
    void appConfigTrimsChecksTheCredentialsAndReturnsItsId() {
        String services = "[{'interface':'" + API + "CorporateSealQuery','plugin':'" + FDD + "CorporateSealQuery'}]";
        RunnerCase run = appCfg(services, "{'f7':'corporate'},{'click':'btnsave'},{'set':'value','value':' x ','row':0},"
            + "{'set':'appsecret','value':'bad'},{'click':'btnsave'},{'set':'appsecret','value':'s3'},{'click':'btnsave'}");
        assertTrue(run.saw("enable false: key row 0") && run.saw("visible false: advcontoolbarap"), run.lines.toString());
        assertTrue(run.lines.get(3).contains("id not in [11, 12]"), run.lines.toString());
        assertTrue(run.saw("tip: 请填写必录项。") && run.saw("error: appId or appSecret is wrong"), run.lines.toString());
        assertTrue(run.lines.stream().anyMatch(l -> l.matches("return data: \\{\"bdesignappcfg\":\\d+}")), run.lines.toString());
        assertTrue(stored(run).get(0).contains("\"appid\":\"A3\"") && stored(run).get(0).contains("\"value\":\"x\""), run.lines.toString());
    }

    /**
     * 'A2 ' is trimmed and then collides with APP2 under the same provider. With a service entry
     * naming only interface x, the save asks for service registration and stores nothing.
     */
    @Test
    void appConfigRefusesADuplicateAppIdAndAProviderWithoutServices() {
        RunnerCase dup = appCfg("[{'interface':'x','plugin':'y'}]", "{'set':'value','value':'b','row':0},{'set':'appid','value':'A2 '},{'click':'btnsave'}");
        assertTrue(dup.saw("tip: 当前服务商已配置appId=A2的应用，一个服务商下只支持配置一条。"), dup.lines.toString());
        RunnerCase none = appCfg("[{'interface':'x','plugin':'y'}]", "{'set':'value','value':'b','row':0},{'click':'btnsave'}");
        assertTrue(none.saw("tip: 请先配置服务类注册") && stored(none).isEmpty(), none.lines.toString());
    }

    @Test
    void providerPickerMarksTheOnlineProviderInTheListAndWhenSetById() {
        RunnerCase run = new RunnerCase("{'data':{'hrcs_esignspmgr':[{'id':100,'number':'fadada','name':'法大大','isonline':true},"
            + "{'id':101,'number':'esign','name':'e签宝'}]},'open':'hrcs_esigncosealmgr','steps':[{'client':'esignsp','method':'getLookUpList',"
            + "'args':[0,'']},{'client':'esignsp','method':'setItemByIdFromClient','args':['']},{'client':'esignsp',"
            + "'method':'setItemByIdFromClient','args':['101']},{'client':'esignsp','method':'setItemByIdFromClient','args':['100']}]}");
        assertTrue(run.lines.get(0).contains("\"data\":[[\"101\",\"esign\",\"e签宝\"],[\"100\",\"fadada\",\"法大大(启用中)\"]]"), run.lines.toString());
        assertEquals("client esignsp v: [\"101\",\"e签宝\",\"e签宝\"]", run.lines.get(1));
        assertEquals("client esignsp v: [\"100\",\"法大大(启用中)\",\"法大大(启用中)\"]", run.lines.get(2));
    }
}
