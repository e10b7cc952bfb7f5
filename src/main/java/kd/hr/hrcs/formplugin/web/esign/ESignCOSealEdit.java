/*
 * Edits a corporate seal record in a child window. On create it fills in provider, corporate and
 * application from custom parameters sent by the parent view, turning the corporate and app
 * numbers into ids through util lookups, and makes seal type required. The seal-sort radio value
 * drives sealSortControl both at bind time and whenever it changes. A successful save clears the
 * business-rule cache, returns an empty map to the parent and closes the window.
 */
package kd.hr.hrcs.formplugin.web.esign;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.service.esign.constant.ESignCOSealEditPage;
import kd.hr.hrcs.bussiness.service.esign.util.ESignAppCfgUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignCOSealMgrUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * description: 电子签章企业印章表动态表单插件
 */
public class ESignCOSealEdit extends HRDataBaseEdit implements ESignCOSealEditPage {

    private static final Log LOGGER = LogFactory.getLog(ESignCOSealEdit.class);


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获取父界面传递过来的信息
        FormShowParameter formShowParameter =  this.getView().getFormShowParameter();
        // The parent passes spId as a Long custom parameter; when it is absent the provider field
        // stays unset.
        Long spId = (Long)formShowParameter.getCustomParam("spId");
        if (ObjectUtils.isNotEmpty(spId)) {
            this.getModel().setValue("esignsp", spId);
        }
        String corporateNumber = (String)formShowParameter.getCustomParam("corporateNumber");
        if (StringUtils.isNotBlank(corporateNumber)) {
            // The parent sends the corporate number, and this line stores the id found for that
            // number.
            this.getModel().setValue("corporate", ESignCOSealMgrUtil.getCorporateId(corporateNumber));
        }
        String appNumber = (String)formShowParameter.getCustomParam("appNumber");
        if (StringUtils.isNotBlank(appNumber)) {
            // The application number from the parent is resolved to the configuration id in the
            // same way.
            this.getModel().setValue("esignapp", ESignAppCfgUtil.getESignAppId(appNumber));
        }
        // 印章类型默认必填
        BasedataEdit sealTypeControl = (BasedataEdit) this.getControl("sealtype");
        // Seal type starts out required; sealSortControl during bind then sets it from the current
        // seal-sort value.
        this.setMustInput(sealTypeControl);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 根据印章属性控制印章类型的显示
        this.sealSortControl();
        //设置为false.表示Model数据没有变化
        getModel().setDataChanged(false);
    }
    
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        addClickListeners("btnsave", "btncancel");
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        switch (ctlSource.getKey()){
            case "btnsave":
                // btnsave needs no action here; afterDoOperation closes the window once the save
                // succeeds.
                break;
            case "btncancel":
                this.getView().close();
                break;
            default:

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }


    /**
     * 印章属性变化时，控制印章类型的显示和必填
     *
     * @param args
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propName = args.getProperty().getName();
        // Only the seal-sort radio group triggers the seal-type update; other property changes are
        // ignored here.
        if ("sealsortradiogrp".equals(propName)) {
            this.sealSortControl();
        }
    }


    // 法人章不需要印章类型，隐藏并清空；其余印章类型必填
    private void sealSortControl() {
        BasedataEdit sealTypeControl = (BasedataEdit) this.getControl("sealtype");
        String sealSort = this.getModelValStr("sealsortradiogrp");
        // For "larseal" the seal type is made optional, cleared and hidden; for any other value,
        // including an empty one, it is shown and required.
        if ("larseal".equals(sealSort)) {
            this.setNotMustInput(sealTypeControl);
            // Clearing the value keeps a seal type chosen earlier from being saved with a larseal
            // record.
            this.setModelNullVal("sealtype");
            this.hide("sealtype");
        } else {
            this.setMustInput(sealTypeControl);
            this.show("sealtype");
        }
    }

    /**
     * 保存成功后返回父界面并关闭当前界面
     * @param args AfterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        if (formOperate instanceof Save && StringUtils.equals("save", formOperate.getOperateKey())) {
            if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
                //清缓存
                OpBizRuleSetServiceHelper.clearCache();
                // The map is empty, so the parent only learns that the save succeeded, not which
                // record was saved.
                Map<String, Object> returnData = new HashMap(0);
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
        }
    }
}
