/*
 * Tests the data permission sub-pages, a custom control page and a dimension group container,
 * against the main page cache they share. run() loads a script from the classpath under /perm,
 * lets a Consumer edit it, then runs it. mainCache() wraps the cache of page m1 in
 * PermPageCacheUtil, and dims() digs out the dimension models of function f1, group g1. Tests
 * check registered controls, opened selectors and previews, rendered html, stored dimension values
 * and cleanup on close.
 */
package kd.hr.hrcs.formplugin.web.perm.role.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Label;
import kd.bos.mvc.cache.PageCache;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.formplugin.web.RunnerCase;

class RoleDataPermSubPagesTest {

    static RunnerCase run(String file, Consumer<JSONObject> change) throws IOException {
        // The resource must exist, since the stream is read without a null check.
        try (InputStream in = RoleDataPermSubPagesTest.class.getResourceAsStream("/perm/" + file + ".json")) {
            // Scripts must fit in 64 KB. The loop appends each read at offset n and stops when
            // read returns -1 at end of stream, or 0 once the buffer is full.
            byte[] bytes = new byte[64 * 1024];
            int n = 0;
            for (int r = in.read(bytes); r > 0; r = in.read(bytes, n, bytes.length - n)) {
                n += r;
            }
            // Only the n bytes read are decoded, as UTF-8.
            JSONObject script = JSON.parseObject(new String(bytes, 0, n, StandardCharsets.UTF_8));
            change.accept(script);
            return new RunnerCase(script.toJSONString());
        }
    }

    static PermPageCacheUtil mainCache() {
        // A new PageCache on page m1 gives the assertions the state the sub-pages wrote during the
        // run.
        return new PermPageCacheUtil(new PageCache("m1", false));
    }

    static Map<String, DimModel> dims() {
        return mainCache().getDataPermMap().get("f1").getDimGroupMap().get("g1").getDimMap();
    }

    @Test
    void subPageRegistersOpensSelectorsAndStoresTheirValues() throws IOException {
        RunnerCase run = run("customctrl", s -> { });
        // Every control of group g1 must also be in the overall control map, alongside control 950
        // of group g0; g1 registers five.
        assertTrue(mainCache().getControlMap().keySet().containsAll(mainCache().getGrpControlMap().get("g1")), run.lines.toString());
        assertTrue(mainCache().getControlMap().containsKey("customhtml#f1#g0#950"));
        assertEquals(5, mainCache().getGrpControlMap().get("g1").size());
        assertTrue(run.lines.stream().anyMatch(l -> l.startsWith("show form: hrcs_ottreepreview Modal VIEW") && l.contains("identify=common")
            && l.contains("entityNumber=hbjm_jobhr") && l.contains("\"hasChildren\":\"1\"")));
        assertTrue(run.lines.stream().anyMatch(l -> l.contains("identify=bizOrg") && l.contains("\"nodeId\":\"301\"")));
        assertTrue(run.lines.stream().anyMatch(l -> l.startsWith("show form: hrcs_permotlazytreef7") && l.contains("callback=hrcs_permotlazytreef7")));
        // The team name A&B is HTML-escaped in both the title and the item text, with '；' after
        // each item.
        assertTrue(run.saw("html <div class=\"hrcs_datapermcontainer\" title=\"A&amp;B；\"><div class=\"item\"><div class=\"itemtext\">A&amp;B</div>；</div></div>: customhtmlteamblock#f1#g1#902#1010"));
        // Team values are keyed id#project, here 111#1010, while D01 holds base data 6 with limit
        // '1'.
        assertEquals("[111#1010]", dims().get("D03").getDimValues().keySet().toString());
        assertEquals("[6]", dims().get("D01").getDimValues().keySet().toString());
        assertEquals("1", dims().get("D01").getLimit());
        assertTrue(run.lines.stream().anyMatch(l -> l.contains("list of bos_org") && l.contains("orgFuncId=77")));
        // The admin org list is expected to be queried with a filter on ids 11 and 111.
        assertTrue(run.lines.stream().anyMatch(l -> l.contains("list of haos_adminorghr") && l.endsWith("filters [id in [11, 111]]")));
    }

    @Test
    void subPageRefusedTheLoadLockRegistersNothing() throws IOException {
        RunnerCase run = run("customctrl", s -> {
            // Holding the m1 load lock beforehand makes the sub-page fail with the init error and
            // register nothing for g1.
            s.put("locks", new JSONArray().fluentAdd("loadRoleDataLockKeym1"));
            s.put("steps", new JSONArray());
        });
        assertTrue(run.saw("error: 初始化角色失败,请关闭页面重试"), run.lines.toString());
        assertFalse(mainCache().getGrpControlMap().containsKey("g1"));
    }

    @Test
    void orgTeamPreviewUsesTheProjectTeamIconOnlyForARelyingProject() throws IOException {
        // Replaces the steps with one click on the view link of team dimension 902, project 1010.
        // Single quotes are swapped for double quotes before parsing.
        Consumer<JSONObject> previewOnly = s -> s.put("steps", JSON.parseArray("[{'click':'customview#f1#g1#902#1010'}]".replace('\'', '"')));
        RunnerCase plain = run("customctrl", previewOnly);
        assertTrue(plain.lines.stream().anyMatch(l -> l.contains("identify=orgTeam") && l.contains("kdfont-shitizuzhi")), plain.lines.toString());
        // andThen applies the same steps, then marks the first structure project as relying on
        // 2000. This switches the preview icon and passes 2000 as currentstructprojectrelyon.
        RunnerCase relying = run("customctrl", previewOnly.andThen(s -> s.getJSONObject("data").getJSONArray("haos_structproject")
            .getJSONObject(0).put("relyonstructproject", 2000)));
        assertTrue(relying.lines.stream().anyMatch(l -> l.contains("identify=orgTeam") && l.contains("kdfont-xiangmuxingtuandui")
            && l.contains("\"currentstructprojectrelyon\":\"2000\"")), relying.lines.toString());
    }

    @Test
    void containerShowsStoredValuesAndCleansUpOnClose() throws IOException {
        RunnerCase run = run("dimgrpcontainer", s -> { });
        assertTrue(run.lines.stream().anyMatch(l -> l.startsWith("custom controls: [{\"id\":\"flexpanelap\"") && l.contains("\"lock\":true")));
        assertEquals(true, run.value("cbxnotlimit#f1#g1#901"));
        assertTrue(run.saw("html <div class=\"hrcs_datapermcontainer readonly\" title=\"\"></div>: customhtml#f1#g1#901"), run.lines.toString());
        assertTrue(run.saw("visible false: funcdimcustomview#f1#g1#901"));
        assertTrue(run.saw("html <div class=\"hrcs_datapermcontainer\" title=\"\"><div class=\"item\"></div></div>: customhtmlteamblock#f1#g1#902#2000"));
        // The whole container model is compared as one string, so key order and every checkbox
        // value must match.
        assertTrue(run.lines.contains("model: {\"id\":0,\"cbxnotlimit#f1#g1#900\":false,\"cbxnotlimit#f1#g1#901\":true,\"cbx72#f1#g1#904\":false,\"cbx71#f1#g1#904\":true,\"cbxnotlimit#f1#g1#905\":false,\"dynbasedata#f1#g1#900\":[5]}"));
        assertTrue(run.runner.getView().getControl("hrbulabel") instanceof Label);
        assertTrue(run.saw("enable true: cbxnotlimit#f1#g1#905"));
        // After close, the container's controls and the g1 group model are expected to be gone
        // from the main cache.
        assertFalse(mainCache().getControlMap().containsKey("cbx71#f1#g1#904"));
        assertNull(mainCache().getDataPermMap().get("f1").getDimGroupMap().get("g1"));
    }

    @Test
    void containerLoadsWithoutADataPermModelForItsFunction() throws IOException {
        // Function f9 has no data permission model, yet the container must still build its panel.
        RunnerCase run = run("dimgrpcontainer", s -> s.getJSONObject("params").put("currentHRbuCaFunc", "f9"));
        assertTrue(run.lines.stream().anyMatch(l -> l.startsWith("custom controls: [{\"id\":\"flexpanelap\"")), run.lines.toString());
    }

    @Test
    void readOnlyContainerHidesTheUnrestrictedBoxesAndEditLinks() throws IOException {
        RunnerCase run = run("dimgrpcontainer", s -> {
            // viewStatus 1 makes the container read-only: the unrestricted box is hidden, the
            // value field widened to 100%, the view link kept and the checkboxes disabled. The g1
            // model stays in the cache.
            s.getJSONObject("params").put("viewStatus", "1");
            s.put("steps", new JSONArray());
        });
        assertTrue(run.saw("visible false: cbxnotlimit#f1#g1#900"), run.lines.toString());
        assertTrue(run.saw("metadata dynbasedata#f1#g1#900: {\"w\":{\"localeValue\":\"100%\"}}"));
        assertTrue(run.saw("visible true: customview#f1#g1#902#1010"));
        assertTrue(run.saw("enable false: cbx71#f1#g1#904"));
        assertTrue(mainCache().getDataPermMap().get("f1").getDimGroupMap().containsKey("g1"));
    }
}
