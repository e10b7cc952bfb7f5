/*
 * Runs the prompt edit form. It wires the F7 and toolbar listeners, keeps each locale's prompt
 * text in the page cache as JSON, and opens pickers for fields, prompts, custom variables and
 * forms. Each picker's return data becomes a marked token that is inserted into the promptcontent
 * rich-text editor. The "LocaleContent" cache entry maps a locale to a map keyed by the
 * selectcontent value; save and locale changes write it, and a locale change reads it back.
 * Choosing a business object fills and locks app and cloud, while choosing an app fills and locks
 * cloud.
 */
package kd.hr.hrcs.formplugin.web.prompt;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.hr.metadata.form.control.Hint;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRAppServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRCloudServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.prompt.PromptServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 提示编辑页插件
 */
@SuppressWarnings("rawtypes")
public class PromptEditPlugin extends AbstractFormPlugin implements AfterF7SelectListener, BeforeF7SelectListener {

    /**
     * Records the raw return data of each picker callback.
     */
    private static final Log LOGGER = LogFactory.getLog(PromptEditPlugin.class);

    /**
     * Page-cache key that propertyChanged sets whenever selectcontent changes; save only tests
     * whether it is present and never reads its value.
     */
    private static final String CHANGED_FLAG = "changedSelectContent";

    /**
     * Makes this plugin the before- and after-F7 listener of app and businessobject, but only the
     * before-F7 listener of cloud, so afterF7Select never sees cloud. The advcontoolbarap listener
     * routes the "showsys" item to itemClick.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        this.addClickListeners("locale");
        this.addItemClickListeners("locale");

        BasedataEdit app = (BasedataEdit) this.getControl("app");
        app.addAfterF7SelectListener(this);
        app.addBeforeF7SelectListener(this);

        BasedataEdit businessObject = (BasedataEdit) this.getControl("businessobject");
        businessObject.addAfterF7SelectListener(this);
        businessObject.addBeforeF7SelectListener(this);

        BasedataEdit cloud = (BasedataEdit) this.getControl("cloud");
        cloud.addBeforeF7SelectListener(this);
        Toolbar toolbar = this.getControl("advcontoolbarap");
        toolbar.addItemClickListener(this);
    }

    /**
     * 按钮操作开始
     */
    @SuppressWarnings("unchecked")
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate formOperate = (FormOperate) args.getSource();
        switch (formOperate.getOperateKey()) {
            // 保存
            case "save":
                // On save, the editor's current text is merged into the cache under the current
                // locale and the selectcontent value. For example, locale zh_CN, selectcontent "2"
                // and text "abc" add {"zh_CN":{"2":"abc"}} and keep the other entries.
                final RichTextEditor edit = this.getView().getControl("promptcontent");
                // 获取当前语言
                final String locale = String.valueOf(this.getModel().getValue("locale"));
                // json格式的locale-promptcontent Map
                final String contentCache = this.getPageCache().get("LocaleContent");
                final String text = edit.getText();
                String selContent = (String) this.getModel().getValue("selectcontent");
                // True only once the selectcontent option has been switched at least once on this
                // page.
                boolean isChanged = this.getPageCache().get(CHANGED_FLAG) != null;
                // 如果选的是系统提示 且 没有变更过提示内容，不缓存
                if ("1".equals(selContent) && !isChanged) {
                    // Leaves the whole method; nothing follows the switch, so the only effect is
                    // that no caching happens.
                    return;
                }
                Map<String, Map<String, Object>> localeContent;
                if (HRStringUtils.isNotEmpty(contentCache)) {
                    // The JSON comes back as a raw Map and is cast to the nested shape.
                    localeContent = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(contentCache, Map.class);
                } else {
                    localeContent = Maps.newHashMapWithExpectedSize(16);
                }
                // A locale with no entry gets a fresh inner map, which the put below stores.
                Map<String, Object> contentMap = localeContent.getOrDefault(locale, Maps.newHashMapWithExpectedSize(16));
                // Keyed by the selectcontent value, so "1" and "2" texts for the same locale are
                // kept apart.
                contentMap.put(selContent, text);
                localeContent.put(locale, contentMap);
                this.getPageCache().put("LocaleContent", SerializationUtils.toJsonString(localeContent));
                break;
            // 弹出规则明细
            case "viewruledetail":
                EntryGrid entry = this.getControl("entryentity");
                // Only the first selected row is used; with no selection a tip is shown and
                // nothing opens.
                if (entry.getSelectRows().length == 0) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择要查看的规则。", "PromptEditPlugin_0", "hrmp-hrcs-formplugin", new Object[0]));
                    break;
                }
                // 获取选中行对应的RuleID
                DynamicObject dy = entry.getEntryData().getDataEntitys()[entry.getSelectRows()[0]];
                // 弹出新页面
                BaseShowParameter showParameter = new BaseShowParameter();
                // Opens the prompt rule whose id is the selected row's ruleid.
                showParameter.setFormId("hrcs_promptrule");
                showParameter.setPkId(dy.getString("ruleid"));
                // 主页面tab显示
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // 权限控制
                boolean permission =
                    PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "15NPDX/GJFOO",
                        "hrcs_promptrule", "4715a0df000000ac");
                // Users who hold the specific permission checked above open the rule in edit
                // status; everyone else opens it in view status. The request's user id must parse
                // as a long.
                showParameter.setStatus(permission ? OperationStatus.EDIT : OperationStatus.VIEW);
                this.getView().showForm(showParameter);
                break;
        }
    }

    /**
     * 后操作事件
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        switch (args.getOperateKey()) {
            // 选择字段
            case "selectfield":
                final ListShowParameter fsp = ShowFormHelper.createShowListForm("hrcs_promptfieldchoose", true, 0, true);
                fsp.setCloseCallBack(new CloseCallBack(this, "hrcs_promptfieldchoose"));
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                final DynamicObject businessObject = (DynamicObject) this.getModel().getValue("businessobject");
                // The picker is built before this check, but when no business object is chosen
                // only a tip is shown and the picker never opens.
                if (Objects.isNull(businessObject)) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择业务对象!", "PromptCustomVarPlugin_11", "hrmp-hrcs-formplugin", new Object[0]));
                } else {
                    fsp.setCustomParam("param_ifShowBaseDataProp", "true");
                    // The business object's number tells the picker which entity's fields to list.
                    fsp.setCustomParam("paramEntityName", businessObject.getString("number"));
                    fsp.setShowTitle(true);
                    fsp.setHasRight(true);
                    this.getView().showForm(fsp);
                }
                break;
            case "opentips":
                // Opens a tree list of prompts that is narrowed below to enabled ones (enable =
                // "1"); its result arrives as the hrcs_promptlist callback.
                final ListShowParameter tipsShowParameter = createShowTreeListForm();
                tipsShowParameter.setCloseCallBack(new CloseCallBack(this, "hrcs_promptlist"));
                tipsShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                tipsShowParameter.setHasRight(true);
                // This filter replaces whatever filter the parameter held before.
                final ListFilterParameter listFilterParameter = tipsShowParameter.getListFilterParameter();
                listFilterParameter.setFilter(new QFilter("enable", "=", "1"));
                tipsShowParameter.setListFilterParameter(listFilterParameter);
                this.getView().showForm(tipsShowParameter);
                break;
            // 自定义变量
            case "customvar":
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("hrcs_promptcustomvar");
                showParameter.setCloseCallBack(new CloseCallBack(this, "hrcs_promptcustomvar"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
                break;
            // 单据
            case "customwindow":
                // A single-select picker over form metadata, shown through
                // bos_devp_formtreelistf7.
                final ListShowParameter windowShowParameter =
                    createAndSetListShowParameter("bos_formmeta", "bos_devp_formtreelistf7",
                        ResManager.loadKDString("通用表单选择", "BizAppMenuPlugin_5", "bos-devportal-plugin", new Object[0]), Boolean.FALSE);
                final ListFilterParameter windowFilterParameter = new ListFilterParameter();
                windowShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                // 只看动态表单和移动表单
                final String[] types = {"DynamicFormModel", "MobileFormModel"};
                // Only forms whose modeltype is one of the two listed types appear.
                windowFilterParameter.setFilter(new QFilter("modeltype", "in", types));
                windowShowParameter.setListFilterParameter(windowFilterParameter);
                // 不限于可见及已部署的表单
                windowShowParameter.setCustomParam("onlyvisible", false);
                windowShowParameter.setCustomParam("onlydeployed", false);
                windowShowParameter.setCloseCallBack(new CloseCallBack(this, "hrcs_promptcoustomwindow"));
                // 获取所有hr云ids
                final List<String> allHRCloudIds = HRCloudServiceHelper.getAllHRCommonCloudIdsSort();
                // The HR cloud ids go to the picker as its "bizcloudids" custom parameter.
                windowShowParameter.setCustomParam("bizcloudids", allHRCloudIds);
                this.getView().showForm(windowShowParameter);
                break;
            case "save":
                // Only a successful save switches the view to edit status; a failed save leaves
                // the status as it was.
                if (args.getOperationResult().isSuccess()) {
                    this.getView().setStatus(OperationStatus.EDIT);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 根据bosFormId构建下拉form表单弹层
     */
    protected ListShowParameter createAndSetListShowParameter(String bosFormId, String formId, String caption, boolean isMultiSelect) {
        // The list is built for bosFormId, then the form actually opened is replaced by formId.
        final ListShowParameter para = ShowFormHelper.createShowListForm(bosFormId, isMultiSelect);
        para.setCaption(caption);
        para.setFormId(formId);
        return para;
    }

    /**
     * Dispatches on the action id given to each CloseCallBack when the picker was opened; every
     * branch turns the returned data into editor tokens.
     */
    @SuppressWarnings({"unchecked"})
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        switch (closedCallBackEvent.getActionId()) {
            case "hrcs_promptfieldchoose":
                StringBuilder varAdd = new StringBuilder();
                final ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                Optional.ofNullable(returnData).ifPresent(datas -> datas.forEach(data -> {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info("this closedCallBack ReturnData :" + data.toString());
                    }
                    final String pkValue = String.valueOf(data.getPrimaryKeyValue());
                    // Only the part of each primary key before the first "||" is kept. For
                    // example, "name||x" yields "①#{name}#", and a key without "||" is used whole.
                    // Tokens for several rows are concatenated.
                    final String[] split = pkValue.split("\\|\\|");
                    varAdd.append("①#{").append(split[0]).append("}#");
                }));
                // Runs even when nothing was returned, in which case an empty string is inserted.
                this.sendRichAction(varAdd.toString());
                break;
            // 获取普通提示回调数据，并且把选中提示内容的属性展示出来
            case "hrcs_promptlist":
                this.addTipsCallBack((ListSelectedRowCollection) closedCallBackEvent.getReturnData());
                break;
            case "hrcs_promptcustomvar":
                this.addCustomVarCallBack((Map) closedCallBackEvent.getReturnData());
                break;
            case "hrcs_promptcoustomwindow":
                this.addCustomWindowCallBack((ListSelectedRowCollection) closedCallBackEvent.getReturnData());
                break;
            default:
                break;
        }
    }

    /**
     * Builds "②#{above|field|later}#" from the textabove, textfield and textlater entries. For
     * example, {"textabove":"Dear ","textfield":"name","textlater":"!"} gives "②#{Dear |name|!}#",
     * and a missing key appends "null". A null map inserts nothing.
     */
    @SuppressWarnings({"rawtypes", "unchecked", "AlibabaAvoidManuallyCreateThread"})
    private void addCustomVarCallBack(Map returnData) {
        LOGGER.info("this closedCallBack ReturnData :{}", returnData);
        final StringBuilder customVarBuilder = new StringBuilder();
        if (Objects.nonNull(returnData)) {
            customVarBuilder.append("②#{").append(returnData.get("textabove")).append("|").append(returnData.get("textfield")).append("|")
                .append(returnData.get("textlater")).append("}#");
            this.sendRichAction(customVarBuilder.toString());
        }
    }

    /**
     * Uses only the first selected form and emits "④#{"no":…,"name":…}#" from its number and name;
     * an empty or null selection inserts nothing.
     */
    @SuppressWarnings({"unchecked", "AlibabaAvoidManuallyCreateThread"})
    private void addCustomWindowCallBack(final ListSelectedRowCollection returnData) {
        LOGGER.info("this closedCallBack ReturnData :{}", returnData);
        final StringBuilder customVarBuilder = new StringBuilder();
        if (!CollectionUtils.isEmpty(returnData)) {
            final ListSelectedRow listSelectedRow = returnData.get(0);
            customVarBuilder.append("④#{\"no\":\"").append(listSelectedRow.getNumber()).append("\",\"name\":\"")
                .append(listSelectedRow.getName()).append("\"}#");
            this.sendRichAction(customVarBuilder.toString());
        }
    }

    /**
     * Reloads id, name and number of the chosen prompts from hrcs_prompt, ordered by id. Tokens
     * therefore follow id order, not selection order, and ids with no matching record produce no
     * token. The builder's text is inserted even when it is empty.
     */
    @SuppressWarnings("AlibabaAvoidManuallyCreateThread")
    private void addTipsCallBack(final ListSelectedRowCollection returnData) {
        // 收集选中提示的ID
        final List<Object> primarykeyList = Lists.newArrayListWithExpectedSize(16);
        LOGGER.info("this closedCallBack ReturnData :{}", returnData);
        Optional.ofNullable(returnData).ifPresent(datas -> datas.forEach(data -> primarykeyList.add(data.getPrimaryKeyValue())));
        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_prompt");
        final DynamicObject[] results = serviceHelper.query("id,name,number", new QFilter[] {new QFilter("id", "in", primarykeyList)}, "id asc");
        final StringBuilder tipsBuilder = new StringBuilder();
        for (DynamicObject result : results) {
            tipsBuilder.append("③#{\"no\":\"").append(result.getString("number")).append("\",\"name\":\"").append(result.getString("name"))
                .append("\"}#");
        }
        this.sendRichAction(tipsBuilder.toString());
    }

    /**
     * 属性发生变化监听
     */
    @SuppressWarnings("unchecked")
    public void propertyChanged(PropertyChangedArgs args) {
        // Only the first entry of the change set is read.
        String changeKey = args.getProperty().getName();
        ChangeData changeData = args.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        if ("locale".equals(changeKey)) {
            String oldLocale = (String) changeData.getOldValue();
            // When there was no previous locale, nothing is saved or restored.
            if (!StringUtils.isEmpty(oldLocale)) {
                final String contentCache = this.getPageCache().get("LocaleContent");
                Map<String, Map<String, Object>> localeContent;
                if (Objects.nonNull(contentCache)) {
                    localeContent = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(contentCache, Map.class);
                } else {
                    localeContent = Maps.newHashMapWithExpectedSize(16);
                }
                RichTextEditor richTextEditor = this.getView().getControl("promptcontent");
                String oldContentText = richTextEditor.getText();
                Map<String, Object> oldContentMap = localeContent.getOrDefault(oldLocale, Maps.newHashMapWithExpectedSize(4));
                // The outgoing locale's editor text is always stored under key "2", whatever
                // selectcontent is, and overwrites any earlier "2" entry for that locale.
                oldContentMap.put("2", oldContentText);
                localeContent.put(oldLocale, oldContentMap);
                // 写入缓存
                this.getView().getPageCache().put("LocaleContent", SerializationUtils.toJsonString(localeContent));
                // Example: switching zh_CN to en_US with {"en_US":{"1":"A","2":"B"}} cached puts A
                // into the hint and B into the editor. With no en_US entry, both are cleared.
                Map<String, Object> newContentMap = localeContent.get(newValue.toString());
                Hint hint = this.getControl("hintap");
                // 提示是否存在(前提：是系统提示选项卡)
                if (newContentMap != null) {
                    hint.setConent((String) newContentMap.get("1"));
                    richTextEditor.setText((String) newContentMap.get("2"));
                } else {
                    hint.setConent("");
                    richTextEditor.setText(null);
                }
            }
        } else if ("selectcontent".equals(changeKey)) {
            // "1" selects the system prompt: flexpanelap10 is shown and flexpanelap5 and
            // flexpanelap1 are hidden, and any other value does the reverse.
            boolean isSys = "1".equals(newValue.toString());
            // 自定义选项下DIV容器可见、系统提示DIV容器不可见
            this.getView().setVisible(!isSys, "flexpanelap5", "flexpanelap1");
            this.getView().setVisible(isSys, "flexpanelap10");
            // 改变了选项，记录下
            this.getPageCache().put(CHANGED_FLAG, String.valueOf(true));
        } else if ("businessobject".equals(changeKey)) {
            DynamicObject businessObject = (DynamicObject) this.getModel().getValue("businessobject");
            // Field visibility is delegated to PromptServiceHelper, which receives the current
            // business object even when it is null.
            PromptServiceHelper.setFieldVisible(this.getView(), businessObject);
        }
    }

    /**
     * Builds a lookup over hrcs_promptlist shown through bos_treelistf7 in a 960×580 modal. It
     * uses tree style, multi-select, no title and rights filtering; afterDoOperation adds the
     * enabled filter and the close callback.
     */
    private static ListShowParameter createShowTreeListForm() {
        final ListShowParameter para = new ListShowParameter();
        // 设置页面标识
        para.setLookUp(true);
        para.setBillFormId("hrcs_promptlist");
        para.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        para.getOpenStyle().setInlineStyleCss(css);
        para.setFormId("bos_treelistf7");
        // 设置为树形列表
        para.setF7Style(0);
        // 设置可多选
        para.setMultiSelect(true);
        para.setShowTitle(false);
        // 设置组织权限过滤
        para.setHasRight(true);
        return para;
    }

    /**
     * 字段的F7选择后事件
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // Branches on the key of the control that fired; only app and businessobject reach here.
        Control control = (Control) afterF7SelectEvent.getSource();
        switch (control.getKey()) {
            case "app":
                DynamicObject app = (DynamicObject) this.getModel().getValue("app");
                // Cloud follows the app's bizcloud.id and is locked. Clearing app clears cloud and
                // unlocks it.
                this.getModel().setValue("cloud", Objects.nonNull(app) ? app.getString("bizcloud.id") : null);
                this.getView().setEnable(Objects.isNull(app), "cloud");
                break;
            case "businessobject":
                DynamicObject businessObject = (DynamicObject) this.getModel().getValue("businessobject");
                if (businessObject != null) {
                    // App comes from the business object's bizappid and cloud from that app's
                    // metadata. Both are locked so they stay consistent with the object, and
                    // clearing the object empties and unlocks both.
                    String appId = businessObject.getString("bizappid.id");
                    this.getModel().setValue("app", appId);
                    this.getModel().setValue("cloud", AppMetadataCache.getAppInfo(appId).getCloudId());
                    this.getView().setEnable(false, "app", "cloud");
                } else {
                    this.getModel().setValue("app", null);
                    this.getModel().setValue("cloud", null);
                    this.getView().setEnable(true, "app", "cloud");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 字段的F7选择前事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 获取所有HR云的ids并且根据云的排序先后排序
        List<String> cloudIdSortList = HRCloudServiceHelper.getAllHRCommonCloudIdsSort();
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("cloud".equals(name)) {
            QFilter qFilter = new QFilter("id", "in", cloudIdSortList);
            // Appended to the picker's existing filter list rather than replacing it.
            formShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        } else if ("app".equals(name)) {
            // 页面的自定义参数
            formShowParameter.setCustomParam("bizcloudids", Lists.newArrayList(cloudIdSortList));
            Set<String> allHRAppIds = HRAppServiceHelper.getAllHRAppIds();
            QFilter qFilter = new QFilter("id", "in", allHRAppIds);
            formShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // "showsys" opens hrcs_prompttgl modally and passes the cached "syscontent" entry as
        // promptcontent. This class only reads that entry, so null is passed when it is absent.
        if ("showsys".equals(evt.getItemKey())) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hrcs_prompttgl");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("promptcontent", this.getPageCache().get("syscontent"));
            this.getView().showForm(showParameter);

        }
    }

    /**
     * Every picker callback ends here, sending its token to the promptcontent editor's client-side
     * "insertText" method.
     */
    private void sendRichAction(String var) {
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        // 在富文本编辑器中插入文本
        clientViewProxy.invokeControlMethod("promptcontent", "insertText", var);
    }
}
