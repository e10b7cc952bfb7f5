/*
 * Drives the edit form for authorizing seals across enterprises: it fills the new record's
 * defaults and turns the save button into a call to the e-sign provider. When data is created, the
 * form reads the provider, corporate number and app number from the show parameters and uses them
 * to fill the service provider and the authorizing company. For a provider that
 * ESignSPMgrUtil.isFdd reports, it also locks the validity period to one year from today. On save,
 * it groups the seals passed in by app and corporate and allows only one such group. It then
 * builds pending authorization rows for seals not already authorized for the same period and asks
 * the provider for a free-sign URL. Only after the provider succeeds does it save those rows, open
 * the URL and close the form.
 */
package kd.hr.hrcs.formplugin.web.esign;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.service.esign.api.AcrossCorporateAuth;
import kd.hr.hrcs.bussiness.service.esign.bo.SealAuthInfo;
import kd.hr.hrcs.bussiness.service.esign.constant.ESignSealAuthEditPage;
import kd.hr.hrcs.bussiness.service.esign.factory.BaseESignSrvFactory;
import kd.hr.hrcs.bussiness.service.esign.factory.ServiceRouter;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.util.ResponseUtil;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;
import kd.hr.hrcs.bussiness.service.esign.util.ESignAppCfgUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignCOAuthUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignCOSealMgrUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignDBServiceUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignSPMgrUtil;
import kd.hr.hrcs.formplugin.common.HrcsFormpluginRes;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 印章跨企业授权
 *
 */
public class ESignSeaAuthEdit extends HRDataBaseEdit implements ESignSealAuthEditPage {

    private static final Log LOGGER = LogFactory.getLog(ESignSeaAuthEdit.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A random UUID with the hyphens removed gives a 32-character hex string, which fills both
        // number and name so the user never has to type them.
        final String uuid = UUID.randomUUID().toString().replace("-", "");
        this.getModel().setValue("number", uuid);
        this.getModel().setValue("name", uuid);

        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // spId may be missing from the show parameters; when it is null, esignsp is left unset.
        final Long spId = (Long) formShowParameter.getCustomParam("spId");
        if (ObjectUtils.isNotEmpty(spId)) {
            this.getModel().setValue("esignsp", spId);
        }

        final String corporateNumber = (String) formShowParameter.getCustomParam("corporateNumber");
        final String appNumber = (String) formShowParameter.getCustomParam("appNumber");

        // If a cross-enterprise authorization exists for this corporate and app, the authorizing
        // company comes from that record's authapp.corporate. Otherwise the company is looked up
        // from the corporate number alone.
        final DynamicObject coAuthDyn = ESignCOAuthUtil.getCOAuthDyn(corporateNumber, appNumber);
        if (ObjectUtils.isEmpty(coAuthDyn)) {
            final Long corporateId = ESignCOSealMgrUtil.getCorporateId(corporateNumber);
            this.getModel().setValue("authcompany", corporateId);
        } else {
            this.getModel().setValue("authcompany", coAuthDyn.get("authapp.corporate.id"));
        }

        /* 法大大：有效期默认一年且不可编辑 */
        if (ESignSPMgrUtil.isFdd(spId)) {
            // The validity field is disabled, and the period is set to start today and end one
            // year later.
            this.getView().setEnable(false, "validity");
            this.getModel().setValue("starttime", HRDateTimeUtils.curDate());
            this.getModel().setValue("endtime", HRDateTimeUtils.curAfter1YearDate());
        }
    }

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        // Marks the model as unchanged, so the defaults set in afterCreateNewData do not count as
        // edits made by the user.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void registerListener(final EventObject eventObject) {
        super.registerListener(eventObject);
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate fo = (FormOperate) args.getSource();
        switch (fo.getOperateKey()) {
            case "save":
                final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                final Long spId = (Long) formShowParameter.getCustomParam("spId");
                // authcompany must already be filled, because getPkValue is called on it directly.
                // The provider factory is chosen from the provider id together with this company's
                // id.
                final DynamicObject authCompanyDyn = (DynamicObject) this.getModel().getValue("authcompany");
                final Long mainCorpId = (Long) authCompanyDyn.getPkValue();
                final BaseESignSrvFactory baseESignSrvFactory = ServiceRouter.getSrvFactory(spId, mainCorpId);
                final AcrossCorporateAuth acrossCorporateAuth = baseESignSrvFactory.getAcrossCorporateAuth();

                final JSONArray customParam = (JSONArray) formShowParameter.getCustomParam("sealIds");

                // sealIds holds the primary keys of the seals to authorize. Copying them into a
                // HashSet drops any duplicates before the seals are loaded.
                final Set<Object> sealPkIds = new HashSet<>(customParam);
                // 将 <appId,corporateId,sealIds> 转换成 {appId : {corporateId : [sealId]}} 的数据结构
                // 目前只支持选择一个企业
                final Table<String, String, Set<Object>> dataTable = HashBasedTable.create();

                final DynamicObject[] eSignCoSealDyns
                        = ESignDBServiceUtil.eSignCOSealService.loadDynamicObjectArray(sealPkIds.toArray());
                for (final DynamicObject coSealDyn : eSignCoSealDyns) {
                    final String corporateId = coSealDyn.getString("corporate_id");
                    final String appId = coSealDyn.getString("esignapp_id");

                    // Table.get returns null for a pair that is not there yet, and isEmpty treats
                    // that null as empty, so a new set is created and then stored back. For
                    // example, seals A and B under app 10 and corporate 20 end up as one cell (10,
                    // 20) holding {A's sealid, B's sealid}.
                    Set<Object> sealIds = dataTable.get(appId, corporateId);
                    if (CollectionUtils.isEmpty(sealIds)) {
                        sealIds = new HashSet<>(8);
                    }
                    final Object sealId = coSealDyn.get("sealid");
                    sealIds.add(sealId);
                    dataTable.put(appId, corporateId, sealIds);
                }

                final Set<Table.Cell<String, String, Set<Object>>> cells = dataTable.cellSet();
                // If the seals belong to more than one app or corporate, for example two seals
                // from different corporates, there is more than one cell. The save is then
                // cancelled with a tip and nothing is written.
                if (cells.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("只支持选择一个企业授权，请重新选择。",
                            HrcsFormpluginRes.ESignSeaAuthEdit_1.resId(), "hrmp-hrcs-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                final ORM orm = ORM.create();
                // 记录印章id和本地数据库id的映射关系
                final Map<String, Long> sealIdMappingPkId = new HashMap<>(6);
                for (final Table.Cell<String, String, Set<Object>> cell : cells) {
                    final Set<Object> sealIds = cell.getValue();
                    // The column key holds the corporate id as a string and is parsed back to a
                    // Long here.
                    final Long corporateId = Long.valueOf(cell.getColumnKey());
                    final String openCorpId = ESignAppCfgUtil.getOwnerOpenCorpId(spId, corporateId);

                    final String businessId = acrossCorporateAuth.getCurBusinessId();
                    /* 查询已授权过的印章，避免重复授权 */
                    final Map<String, DynamicObject> dbFreeSignInfos
                            = ESignCOSealMgrUtil.getAuthAllSeals(spId, corporateId, mainCorpId, openCorpId, businessId);
                    boolean isExistAuthedSeals = false;
                    Set<String> dbFreeSignInfoKeys = new HashSet<>(0);
                    if (MapUtils.isNotEmpty(dbFreeSignInfos)) {
                        isExistAuthedSeals = true;
                        dbFreeSignInfoKeys = dbFreeSignInfos.keySet();
                    }
                    final Object startTime = this.getModel().getValue("starttime");
                    final Object endTime = this.getModel().getValue("endtime");
                    final long currUserId = RequestContext.get().getCurrUserId();
                    // 将待授权记录写入库中
                    final DynamicObjectCollection dyns = new DynamicObjectCollection();
                    // Only one cell can reach this point, so every loaded seal belongs to the
                    // current cell.
                    for (final DynamicObject dynamicObject : eSignCoSealDyns) {
                        final String sealId = dynamicObject.getString("sealid");
                        if (isExistAuthedSeals) {
                            final String freeSignInfoKey
                                    = ESignCOSealMgrUtil.buildFreeSignInfoKey(openCorpId, sealId,
                                                                              businessId, (Date) startTime, (Date) endTime);
                            if (dbFreeSignInfoKeys.contains(freeSignInfoKey)) {
                                continue;
                            }
                        }

                        final DynamicObject dyn = ESignDBServiceUtil.eSignSealAuthService.generateEmptyDynamicObject();
                        // The id is generated before saving so it can go into sealIdMappingPkId
                        // and be passed to the provider.
                        final long pkId = orm.genLongId("hrcs_esignsealauth");
                        dyn.set("id", pkId);
                        dyn.set("esignsp", spId);
                        dyn.set("authcompany", mainCorpId);
                        dyn.set("seal", dynamicObject.get("id"));
                        dyn.set("auttype", "1");
                        dyn.set("authrange", "1");
                        // New rows are written with authstatus "0". The list plugin shows only
                        // rows with authstatus "1", so these rows stay out of that list.
                        dyn.set("authstatus", "0");
                        dyn.set("starttime", startTime);
                        dyn.set("endtime", endTime);
                        dyn.set("enable", "1");
                        dyn.set("creator", currUserId);
                        dyn.set("createtime", TimeServiceHelper.now());

                        sealIdMappingPkId.put(sealId, pkId);
                        dyns.add(dyn);
                    }

                    // SealAuthInfo carries every seal id in the cell, but the mapping holds only
                    // the seals that were not skipped above.
                    final SealAuthInfo sealAuthInfo = new SealAuthInfo(openCorpId, sealIds);
                    sealAuthInfo.setStartTime((Date) startTime);
                    sealAuthInfo.setEndTime((Date) endTime);
                    sealAuthInfo.setSealIdMappingPkId(sealIdMappingPkId);
                    final ResponseData sealFreeSignUrlResponseData = acrossCorporateAuth.getSealFreeSignUrl(sealAuthInfo);
                    // If the provider call fails, the code logs a warning and throws the
                    // provider's message as a KDBizException. Because the save comes later, no
                    // rows are written in that case.
                    if (ResponseUtil.invokeFail(sealFreeSignUrlResponseData)) {
                        LOGGER.warn("AcrossCorporateAuth().getSealFreeSignUrl({}, \"\") fail", sealIds);
                        throw new KDBizException(sealFreeSignUrlResponseData.getMsg());
                    }

                    // 保存信息
                    ESignDBServiceUtil.eSignSealAuthService.save(dyns);
                    // Clears the changed flag before closing, so the close does not treat the form
                    // as holding unsaved edits.
                    this.getModel().setDataChanged(false);
                    this.getView().openUrl((String) sealFreeSignUrlResponseData.getData());
                    this.getView().close();
                }

                // The platform's own save is cancelled every time this branch finishes, because
                // the rows have already been saved directly above.
                args.setCancel(true);
                break;
            default:
                break;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final FormOperate formOperate = (FormOperate) args.getSource();
        // Acts only when the operation is a Save with key "save" and its result reports success.
        if (formOperate instanceof Save && StringUtils.equals("save", formOperate.getOperateKey())
                && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            OpBizRuleSetServiceHelper.clearCache();
            /*回传数据给父页面*/
            final Map<String, Object> returnData = new HashMap<>(0);
            // An empty map is returned, so the parent gets the callback with no data in it.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }

    }

}
