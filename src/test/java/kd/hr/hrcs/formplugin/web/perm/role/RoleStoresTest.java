/*
 * Runs recorded role page scripts from src/test/resources/perm. It checks that data permissions,
 * dimensions, team blocks and field permissions are saved, shown again and exported consistently.
 * run() reads a script file and optionally replaces its steps: an empty array only opens the page,
 * while null keeps the script's own steps. values() reads a sub-page's model by page id and
 * returns the primary keys picked in a multi-select base data field. Several tests run one script
 * to seed the Store before checking a later page or the export.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import static kd.hr.hrcs.formplugin.web.perm.init.PermInitCase.rows;
import static kd.hr.hrcs.formplugin.web.perm.init.PermInitCase.url;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Console;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.hr.hrcs.formplugin.web.RunnerCase;
import kd.hr.hrcs.formplugin.web.perm.init.task.RoleExportTask;

/** A role's data permissions, dimensions and field permissions: saved, opened again on the role page and exported as saved. */
class RoleStoresTest {
    private static RunnerCase run(String file, JSONArray steps) throws IOException {
        // The path is resolved against the working directory, so the tests must run from the
        // module root.
        JSONObject script = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/perm", file + ".json")), StandardCharsets.UTF_8));
        if (steps != null) {
            script.put("steps", steps);
        }
        return new RunnerCase(script.toJSONString());
    }

    private static Object[] values(String pageId, String field) {
        // Each collection element holds its picked base data under fbasedataid, whose primary key
        // is collected.
        return FormView.page(pageId).getModel().getDataEntity().getDynamicObjectCollection(field).stream()
            .map(it -> it.getDynamicObject("fbasedataid").getPkValue()).toArray();
    }

    @Test
    void storedRoleShowsItsDimensionsAndOneContainerPerDimensionGroup() throws IOException {
        // Empty steps open the stored role without changing it.
        RunnerCase run = run("role_dataperm", new JSONArray());
        assertFalse(run.lines.stream().anyMatch(l -> l.startsWith("error")), run.lines.toString());
        assertEquals(Arrays.asList("职位", "地点"), Arrays.asList(run.runner.getView().getModel().getValue("dimname", 0),
            run.runner.getView().getModel().getValue("dimname", 1)));
        // Page ids and field keys carry function 31, group g1 or g2 and dimension 900; each group
        // holds its own value, and dimension 901's page holds none.
        assertArrayEquals(new Object[] {5L}, values("page1_31_g1", "dynbasedata#31#g1#900"));
        assertArrayEquals(new Object[] {6L}, values("page1_31_g2", "dynbasedata#31#g2#900"));
        assertEquals(0, values("page1_32_32", "dynbasedata#32#32#901").length);
    }

    @Test
    void changedAndNewRolesShowWhatWasSavedWhenOpenedAgain() throws IOException {
        // The script's own steps change the role; the page2 pages are then expected to show the
        // saved values, 5 and 6 for g1.
        run("role_dataperm", null);
        assertArrayEquals(new Object[] {5L, 6L}, values("page2_31_g1", "dynbasedata#31#g1#900"));
        RunnerCase created = run("role_newdataperm", null);
        assertTrue(created.saw("success: 角色新增成功。"), created.lines.toString());
        assertEquals("职位", created.runner.getView().getModel().getValue("dimname", 0));
        assertArrayEquals(new Object[] {5L}, values("page2_31_31", "dynbasedata#31#31#900"));
    }

    @Test
    void teamAndTreeDimensionsGetTheirBlocksPickersAndViewLinksAndPickedTeamsAreSaved() throws IOException {
        RunnerCase run = run("role_teamdataperm", null);
        // The first custom controls line describes the panel. Each team dimension gets an html
        // block, a picker and a view link per structure project (3000 and 3001), and tree
        // dimension 903 gets a view link.
        String panel = run.lines.stream().filter(l -> l.startsWith("custom controls:")).findFirst().get();
        for (String key : Arrays.asList("customhtmlteamblock#31#g1#902#3000", "customteamblock#31#g1#902#3000", "customview#31#g1#902#3000",
            "customhtmlteamblock#31#g1#902#3001", "customteamblock#31#g1#902#3001", "customview#31#g1#902#3001", "basedatadimcustomview#31#g1#903")) {
            assertTrue(panel.contains("\"id\":\"" + key + "\""), key);
        }
        assertTrue(run.lines.stream().anyMatch(l -> l.startsWith("html ") && l.contains("财务部；研发部；") && l.endsWith(": customhtmlteamblock#31#g1#902#3000")));
        // Saved team values for dimension 902 are keyed by team id and project joined with '#'.
        JSONObject values = JSON.parseObject(Store.get().rows("hrcs_roledataperm").stream().filter(it -> "902".equals(it.getString("dimid")))
            .findFirst().get().getString("dimvalues"));
        assertEquals(new HashSet<>(Arrays.asList("11#3000", "12#3000")), values.keySet());
    }

    @Test
    void fieldPermissionsAreLoadedShownInViewAndSaved() throws IOException {
        RunnerCase run = run("role_dataperm", null);
        int view = run.lines.indexOf("status: VIEW");
        // Between VIEW and EDIT no ent2 node may appear; after VIEW the field permission tree must
        // list ent1.
        assertFalse(run.lines.subList(view, run.lines.indexOf("status: EDIT")).stream().anyMatch(l -> l.contains("ent2|ent2@21#entity")));
        assertTrue(run.lines.subList(view, run.lines.size()).contains("tree tree_fieldperm node:       ent1|ent1@11#entity 员工"));
        DynamicObject row = run.runner.getView().getModel().getEntryEntity("list_fieldperm").get(0);
        assertEquals("f1", row.getString("fieldperm_fieldnum"));
        assertFalse(row.getBoolean("fieldperm_not_allow_query"));
        assertTrue(row.getBoolean("fieldperm_not_allow_edit"));
    }

    @Test
    void roleExportWritesTheRoleAsTheRolePageSavedIt() throws IOException {
        run("role_dataperm", null);
        // The export runs with no context for role id 9001, left in the Store by the run above;
        // the workbook's url is read from the Console output.
        new RoleExportTask().execute(null, Collections.singletonMap("roleIds", new JSONArray().fluentAdd("9001")));
        String file = url(Console.lines(), "exportUrl");
        // Entries 5 and 6 of the function sheet, 1 and 2 of the dimension sheet and 1 of the field
        // sheet must match what the role page saved.
        assertEquals(Arrays.asList("HR云|通用服务|员工|查看|√", "薪酬云|薪酬核算|薪资|查看|√"), rows(file, "角色功能权限").subList(5, 7));
        assertEquals(Arrays.asList("R001|人事|D01|职位", "R001|薪酬|D02|地点"), rows(file, "角色维度").subList(1, 3));
        assertEquals("R001|ent1|f1|不可编辑", rows(file, "角色字段权限").get(1));
    }
}
