/*
 * Edits one e-sign application configuration in a child window of a service-provider form, reading
 * the provider id, page cache and service-class rows from the parent view. On create and bind it
 * fills in the provider or a temporary provider id, and when ESignSPMgrUtil.isFdd is true it adds
 * a preset extension-parameter row and locks that row's key and desc. On save of a new record it
 * checks required fields, trims text and rejects a duplicate appid under the same provider. Every
 * save then runs a live connection check through the provider's seal query, and on success the
 * record id goes back to the parent and the window closes. The corporate picker hides corporates
 * the provider already uses.
 */
package kd.hr.hrcs.formplugin.web.esign;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.service.esign.api.CorporateSealQuery;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.constant.ESignAppCfgEditPage;
import kd.hr.hrcs.bussiness.service.esign.factory.BaseESignSrvFactory;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;
import kd.hr.hrcs.bussiness.service.esign.util.ESignAppCfgUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignDBServiceUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignSPMgrUtil;
import kd.hr.hrcs.formplugin.common.HrcsFormpluginRes;

import org.apache.commons.lang3.ObjectUtils;

/**
 * description: 电子签章接口单据动态表单插件
 */
public class ESignAppCfgEdit extends HRDataBaseEdit implements ESignAppCfgEditPage, BeforeF7SelectListener {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The parent's model id is the provider id; it is empty or 0 while the provider itself is
        // still unsaved, which sends control to the page-cache branch below.
        Object spId = getView().getParentView().getModel().getValue("id");
        if (ObjectUtils.isNotEmpty(spId) && ((Long)spId) != 0L) {
            // 如果是法大大预置的服务商，默认添加免验证签场景码扩展参数
            if (ESignSPMgrUtil.isFdd((Long) spId)) {
                // batchCreateNewEntryRow returns the indexes of the rows it added, so with a count
                // of 1 element [0] is the new row; beforeBindData locks row 0 on the assumption
                // that this preset row comes first.
                int rowIndex = getModel().batchCreateNewEntryRow("entryentity", 1)[0];
                IDataModel model = getModel();
                model.setValue("key", "businessId", rowIndex);
                model.setValue("desc", ResManager.loadKDString("免验证签场景码", HrcsFormpluginRes.ESignAppCfgEdit_1.resId(), "hrmp-hrcs-formplugin"), rowIndex);
                model.setValue("value", " ", rowIndex);
            }
        } else {
            // 说明是在服务商保存之前新增的一条应用配置
            IPageCache pageCache = getView().getParentView().getPageCache();
            // With no saved provider, the temporary provider id from the parent's page cache links
            // this record to it; the duplicate check and the corporate filter both read the same
            // key.
            getModel().setValue("temprelspid", pageCache.get("temprelspid"));
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // The corporate field gets this class as its F7 listener so beforeF7Select can filter the
        // selectable corporates.
        this.addClickListeners("btnsave", "btncancel", "btnclose");
        BasedataEdit basedataEdit = this.getView().getControl("corporate");
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        // btnsave does nothing here; the save operation goes through beforeDoOperation and
        // afterDoOperation, and the latter closes the window on success.
        switch (ctlSource.getKey()){
            // 使用保存按钮，则成功后，直接关闭窗口了
            case "btnsave":
                break;
            case "btncancel":
            case "btnclose":
                getView().close();
                break;
            default:

        }
    }


    /**
     * 保存前校验并测试服务商连接
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // spDyn is empty when the provider is not yet saved, in which case the temprelspid value
        // is used instead further down.
        DynamicObject spDyn = (DynamicObject) this.getModelVal("esignsp");
        FormOperate fo = (FormOperate)args.getSource();
        switch (fo.getOperateKey()){
            case "save":
                // Only records not loaded from the database get the required-field check, trimming
                // and duplicate check; edits of saved records go straight to the connection test.
                boolean isNew = !this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
                if (isNew) {
                    // 必填项校验
                    if (!this.checkMustInput()) {
                        this.getView().showTipNotification(ResManager.loadKDString("请填写必录项。", HrcsFormpluginRes.ESignAppCfgEdit_3.resId(), "hrmp-hrcs-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                    // 空白去除
                    for (String needClearBlankField : ESignAppCfgEditPage.needClearBlankFields) {
                        String pageValue = this.getModelValStr(needClearBlankField);
                        pageValue = pageValue.trim();
                        this.getModel().setValue(needClearBlankField, pageValue);
                    }
                    // The return value is ignored because checkMustInput already failed on any
                    // blank entry field, so every row is trimmed here.
                    this.clearEntryBlank();

                    String appId = this.getModelValStr("appid");
                    QFilter appIdQFilter = HRQFilterHelper.buildEql("appid", appId);
                    // 首先判断该服务商下是否已配置了该账号的应用
                    Object tempRelSpId = getModel().getValue("temprelspid");
                    // The duplicate scope is the temporary provider id when one is set, otherwise
                    // the saved provider; for example, if provider A already has appid "x", a new
                    // record with appid "x" under A is cancelled with a tip.
                    QFilter spIdQFilter = StringUtils.isNotBlank(tempRelSpId) ? HRQFilterHelper.buildEql("temprelspid", tempRelSpId) : HRQFilterHelper.buildEql("esignsp", spDyn.getPkValue());
                    boolean exists = ESignDBServiceUtil.eSignAppCfgService.isExists(new QFilter[]{appIdQFilter, spIdQFilter});
                    if (exists) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("当前服务商已配置appId=%s的应用，一个服务商下只支持配置一条。", HrcsFormpluginRes.ESignAppCfgEdit_2.resId(), "hrmp-hrcs-formplugin"), appId));
                        args.setCancel(true);
                        return;
                    }
                }
                // 连接测试
                // 1、获取服务商的API接口类
                DynamicObjectCollection eSignSPSrvClazzs = this.getView().getParentView().getModel().getEntryEntity("entryentity");
                if (CollectionUtils.isEmpty(eSignSPSrvClazzs)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先配置服务类注册", HrcsFormpluginRes.ESignSPMgrEdit_1.resId(), "hrmp-hrcs-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // Each row maps an interface name to its plugin class; two rows with the same
                // interface make Collectors.toMap throw IllegalStateException.
                Map<String, String> instanceMap = eSignSPSrvClazzs.stream().collect(Collectors.toMap(it -> it.getString("interface"), it -> it.getString("plugin")));
                // 2、构造接口参数
                DynamicObject corporate = (DynamicObject) this.getModel().getValue("corporate");
                String spId;
                if (ObjectUtils.isNotEmpty(spDyn)) {
                    // The saved provider's key wins; temprelspid is the fallback for a provider
                    // not yet saved.
                    spId = String.valueOf(spDyn.getPkValue());
                }else {
                    spId = this.getModelValStr("temprelspid");
                }
                // corporate is required by checkMustInput for new records; the last two arguments
                // are passed as fixed values.
                ESignAppInfo eSignAppInfo = ESignAppInfo.build(spId, String.valueOf(corporate.getPkValue()), this.getModelValStr("appid"),
                        this.getModelValStr("appsecret"), this.getModelValStr("serverurl"), this.getModelValStr("thirdcorpid"), "", 0L);
                DynamicObjectCollection entryExtParams = this.getModel().getEntryEntity("entryentity");
                if (entryExtParams != null && entryExtParams.size() > 0) {
                    // Extension parameters become a key-to-value map on the app info; a repeated
                    // key makes toMap throw, and an empty table leaves the extension parameters
                    // unset.
                    Map<String, String> extParams = entryExtParams.stream().collect(Collectors.toMap(it -> it.getString("key"), it -> it.getString("value")));
                    eSignAppInfo.setExtParams(extParams);
                }
                // 3、构造接口实例调用
                BaseESignSrvFactory srvFactory = new BaseESignSrvFactory(eSignAppInfo, instanceMap);
                CorporateSealQuery corporateSealQuery = srvFactory.getCorporateSealQuery();
                // An empty result from the factory means no seal query implementation could be
                // built from the registered classes, so the save is cancelled with the same tip as
                // an empty registration table.
                if (ObjectUtils.isEmpty(corporateSealQuery)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先配置服务类注册", HrcsFormpluginRes.ESignSPMgrEdit_1.resId(), "hrmp-hrcs-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // 4、检验接口参数是否正常
                ResponseData responseData = corporateSealQuery.check(eSignAppInfo);
                if (responseData.isFail()) {
                    // A failed check throws instead of cancelling, which stops the save and shows
                    // the provider's own message to the user.
                    throw new KDBizException(responseData.getMsg());
                }
                // Returning here keeps the save branch from falling into the default trimming
                // branch.
                return;
            default:
                // 分录空白去除
                if (!clearEntryBlank()) {
                    return;
                }
        }
    }

    /**
     * Returns false at the first problem: a blank field from needClearBlankFields, an empty
     * corporate, or a blank needClearBlankEntryFields value in any entry row. An empty entry table
     * passes.
     */
    private boolean checkMustInput() {
        for (String needClearBlankField : ESignAppCfgEditPage.needClearBlankFields) {
            String pageValue = this.getModelValStr(needClearBlankField);
            if (StringUtils.isBlank(pageValue)) {
                return false;
            }
        }
        DynamicObject corporate = (DynamicObject) this.getModel().getValue("corporate");
        if (ObjectUtils.isEmpty(corporate)) {
            return false;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dyn = entryEntity.get(i);
                for (String needClearBlankField : ESignAppCfgEditPage.needClearBlankEntryFields) {
                    String pageValue = dyn.getString(needClearBlankField);
                    if (StringUtils.isBlank(pageValue)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Trims the entry fields in place, row by row, using the row index in setValue; at the first
     * blank value it returns false and leaves the earlier rows already trimmed.
     */
    private boolean clearEntryBlank() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dyn = entryEntity.get(i);
                for (String needClearBlankField : ESignAppCfgEditPage.needClearBlankEntryFields) {
                    String pageValue = dyn.getString(needClearBlankField);
                    if (StringUtils.isBlank(pageValue)) {
                        return false;
                    }
                    pageValue = pageValue.trim();
                    this.getModel().setValue(needClearBlankField, pageValue, i);
                }
            }
        }
        return true;
    }

    @Override
    public void beforeBindData(EventObject args){
        super.beforeBindData(args);
        Object spId = getView().getParentView().getModel().getValue("id");
        // 父界面传递过来的spId不为空，则带入服务商
        if (ObjectUtils.isNotEmpty(spId) && ((Long)spId) != 0L) {
            IDataModel model = getModel();
            // The provider id from the parent is set on every bind, so the provider always matches
            // the parent form even when an existing record is opened.
            model.setValue("esignsp", spId);
            // 如果是法大大预置的服务商，预置扩展参数行的key和desc不允许修改
            if (ESignSPMgrUtil.isFdd((Long) spId)) {
                // Row 0 is treated as the preset row added in afterCreateNewData; disabling key
                // and desc there and hiding the entry toolbar keeps that row's identity fixed.
                getView().setEnable(Boolean.FALSE, 0, new String[]{"key"});
                getView().setEnable(Boolean.FALSE, 0, new String[]{"desc"});
                getView().setVisible(false, new String[]{"advcontoolbarap"});
                // This takes the first entry row, so the entry table must hold at least one row
                // when isFdd is true.
                DynamicObject entryEntity = getModel().getEntryEntity("entryentity").get(0);
                // 标记该分录行为已变更
                entryEntity.getDataEntityState().setBizChanged(true);
                entryEntity.getDataEntityState().setBizChangeFlags( new long[] { 1L });
            }
        }
        // 设置为false.表示Model数据没有变化
        getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        // In view status the entry toolbar is hidden, as it is for the preset provider in
        // beforeBindData.
        if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
            view.setVisible(Boolean.FALSE, "advcontoolbarap");
        }
    }


    /**
     * 重写提交保存方法，如果保存成功则关闭当前界面
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        if (formOperate instanceof Save && StringUtils.equals("save", formOperate.getOperateKey())) {
            if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
                //清缓存
                OpBizRuleSetServiceHelper.clearCache();
                Map<String, Object> returnData = new HashMap(2);
                IDataModel model =  this.getModel();
                // The saved id goes back under the key bdesignappcfg for the parent form to pick
                // up before this window closes.
                returnData.put("bdesignappcfg", model.getValue("id"));
                getView().returnDataToParent(returnData);
                getView().close();
            }
        }
    }

    /**
     * 过滤企业不能重复选择的问题
     * @param evt BeforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propertyName = evt.getProperty().getName();
        if ("corporate".equals(propertyName)) {
            DynamicObject spDyn = (DynamicObject) this.getModel().getValue("esignsp");
            Set<Long> corpIds;
            if (spDyn != null) {
                // With a saved provider, the ids of corporates it already uses come from its
                // stored configurations.
                corpIds = ESignAppCfgUtil.getCorporateIdsBySPId(spDyn.getLong("id"));
            } else {
                // 说明是新增，去缓存中判断
                IPageCache pageCache = getView().getParentView().getPageCache();
                // Without a saved provider, the lookup uses the temporary provider id from the
                // parent's page cache, the same key afterCreateNewData copies.
                corpIds =  ESignAppCfgUtil.getCorporateIdsByTempSPId(pageCache.get("temprelspid"));
            }
            // An empty set adds no filter, so every corporate stays selectable.
            if (CollectionUtils.isNotEmpty(corpIds)) {
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(new QFilter("id", "not in", corpIds));
            }
        }
    }
}
