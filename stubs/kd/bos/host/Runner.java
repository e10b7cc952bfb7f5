// Host platform stand-in, the program's start: plays the host and the user for one form, list or task from a script, then prints what happened.
package kd.bos.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import econtract.charge.ChargeServer;
import econtract.provider.EContractServer;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dlock.DLock;
import kd.bos.form.operate.MutexHelper;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.ext.form.control.CountDown;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;

public final class Runner {
    private FormView view;

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: ./run <script.json>");
            System.exit(2);
        }
        JSONObject script;
        try {
            script = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            System.err.println("malformed script: " + e.getMessage());
            System.exit(2);
            return;
        }
        new Runner().run(script, true);
    }

    /** Runs a script and answers the lines the user saw; the store and the view stay for a caller to read. */
    public List<String> run(JSONObject script, boolean echo) {
        Console.reset(echo);
        Store store = Store.reset();
        FormView.clearPages();
        PageCache.clearAll();
        DLock.clearAll();
        MutexHelper.clearAll();
        JSONArray locks = script.getJSONArray("locks");
        for (int i = 0; locks != null && i < locks.size(); i++) {
            DLock.hold(locks.getString(i));
        }
        RequestContext context = new RequestContext();
        context.setUserId(String.valueOf(script.getOrDefault("user", 1)));
        context.setOrgId(script.getLongValue("org") == 0 ? 1L : script.getLongValue("org"));
        RequestContext.set(context);
        store.defineEntities(script.getJSONObject("entities"));
        store.load(script.getJSONObject("data"));
        JSONObject servers = script.containsKey("servers") ? script.getJSONObject("servers") : new JSONObject();
        ChargeServer.reset(servers.getJSONObject("charge"));
        EContractServer.reset();
        JSONArray pages = script.getJSONArray("pages");
        for (int i = 0; pages != null && i < pages.size(); i++) {
            openPage(pages.getJSONObject(i));
        }
        Map<String, Object> params = FormView.map(script.getJSONObject("params"));
        // "ints": params a plug-in reads as Integer, as the host hands small whole numbers back
        JSONArray ints = script.getJSONArray("ints");
        for (int i = 0; ints != null && i < ints.size(); i++) {
            params.put(ints.getString(i), ((Number) params.get(ints.getString(i))).intValue());
        }
        // "json": params a plug-in reads as the host's JSON objects and arrays, as they come back from the client
        JSONArray json = script.getJSONArray("json");
        for (int i = 0; json != null && i < json.size(); i++) {
            params.put(json.getString(i), script.getJSONObject("params").get(json.getString(i)));
        }
        if (script.containsKey("task")) {
            runTask(script.getString("task"), params);
        } else if (script.containsKey("import")) {
            runImport(script.getJSONObject("import"));
        } else {
            FormShowParameter param;
            if (script.containsKey("list")) {
                ListShowParameter listParam = new ListShowParameter();
                listParam.setFormId(script.getString("list"));
                listParam.setBillFormId(Metadata.entityOf(script.getString("list")));
                param = listParam;
                view = new ListView(listParam);
            } else {
                param = new FormShowParameter();
                param.setFormId(script.getString("open"));
                view = new FormView(param);
            }
            param.setStatus(OperationStatus.valueOf(script.getString("status") == null ? "ADDNEW" : script.getString("status")));
            param.setPkId(script.get("pkId") == null ? null : Store.key(script.get("pkId")));
            param.setCustomParams(params);
            if (script.containsKey("parent")) {
                view.setParent(openPage(script.getJSONObject("parent")));
            }
            fillCache(view, script.getJSONObject("cache"));
            if (view.open()) {
                JSONArray steps = script.getJSONArray("steps");
                for (int i = 0; steps != null && i < steps.size() && (!view.isClosed() || steps.getJSONObject(i).containsKey("reopen")); i++) {
                    step(steps.getJSONObject(i));
                }
            }
            if (!(view instanceof ListView)) {
                Console.say("model: " + view.describeModel());
                for (FormView page : view.containerPages()) {
                    Console.say("model " + page.getPageId() + ": " + page.describeModel());
                }
            }
        }
        for (String change : store.changes()) {
            Console.say("store: " + change);
        }
        return new ArrayList<>(Console.lines());
    }

    public FormView getView() {
        return view;
    }

    /**
     * Another open page: the parent, or a page that sub-pages reach by its "pageId" (for example a main page); its
     * params, model values ("values", else the spec's other keys) and cache.
     */
    private static FormView openPage(JSONObject spec) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(spec.getString("form"));
        param.setPageId(spec.getString("pageId"));
        param.setCustomParams(FormView.map(spec.getJSONObject("params")));
        FormView page = new FormView(param);
        JSONObject values = spec.containsKey("values") ? spec.getJSONObject("values") : spec;
        for (String key : values.keySet()) {
            if (!"form".equals(key) && !"pageId".equals(key) && !"params".equals(key) && !"cache".equals(key)) {
                Object value = values.get(key);
                page.getModel().getDataEntity().set(key, value instanceof JSONArray
                    ? Store.get().row(page.getEntityId(), new JSONObject().fluentPut(key, value)).get(key) : toJava(value));
            }
        }
        fillCache(page, spec.getJSONObject("cache"));
        return page;
    }

    /** Page cache values: text as it is, anything else as its JSON. */
    private static void fillCache(FormView page, JSONObject cache) {
        for (String key : cache == null ? new java.util.HashSet<String>() : cache.keySet()) {
            Object value = cache.get(key);
            page.getPageCache().put(key, value instanceof String ? (String) value : JSON.toJSONString(value));
        }
    }

    /** Rows handed back as an entry: a collection of rows with the maps' values. */
    private static DynamicObjectCollection rows(JSONArray items) {
        DynamicObjectType type = new DynamicObjectType("rows");
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Object item : items) {
            DynamicObject row = new DynamicObject(type);
            for (Map.Entry<String, Object> e : ((JSONObject) item).entrySet()) {
                if (type.getProperty(e.getKey()) == null) {
                    type.addProperty(new DynamicProperty(e.getKey()));
                }
                row.set(e.getKey(), toJava(e.getValue()));
            }
            rows.add(row);
        }
        return rows;
    }

    /** Rows chosen in a list ({id, number, name}), as a list hands them back. */
    private static ListSelectedRowCollection selected(JSONArray rows) {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            ListSelectedRow one = new ListSelectedRow(toJava(row.get("id")));
            one.setNumber(row.getString("number"));
            one.setName(row.getString("name"));
            selected.add(one);
        }
        return selected;
    }

    @SuppressWarnings("unchecked")
    private void step(JSONObject step) {
        if (step.containsKey("page")) {
            // a step on another open page, for example a sub-page in a container, found by its page id
            FormView main = view;
            view = FormView.page(step.getString("page"));
            JSONObject onPage = new JSONObject(step);
            onPage.remove("page");
            step(onPage);
            view = main;
            return;
        }
        int row = step.containsKey("row") ? step.getIntValue("row") : -1;
        String tree = step.containsKey("tree") ? step.getString("tree") : "treeview";
        if (step.containsKey("set")) {
            String key = step.getString("set");
            ((FormDataModel) view.getModel()).focusRow(key, row);
            FormView.guard(() -> view.getModel().setValue(key, toJava(step.get("value")), row));
        } else if (step.containsKey("selectrows")) {
            int[] rows = step.getJSONArray("value").stream().mapToInt(r -> ((Number) r).intValue()).toArray();
            ((kd.bos.form.control.EntryGrid) view.getControl(step.getString("selectrows"))).selectRows(rows, rows.length > 0 ? rows[0] : -1);
        } else if (step.containsKey("click")) {
            view.click(step.getString("click"));
        } else if (step.containsKey("client")) {
            view.clientCall(step.getString("client"), step.getString("method"), (List<Object>) toJava(step.getJSONArray("args")));
        } else if (step.containsKey("custom")) {
            view.customEvent(step.getString("custom"), step.getString("event"), step.getString("args"));
        } else if (step.containsKey("item")) {
            view.itemClick(step.getString("item"));
        } else if (step.containsKey("op")) {
            view.invokeOperation(step.getString("op"));
        } else if (step.containsKey("answer")) {
            view.answer(step.getString("answer"));
        } else if (step.containsKey("addrow")) {
            FormView.guard(() -> view.getModel().createNewEntryRow(step.getString("addrow")));
        } else if (step.containsKey("searchclick")) {
            FormView.guard(() -> view.<kd.bos.filter.FilterContainer>getControl(step.getString("searchclick"))
                .search(new ArrayList<>(), step.getString("text")));
        } else if (step.containsKey("deleterow")) {
            view.deleteRow(step.getString("deleterow"), row);
        } else if (step.containsKey("closed")) {
            // "wire": the data as it comes back over the wire, nested objects staying JSON objects
            Object data = step.getBooleanValue("wire") ? new java.util.HashMap<>(step.getJSONObject("data"))
                : step.containsKey("selected") ? selected(step.getJSONArray("selected")) : toJava(step.get("data"));
            if (step.containsKey("entry") && data instanceof Map) {
                String entry = step.getString("entry");
                ((Map<String, Object>) data).put(entry, rows(step.getJSONObject("data").getJSONArray(entry)));
            }
            view.closed(step.getString("closed"), data);
        } else if (step.containsKey("fast")) {
            Object value = step.get("value");
            ((ListView) view).fastFilter(step.getString("fast"), value instanceof List ? (List<Object>) value : java.util.Collections.singletonList(value));
        } else if (step.containsKey("selectrow")) {
            ((ListView) view).selectRow(step.getIntValue("selectrow"));
        } else if (step.containsKey("check")) {
            view.check(tree, step.getString("check"), !Boolean.FALSE.equals(step.getBoolean("value")));
        } else if (step.containsKey("expand")) {
            view.expand(tree, step.getString("expand"));
        } else if (step.containsKey("search")) {
            view.search(step.getString("search"), step.getString("text"));
        } else if (step.containsKey("focus")) {
            view.focus(step.getString("focus"), row);
        } else if (step.containsKey("close")) {
            view.close();
        } else if (step.containsKey("reopen")) {
            // the page closes, then the named form opens with its custom params, as a user opens the saved data again
            view.close();
            FormShowParameter again = new FormShowParameter();
            again.setFormId(step.getString("reopen"));
            again.setStatus(OperationStatus.ADDNEW);
            again.setCustomParams(new java.util.HashMap<>(view.getFormShowParameter().getCustomParams()));
            view = new FormView(again);
            view.open();
        } else if (step.containsKey("f7") && step.containsKey("value")) {
            view.f7Select(step.getString("f7"), row, toJava(step.get("value")));
        } else if (step.containsKey("f7")) {
            view.f7(step.getString("f7"), row);
        } else if (step.containsKey("node")) {
            view.treeNodeClick(tree, step.getString("node"), step.getBooleanValue("double"));
        } else if (step.containsKey("hyperlink") && step.containsKey("grid")) {
            FormView.guard(() -> view.<kd.bos.form.control.EntryGrid>getControl(step.getString("grid")).hyperLinkClick(step.getString("hyperlink"), Math.max(row, 0)));
        } else if (step.containsKey("hyperlink")) {
            ((ListView) view).hyperLinkClick(step.getString("hyperlink"), Math.max(row, 0));
        } else if (step.containsKey("filter")) {
            view.<FilterGrid>getControl(step.getString("filter")).setRows(JSON.parseArray(step.getString("rows"), SimpleFilterRow.class));
        } else if (step.containsKey("filterf7")) {
            FormView.guard(() -> view.<FilterGrid>getControl(step.getString("filterf7")).f7(step.getString("field")));
        } else if (step.containsKey("visit")) {
            EContractServer.visit(step.getString("visit"));
        } else if (step.containsKey("countdown")) {
            FormView.guard(() -> view.<CountDown>getControl(step.getString("countdown")).end());
        } else if (step.containsKey("select")) {
            ((ListView) view).select(JSON.parseArray(step.getString("select"), Object.class));
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    private static void runTask(String number, Map<String, Object> params) {
        JSONObject meta = Metadata.form(number);
        String className = meta == null ? number : meta.getJSONArray("plugins").getString(0);
        FormView.guard(() -> {
            try {
                Object task = Class.forName(className).getDeclaredConstructor().newInstance();
                task.getClass().getMethod("execute", RequestContext.class, Map.class).invoke(task, RequestContext.get(), params);
            } catch (ReflectiveOperationException e) {
                throw FormView.unwrap(e);
            }
        });
    }

    /**
     * Plays an import start page: the page (form), the import plug-in with its settings (setters named by the other keys)
     * and the uploaded file; runs the import, then prints the page's cache.
     */
    private void runImport(JSONObject spec) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(spec.getString("form"));
        view = new FormView(param);
        String file = Paths.get(spec.getString("file")).toAbsolutePath().toString();
        view.getPageCache().put("impfileName", Paths.get(file).getFileName().toString());
        FormView.guard(() -> {
            try {
                kd.bos.form.plugin.impt.BatchImportPlugin plugin = (kd.bos.form.plugin.impt.BatchImportPlugin)
                    Class.forName(spec.getString("plugin")).getDeclaredConstructor().newInstance();
                plugin.getClass().getMethod("setView", kd.bos.form.IFormView.class).invoke(plugin, view);
                for (String key : spec.keySet()) {
                    for (java.lang.reflect.Method m : plugin.getClass().getMethods()) {
                        if (m.getName().equalsIgnoreCase("set" + key) && m.getParameterCount() == 1) {
                            Object value = spec.get(key);
                            m.invoke(plugin, m.getParameterTypes()[0] == Long.class ? Long.valueOf(value.toString()) : value);
                        }
                    }
                }
                plugin.setContext(new kd.bos.form.plugin.impt.ImportContext(java.util.Collections.singletonList(file)));
                plugin.execute();
            } catch (ReflectiveOperationException e) {
                throw FormView.unwrap(e);
            }
        });
        for (Map.Entry<String, String> entry : view.getPageCache().getAll().entrySet()) {
            Console.say("cache " + entry.getKey() + ": " + entry.getValue());
        }
    }

    /** A script's JSON value as a plug-in gets it: whole numbers as Long, objects as maps, arrays as lists. */
    public static Object toJava(Object json) {
        if (json instanceof Integer || json instanceof java.math.BigInteger) {
            return ((Number) json).longValue();
        }
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((JSONObject) json).entrySet()) {
                map.put(e.getKey(), toJava(e.getValue()));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new JSONArray();
            for (Object item : (JSONArray) json) {
                list.add(toJava(item));
            }
            return list;
        }
        return json;
    }
}
