// Host platform stand-in: an open form; creates its plug-ins and controls from the metadata, fires the host's events and prints what the user sees.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
        "kd.bos.form.container.", "kd.bos.ext.form.control.", "kd.bos.ext.hr.metadata.form.control.", "kd.bos.list."};
    private static final Map<String, FormView> PAGES = new HashMap<>();
    private static int pageCount;

    protected final FormShowParameter param;
    protected final JSONObject meta;
    protected final FormDataModel model;
    protected final IPageCache pageCache;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Object> controlStates = new HashMap<>();
    private final java.util.Set<String> customControls = new java.util.HashSet<>();
    private kd.bos.form.container.FormRoot rootControl;
    private final List<FormShowParameter> shown = new ArrayList<>();
    private IFormView parent;
    private ConfirmCallBackListener pendingConfirm;
    private Object returnData;
    private boolean closed;
    private boolean closing;

    public FormView(FormShowParameter param) {
        this.param = param;
        JSONObject form = Metadata.form(param.getFormId());
        this.meta = form == null ? new JSONObject() : form;
        this.model = new FormDataModel(Store.get().type(Metadata.entityOf(param.getFormId())));
        this.pageCache = new PageCache(param.getPageId());
        PAGES.put(param.getPageId(), this);
        model.addDataModelChangeListener(new kd.bos.entity.datamodel.events.IDataModelChangeListener() {
            @Override
            public void propertyChanged(kd.bos.entity.datamodel.events.PropertyChangedArgs e) {
                fire(p -> p.propertyChanged(e));
            }
        });
    }

    /** A new page id, as the host gives each show parameter one. */
    public static String newPageId() {
        return "page" + (++pageCount);
    }

    public static FormView page(String pageId) {
        return PAGES.get(pageId);
    }

    /** The open pages that this page shows in its containers. */
    public List<FormView> containerPages() {
        List<FormView> pages = new ArrayList<>();
        for (FormView page : PAGES.values()) {
            if (page.parent == this && page.param.getOpenStyle().getShowType() == kd.bos.form.ShowType.InContainer) {
                pages.add(page);
            }
        }
        return pages;
    }

    public static void clearPages() {
        PAGES.clear();
        pageCount = 0;
    }

    public void setParent(IFormView parent) {
        this.parent = parent;
        if (parent != null) {
            param.setParentPageId(parent.getPageId());
        }
    }

    /** Sends an event to each plug-in; an error a plug-in throws is shown to the user and ends the event. */
    public boolean fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            if (!guard(() -> event.accept(plugin))) {
                return false;
            }
        }
        return true;
    }

    /** Runs a user's action; an error thrown in it is shown to the user, and the run goes on. */
    public static boolean guard(Runnable action) {
        try {
            action.run();
            return true;
        } catch (KDException e) {
            Console.say("error: " + e.getMessage());
        } catch (RuntimeException e) {
            Console.say("error: " + e);
            e.printStackTrace();
        }
        return false;
    }

    /** What a reflective call threw, as the caller's own error (a plug-in's KDBizException stays what it is). */
    static RuntimeException unwrap(ReflectiveOperationException e) {
        Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
        return cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
    }

    protected void createPlugins() {
        if (meta.getJSONArray("plugins") == null) {
            return;
        }
        for (Object className : meta.getJSONArray("plugins")) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className.toString()).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugin.setPluginName(className.toString());
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + className, e);
            }
        }
    }

    /** Opens the form: plug-ins, initialize, registerListener, preOpenForm, the data, beforeBindData, afterBindData. */
    public boolean open() {
        createPlugins();
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(param);
        fire(p -> p.loadCustomControlMetas(metas));
        if (!metas.getItems().isEmpty()) {
            Console.say("custom controls: " + JSON.toJSONString(metas.getItems()));
        }
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(model.getDataEntityType());
        fire(p -> p.getEntityType(typeArgs));
        if (typeArgs.getNewEntityType() != null) {
            model.setDataEntityType(typeArgs.getNewEntityType());
        }
        if (!preOpen()) {
            return false;
        }
        loadData();
        fire(p -> p.beforeBindData(new EventObject(this)));
        if (rootControl != null) {
            for (Control top : rootControl.getItems()) {
                for (Control item : top instanceof kd.bos.form.container.Container
                    ? ((kd.bos.form.container.Container) top).getItems() : new ArrayList<Control>()) {
                    guard(() -> item.bindData(null));
                }
            }
        }
        fire(p -> p.afterBindData(new EventObject(this)));
        return true;
    }

    /** initialize, registerListener, then preOpenForm: a cancel ends the open and shows its message. */
    protected boolean preOpen() {
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(param);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            Console.say("not opened: " + (pre.getCancelMessage() == null ? "" : pre.getCancelMessage()));
            return false;
        }
        return true;
    }

    /** What controls keep with the open page (for example a grid's page and selection), by control key. */
    public Map<String, Object> getControlStates() {
        return controlStates;
    }

    @Override
    public void addCustomControls(String[] keys) {
        customControls.addAll(java.util.Arrays.asList(keys));
    }

    /** The form's top-level controls from the metadata; a container's "items" are its controls. */
    @Override
    public kd.bos.form.container.FormRoot getRootControl() {
        if (rootControl == null) {
            rootControl = new kd.bos.form.container.FormRoot();
            rootControl.setKey("root");
            rootControl.setView(this);
            JSONObject specs = meta.getJSONObject("controls");
            for (String key : specs == null ? new java.util.HashSet<String>() : specs.keySet()) {
                Control control = getControl(key);
                rootControl.getItems().add(control);
                JSONObject items = specs.get(key) instanceof JSONObject ? specs.getJSONObject(key).getJSONObject("items") : null;
                for (String item : items == null ? new java.util.HashSet<String>() : items.keySet()) {
                    Control child = newControl(items.getString(item));
                    child.setKey(item);
                    child.setView(this);
                    ((kd.bos.form.container.Container) control).getItems().add(child);
                }
            }
        }
        return rootControl;
    }

    @Override
    public void showOperationResult(OperationResult result) {
        if (result.isSuccess()) {
            Console.say("success: " + result.getMessage());
        } else {
            for (kd.bos.entity.validate.ValidateResult errors : result.getValidateResult().getValidateErrors()) {
                for (kd.bos.entity.operate.result.OperateErrorInfo error : errors.getAllErrorInfo()) {
                    Console.say("error: " + error.getMessage());
                }
            }
        }
    }

    protected void loadData() {
        if (param.getStatus() == OperationStatus.ADDNEW || param.getPkId() == null) {
            model.createNewData();
            JSONObject newRows = meta.getJSONObject("newrows");
            for (String entry : newRows == null ? new java.util.HashSet<String>() : newRows.keySet()) {
                model.batchCreateNewEntryRow(entry, newRows.getIntValue(entry));
                model.setEntryCurrentRowIndex(entry, 0);
            }
            model.setDataChanged(false);
            fire(p -> p.createNewData(new kd.bos.entity.datamodel.events.BizDataEventArgs(this)));
            fire(p -> p.afterCreateNewData(new EventObject(this)));
        } else {
            kd.bos.dataentity.entity.DynamicObject row = Store.get().find(getEntityId(), param.getPkId());
            if (row == null) {
                Console.say("error: no " + getEntityId() + " with id " + param.getPkId());
                model.createNewData();
            } else {
                model.setDataEntity(Store.copy(row));
                model.getDataEntity().getDataEntityState().setFromDatabase(true);
            }
            fire(p -> p.afterLoadData(new EventObject(this)));
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return param.getPageId();
    }

    @Override
    public String getEntityId() {
        return Metadata.entityOf(param.getFormId());
    }

    @Override
    public String getFormId() {
        return param.getFormId();
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return PAGES.get(pageId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (customControls.contains(key)) {
            control = createControl(key);
        } else if (control == null) {
            control = createControl(key);
            controls.put(key, control);
        }
        return (T) control;
    }

    private Control createControl(String key) {
        Object spec = meta.getJSONObject("controls") == null ? null : meta.getJSONObject("controls").get(key);
        if (spec == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            fire(p -> p.onGetControl(args));
            if (args.getControl() != null) {
                args.getControl().setKey(key);
                args.getControl().setView(this);
                return args.getControl();
            }
        }
        String type = spec instanceof JSONObject ? ((JSONObject) spec).getString("type") : (String) spec;
        if (type == null) {
            DynamicProperty p = model.getDataEntityType().findProperty(key);
            type = p instanceof MulBasedataProp ? "MulBasedataEdit" : p instanceof BasedataProp ? "BasedataEdit"
                : p instanceof EntryProp ? "EntryGrid" : p != null ? "FieldEdit" : "Control";
        }
        Control control = newControl(type);
        if (control == null) {
            control = new Control();
        }
        control.setKey(key);
        control.setView(this);
        if (control instanceof kd.bos.form.control.Button && operationOf(key) != null) {
            ((kd.bos.form.control.Button) control).setOperationKey(opKeyOf(operationOf(key)));
        }
        return control;
    }

    /** A control of a type named in the metadata (a simple class name in the control packages, or a full name), or null. */
    private static Control newControl(String type) {
        Control control = null;
        for (String pkg : type.contains(".") ? new String[] {""} : CONTROL_PACKAGES) {
            try {
                control = (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
                break;
            } catch (ReflectiveOperationException | ClassCastException e) {
                continue;
            }
        }
        return control;
    }

    /**
     * Only prints one line per key in this stub, while the platform shows or hides those controls
     * on the client.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            Console.say("visible " + visible + ": " + key);
        }
    }

    /**
     * Only prints one line per key here, while the platform locks or unlocks those controls on the
     * client.
     */
    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            Console.say("enable " + enable + ": " + key);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            Console.say("enable " + enable + ": " + key + " row " + row);
        }
    }

    @Override
    public void showTipNotification(String message) {
        Console.say("tip: " + message);
    }

    /**
     * The delay is ignored in this stub, while the platform uses it for how long the tip stays on
     * screen.
     */
    @Override
    public void showTipNotification(String message, Integer delay) {
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        Console.say("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Console.say("success: " + message);
    }

    /**
     * The delay is dropped here as well, while on the platform it sets how long the success
     * notification shows.
     */
    @Override
    public void showSuccessNotification(String message, Integer delay) {
        showSuccessNotification(message);
    }

    @Override
    public void showMessage(String message) {
        Console.say("message: " + message);
    }

    /**
     * The message type is ignored in this stub, while the platform uses it to choose the kind of
     * message box it shows.
     */
    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        Console.say("message: " + message + (detail == null ? "" : " | " + detail));
    }

    /** A message box whose OK reaches the listener ("answer": "OK"). */
    @Override
    public void showMessage(String message, MessageTypes type, ConfirmCallBackListener listener) {
        showMessage(message);
        pendingConfirm = listener;
    }

    /**
     * The options are ignored here, while the platform uses them to choose which buttons the box
     * offers; in this stub the box is answered only through answer, with any MessageBoxResult
     * name.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        Console.say("confirm: " + message);
        pendingConfirm = listener;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message + (detail == null || detail.isEmpty() ? "" : " | " + detail), options, listener);
    }

    /** The user answers the confirm box last shown. */
    public void answer(String result) {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        if (listener == null) {
            Console.say("error: no confirm box to answer");
            return;
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), MessageBoxResult.valueOf(result));
        callBack(listener.getPlugin(), p -> p.confirmCallBack(event));
    }

    /** A callback goes to the plug-in that asked for it, else to every plug-in. */
    private void callBack(Object plugin, Consumer<AbstractFormPlugin> event) {
        if (plugin instanceof AbstractFormPlugin) {
            guard(() -> event.accept((AbstractFormPlugin) plugin));
        } else {
            fire(event);
        }
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        boolean inContainer = parameter.getOpenStyle().getShowType() == kd.bos.form.ShowType.InContainer;
        // a page already open in a tab of its own is brought to the front, not opened again
        if (!inContainer && PAGES.containsKey(parameter.getPageId())) {
            PAGES.get(parameter.getPageId()).activate();
            return;
        }
        parameter.setParentPageId(getPageId());
        Console.say("show form: " + parameter);
        shown.add(parameter);
        // a shown page is found by its page id until it closes; one in a container is opened at once
        FormView child = new FormView(parameter);
        child.setParent(this);
        if (inContainer) {
            child.open();
        }
    }

    @Override
    public void showFieldTip(kd.bos.form.FieldTip tip) {
        Console.say("field tip " + tip.getFieldKey() + ": " + (tip.isSuccess() ? "ok" : tip.getTip()));
    }

    @Override
    public void showFieldTips(List<kd.bos.form.FieldTip> tips) {
        tips.forEach(this::showFieldTip);
    }

    /** A form this one showed closes and hands back its data. */
    public void closed(String formId, Object data) {
        FormShowParameter child = null;
        for (int i = shown.size() - 1; i >= 0 && child == null; i--) {
            FormShowParameter candidate = shown.get(i);
            String id = candidate instanceof ListShowParameter && ((ListShowParameter) candidate).getBillFormId() != null
                ? ((ListShowParameter) candidate).getBillFormId() : candidate.getFormId();
            if (formId.equals(id) || formId.equals(candidate.getFormId())) {
                child = candidate;
            }
        }
        CloseCallBack callBack = child == null ? null : child.getCloseCallBack();
        if (callBack == null) {
            Console.say("error: no shown form " + formId + " with a close callback");
            return;
        }
        if (data instanceof List && !(data instanceof ListSelectedRowCollection) && child instanceof ListShowParameter) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (Object pk : (List<?>) data) {
                rows.add(new kd.bos.entity.datamodel.ListSelectedRow(pk));
            }
            data = rows;
        }
        PAGES.remove(child.getPageId());
        billClosed(child, data);
        ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        callBack(callBack.getPlugin(), p -> p.closedCallBack(event));
    }

    /** A list also tells its plug-ins of a closed bill form in an event of its own; a form does not. */
    protected void billClosed(FormShowParameter child, Object data) {
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        Console.say("return data: " + kd.bos.dataentity.serialization.SerializationUtils.toJsonString(data));
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void setReturnData(Object data) {
        returnData = data;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == kd.bos.form.IClientViewProxy.class) {
            return (T) new kd.bos.form.IClientViewProxy() {
                @Override
                public void addAction(String name, Object value) {
                    Console.say("client action: " + name + " " + value);
                    // "closeWindow" closes the page without asking the plug-ins
                    if (kd.bos.form.IClientViewProxy.CLOSE_WINDOW.equals(name) && !closed) {
                        closed = true;
                        PAGES.remove(getPageId(), FormView.this);
                        Console.say("close");
                        fire(p -> p.pageRelease(new EventObject(FormView.this)));
                    }
                }

                @Override
                public void setEntryProperty(String key, String property, Object value) {
                    Console.say("client " + key + " " + property + ": " + kd.bos.dataentity.serialization.SerializationUtils.toJsonString(value));
                }

                @Override
                public void setFieldProperty(String key, String property, Object value) {
                    Console.say("client " + key + " " + property + ": " + JSON.toJSONString(value));
                }

                @Override
                public void invokeControlMethod(String key, String method, Object... args) {
                    Console.say("client " + key + " " + method + ": " + JSON.toJSONString(args));
                }
            };
        }
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        return null;
    }

    /**
     * Only prints the address in this stub, while the platform has the client open it in the
     * browser.
     */
    @Override
    public void openUrl(String url) {
        Console.say("open url: " + url);
    }

    @Override
    public void close() {
        if (closing || closed) {
            return;
        }
        closing = true;
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(event));
        closing = false;
        if (!event.isCancel()) {
            closed = true;
            PAGES.remove(getPageId(), this);
            Console.say("close");
            fire(p -> p.pageRelease(new EventObject(this)));
        }
    }

    /**
     * Prints just the file name of the path, while the platform has the browser download the file
     * at that address.
     */
    @Override
    public void download(String url) {
        Console.say("download: " + java.nio.file.Paths.get(url).getFileName());
    }

    @Override
    public void createControlIndex(List<Control> items) {
        for (Control item : items) {
            controls.put(item.getKey(), item);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /** The operation a toolbar item or button is bound to in the metadata, as "key" or "key:type". */
    protected String operationOf(String key) {
        JSONObject ops = meta.getJSONObject("operations");
        return ops == null ? null : ops.getString(key);
    }

    /** The operation key of a binding "key" or "key:type". */
    private static String opKeyOf(String spec) {
        return spec.contains(":") ? spec.substring(0, spec.indexOf(':')) : spec;
    }

    @Override
    public void invokeOperation(String operateKey) {
        String bound = operationOf(operateKey);
        operate(bound == null ? operateKey : bound);
    }

    protected ListSelectedRowCollection selectedRows() {
        return new ListSelectedRowCollection();
    }

    /** Runs an operation: beforeDoOperation (a cancel stops), the operation, afterDoOperation. */
    public OperationResult operate(String spec) {
        String opKey = opKeyOf(spec);
        String type = spec.contains(":") ? spec.substring(spec.indexOf(':') + 1) : spec;
        FormOperate op = "save".equals(type) ? new kd.bos.entity.operate.Save(opKey, this)
            : "donothing".equals(type) ? new Donothing(opKey, this) : new FormOperate(opKey, type, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selectedRows());
        if (!fire(p -> p.beforeDoOperation(before)) || before.isCancel()) {
            Console.say("operation " + opKey + " cancelled");
            return null;
        }
        OperationResult result = new OperationResult();
        if (!guard(() -> execute(op, result))) {
            result.setSuccess(false);
        }
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, opKey, result, selectedRows())));
        return result;
    }

    protected void execute(FormOperate op, OperationResult result) {
        if ("save".equals(op.getType())) {
            checkMustInput();
            Store.get().save(model.getDataEntity());
            model.getDataEntity().getDataEntityState().setFromDatabase(true);
            result.getSuccessPkIds().add(model.getDataEntity().getPkValue());
            model.setDataChanged(false);
            param.setStatus(OperationStatus.EDIT);
            Console.say("saved " + getEntityId() + " " + model.getDataEntity().getPkValue());
            runOpPlugins(op, new kd.bos.dataentity.entity.DynamicObject[] {model.getDataEntity()});
        } else if ("close".equals(op.getType())) {
            close();
        } else if ("delete".equals(op.getType())) {
            for (Object id : deleteTargets()) {
                if (Store.get().delete(getEntityId(), id)) {
                    result.getSuccessPkIds().add(id);
                }
            }
            Console.say("deleted " + getEntityId() + " " + result.getSuccessPkIds());
        } else if (op.getType().startsWith("newentry@")) {
            // "opKey:newentry@entry": the host adds a row to the entry
            String entry = op.getType().substring("newentry@".length());
            Console.say("new row " + entry + " " + model.createNewEntryRow(entry));
        } else if (op.getType().startsWith("deleteentry@")) {
            // "opKey:deleteentry@entry": the host deletes the entry grid's selected rows
            String entry = op.getType().substring("deleteentry@".length());
            kd.bos.form.control.EntryGrid grid = getControl(entry);
            int[] rows = grid.getSelectRows();
            model.deleteEntryRows(entry, rows);
            grid.selectRows(new int[0], -1);
            Console.say("deleted rows " + entry + " " + java.util.Arrays.toString(rows));
        }
    }

    /** Runs the server plug-ins the metadata's "opplugins" names for an operation key, after the operation wrote its rows. */
    private void runOpPlugins(FormOperate op, kd.bos.dataentity.entity.DynamicObject[] rows) {
        String className = meta.getJSONObject("opplugins") == null ? null : meta.getJSONObject("opplugins").getString(op.getOperateKey());
        if (className == null) {
            return;
        }
        try {
            kd.bos.entity.plugin.AbstractOperationServicePlugIn plugin = (kd.bos.entity.plugin.AbstractOperationServicePlugIn)
                Class.forName(className).getDeclaredConstructor().newInstance();
            plugin.setOption(op.getOption());
            plugin.afterExecuteOperationTransaction(new kd.bos.entity.plugin.args.AfterOperationArgs(op.getOperateKey(), rows));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create operation plug-in " + className, e);
        }
    }

    /** Save refuses a must-input field left empty: those the metadata's "mustinput" names (entry fields on every row) and those a plug-in made must-input. */
    private void checkMustInput() {
        List<String> keys = new ArrayList<>();
        if (meta.getJSONArray("mustinput") != null) {
            keys.addAll(meta.getJSONArray("mustinput").toJavaList(String.class));
        }
        for (Control control : controls.values()) {
            if (control instanceof kd.bos.form.field.FieldEdit && ((kd.bos.form.field.FieldEdit) control).isMustInput() && !keys.contains(control.getKey())) {
                keys.add(control.getKey());
            }
        }
        for (String key : keys) {
            String entry = model.entryOf(key);
            int rows = entry == null ? 1 : model.getEntryRowCount(entry);
            for (int row = 0; row < rows; row++) {
                Object value = model.getValue(key, entry == null ? -1 : row);
                if (value == null || value.toString().trim().isEmpty() || value instanceof java.util.Collection && ((java.util.Collection<?>) value).isEmpty()) {
                    throw new kd.bos.exception.KDBizException("请填写必录项：" + key + (entry == null ? "" : " 第" + (row + 1) + "行"));
                }
            }
        }
    }

    protected List<Object> deleteTargets() {
        List<Object> ids = new ArrayList<>();
        ids.add(model.getDataEntity().getPkValue());
        return ids;
    }

    /** The user clicks a toolbar item: beforeItemClick (a cancel stops), itemClick, then its bound operation. */
    public void itemClick(String itemKey) {
        String bound = operationOf(itemKey);
        String opKey = bound == null ? "" : opKeyOf(bound);
        List<ItemClickListener> listeners = new ArrayList<>(plugins);
        for (Control control : controls.values()) {
            for (Object l : control.getListeners("item")) {
                if (!listeners.contains(l)) {
                    listeners.add((ItemClickListener) l);
                }
            }
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, opKey);
        for (ItemClickListener l : listeners) {
            if (!guard(() -> l.beforeItemClick(before)) || before.isCancel()) {
                return;
            }
        }
        ItemClickEvent event = new ItemClickEvent(this, itemKey, opKey);
        for (ItemClickListener l : listeners) {
            if (!guard(() -> l.itemClick(event))) {
                return;
            }
        }
        if (bound != null) {
            operate(bound);
        }
    }

    /** The user clicks a button: its listeners' beforeClick (a cancel stops) and click, then its bound operation. */
    public void click(String key) {
        Control control = getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        for (Object l : control.getListeners("click")) {
            if (!guard(() -> ((ClickListener) l).beforeClick(before)) || before.isCancel()) {
                return;
            }
        }
        for (Object l : control.getListeners("click")) {
            if (!guard(() -> ((ClickListener) l).click(new EventObject(control)))) {
                return;
            }
        }
        if (operationOf(key) != null) {
            operate(operationOf(key));
        }
    }

    /** The user clicks a node of a tree control, or double-clicks it: a click, then the double click. */
    public void treeNodeClick(String treeKey, String nodeId, boolean twice) {
        TreeView tree = getControl(treeKey);
        TreeNode node = tree.getRoot() == null ? null : tree.getRoot().getTreeNode(nodeId);
        String parentId = node == null ? null : node.getParentid();
        guard(() -> tree.treeNodeClick(parentId, nodeId));
        if (twice) {
            guard(() -> tree.treeNodeDoubleClick(parentId, nodeId));
        }
    }

    /** The user opens the lookup (F7) of a reference field; unless a listener cancels, the lookup list is shown. */
    public boolean f7(String key, int row) {
        Control control = getControl(key);
        DynamicProperty property = model.getDataEntityType().findProperty(key);
        ListShowParameter lookup = new ListShowParameter();
        lookup.setFormId("bos_listf7");
        lookup.setBillFormId(property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId() : null);
        lookup.setLookUp(true);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(control, property, row, lookup);
        event.setOriginalValue(row >= 0 ? model.getValue(key, row) : model.getValue(key));
        for (Object l : control.getListeners("f7")) {
            if (!guard(() -> ((BeforeF7SelectListener) l).beforeF7Select(event)) || event.isCancel()) {
                return false;
            }
        }
        List<QFilter> filters = new ArrayList<>(lookup.getListFilterParameter().getQFilters());
        filters.addAll(event.getCustomQFilters());
        Console.say("show form: " + lookup + " filters " + filters);
        return true;
    }

    /** The user picks a value in the lookup of a reference field: the field is set and the after-select listeners are told. */
    public void f7Select(String key, int row, Object value) {
        if (f7(key, row)) {
            guard(() -> model.setValue(key, value, row));
            Control control = getControl(key);
            if (control instanceof kd.bos.form.field.BasedataEdit) {
                guard(() -> ((kd.bos.form.field.BasedataEdit) control).fireAfterF7Select(new kd.bos.form.field.events.AfterF7SelectEvent(control, key, row)));
            }
        }
    }

    @Override
    public void setStatus(OperationStatus status) {
        param.setStatus(status);
        Console.say("status: " + status);
    }

    /** The user selects a row of an entry and deletes it; a plug-in may cancel in beforeDeleteRow. */
    public void deleteRow(String entryKey, int row) {
        this.<kd.bos.form.control.EntryGrid>getControl(entryKey).selectRows(row);
        kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs event = new kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs(
            this, (EntryProp) model.getDataEntityType().findProperty(entryKey), new int[] {row});
        if (fire(p -> p.beforeDeleteRow(event)) && !event.isCancel()) {
            model.deleteEntryRow(entryKey, row);
            Console.say("deleted " + entryKey + " row " + row);
        }
    }

    /** A custom control sends an event to the plug-ins. */
    public void customEvent(String key, String eventName, String eventArgs) {
        kd.bos.form.events.CustomEventArgs event = new kd.bos.form.events.CustomEventArgs(getControl(key), key, eventName, eventArgs);
        fire(p -> p.customEvent(event));
    }

    /**
     * Does nothing in this stub, while the platform sends the form's current data to the client
     * again.
     */
    @Override
    public void updateView() {
    }

    /**
     * Only custom controls are bound again in this stub, and any other key does nothing, while the
     * platform refreshes whichever control the key names.
     */
    @Override
    public void updateView(String key) {
        if (customControls.contains(key)) {
            Control control = getControl(key);
            guard(() -> control.bindData(null));
        }
    }

    /**
     * Does nothing here, while the platform refreshes the named field on the given entry row.
     */
    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void activate() {
        Console.say("activate: " + getPageId());
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        Console.say("metadata " + key + ": " + JSON.toJSONString(metadata));
    }

    /**
     * The text and timeout are ignored here and only a line is printed, while the platform shows a
     * loading mask with that text on the client.
     */
    @Override
    public void showLoading(kd.bos.dataentity.entity.LocaleString text, int timeout) {
        Console.say("loading shown: " + getPageId());
    }

    @Override
    public void hideLoading() {
        Console.say("loading hidden: " + getPageId());
    }

    /** The user checks or unchecks a node of a tree control. */
    public void check(String treeKey, String nodeId, boolean check) {
        guard(() -> this.<kd.bos.form.control.TreeView>getControl(treeKey).check(nodeId, check));
    }

    /** The user expands a node of a lazy tree control. */
    public void expand(String treeKey, String nodeId) {
        guard(() -> this.<kd.bos.form.control.TreeView>getControl(treeKey).queryChildren(nodeId));
    }

    /** The user enters a text in a search box. */
    public void search(String key, String text) {
        guard(() -> this.<kd.bos.form.control.Search>getControl(key).enter(text));
    }

    /** The user selects a row of an entry grid. */
    public void focus(String entryKey, int row) {
        guard(() -> this.<kd.bos.form.control.EntryGrid>getControl(entryKey).selectRows(row));
    }

    /** The client calls a public method of a control with its arguments (a lookup's drop-down list, a value set by id). */
    public void clientCall(String key, String method, List<Object> args) {
        Control control = getControl(key);
        guard(() -> {
            try {
                control.getClass().getMethod(method, List.class).invoke(control, args);
            } catch (ReflectiveOperationException e) {
                throw unwrap(e);
            }
        });
    }

    /** The model's values as one line. */
    public String describeModel() {
        return Store.describe(model.getDataEntity());
    }

    public static Map<String, Object> map(JSONObject json) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (json != null) {
            for (Map.Entry<String, Object> e : json.entrySet()) {
                map.put(e.getKey(), Runner.toJava(e.getValue()));
            }
        }
        return map;
    }
}
