/*
 * List actions for the "hrcs_contractest" e-contract entity that drive a signing flow through
 * IHRCSEContractService. For a Donothing operation, beforeDoOperation reloads the first selected
 * row with a fixed field list and dispatches on the operation key. Each handler calls the service
 * with invokeBizService and shows the result. toSign, queryAuthStatus and getHandSignUrl also
 * write back to the record. toSign marks the record signed and stores either a hand-sign URL or an
 * authorization URL. queryAuthStatus then sets authstatus, which getHandSignUrl requires. Request
 * objects are built by genSignReqParam from the record's fields and first attachment.
 */
package kd.hr.hrcs.formplugin.web.econtract;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.econtract.ContractView;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hbp.formplugin.web.template.HRBasedataList;

import org.apache.commons.lang.StringUtils;

/**
 * @Description // 合同列表插件
 */
public class EContractListPlugin extends HRBasedataList {

    private static final Log LOGGER = LogFactory.getLog(EContractListPlugin.class);

    /**
     * Bound to "hrcs_contractest" and used both to load a row (queryOne) and to save the handlers'
     * changes (updateOne).
     */
    private HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_contractest");

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only Donothing operations are handled; any other operation falls straight through.
        if (args.getSource() instanceof Donothing) {
            Donothing op = (Donothing)args.getSource();
            String key = op.getOperateKey();
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            // Only the first selected row is acted on; get(0) expects at least one row to be
            // selected.
            Object primaryKeyValue = listSelectedData.get(0).getPrimaryKeyValue();
            if ("tosign".equals(key)) {

                DynamicObject dyoInfo = getDyoInfo(primaryKeyValue);
                toSign(dyoInfo);
            } else if ("queryauthstatus".equals(key)) {

                DynamicObject dyoInfo = getDyoInfo(primaryKeyValue);
                queryAuthStatus(dyoInfo);
            } else if ("gethandsignurl".equals(key)) {

                DynamicObject dyoInfo = getDyoInfo(primaryKeyValue);
                getHandSignUrl(dyoInfo);
            } else if ("querysignstatus".equals(key)) {

                DynamicObject dyoInfo = getDyoInfo(primaryKeyValue);
                querysignstatus(dyoInfo);

            } else if ("previewanddown".equals(key)) {

                DynamicObject dyoInfo = getDyoInfo(primaryKeyValue);
                getprevanddwn(dyoInfo);
            } else if ("companysign".equals(key)) {

                DynamicObject dyoInfo = getDyoInfo(primaryKeyValue);
                companysign(dyoInfo);
            } else if ("contcancel".equals(key)) {

                DynamicObject dyoInfo = getDyoInfo(primaryKeyValue);
                cancle(dyoInfo);
            }
        }
    }

    /**
     * Calls the service's "cancel" with the org and contract number; the Boolean result only picks
     * the notification, and the record is not changed.
     */
    private void cancle(DynamicObject dyoInfo) {
        String contractNo = dyoInfo.getString("number");
        if (StringUtils.isEmpty(contractNo)) {
            throw new KDBizException("contractNo is null");
        }
        LOGGER.info("to cancle contractNo{}", contractNo);
        boolean cancelRst = (Boolean)HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSEContractService", "cancel",
            new Object[] {dyoInfo.getLong("org"), contractNo});
        LOGGER.info("to cancle rst{}", cancelRst);
        if (cancelRst) {
            getView().showSuccessNotification("success");
        } else {
            getView().showTipNotification("fail");

        }

    }

    /**
     * Signs on the company side. It stops quietly when getSignReqParam returns null because there
     * is no attachment.
     */
    private void companysign(DynamicObject dyoInfo) {
        String contractNo = dyoInfo.getString("number");
        if (StringUtils.isEmpty(contractNo)) {
            throw new KDBizException("contractNo is null");
        }
        Long econtId = dyoInfo.getLong("econttmp.id");
        LOGGER.info("to getprevanddwn contractNo{}", contractNo);
        SignReqParam sqp = getSignReqParam(dyoInfo);
        if (sqp == null) {
            return;
        }
        SignRespParam srp = null;
        // A missing or zero template type routes to "signNew" with a fresh request built with
        // autosign false. Otherwise "sign" gets the template type id directly. For example, a
        // record with only templatetype set carries its id here and takes the "sign" branch. A
        // record with both templatetype and econttmp has a null type id and takes "signNew".
        if (sqp.getTemplateTypeId() == null || sqp.getTemplateTypeId() == 0) {
            SignReqParam signReqParam =
                new SignReqParam(dyoInfo.getLong("org"), sqp.getTemplateId(), sqp.getTemplateTypeId(), false);
            signReqParam.setLawEntityId(dyoInfo.getLong("lawentity.id"));

            srp = (SignRespParam)HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSEContractService", "signNew",
                new Object[] {signReqParam, contractNo});

        } else { // 模板编号，单独传
            srp = (SignRespParam)HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSEContractService",
                "sign", new Object[] {dyoInfo.getLong("org"), sqp.getTemplateTypeId(), contractNo});
        }
        LOGGER.info("to getprevanddwn rst{}", srp);
        ContractView sealInfo = srp.getSealInfo();
        // The three URLs from the returned seal info are joined into one message; nothing is
        // saved.
        getView().showMessage("download:" + sealInfo.getDownloadUrl() + "\r previewpc:" + sealInfo.getPreviewOfPcUrl()
            + "\n previewmobile:" + sealInfo.getPreviewOfMobileUrl());

    }

    private void getprevanddwn(DynamicObject dyoInfo) {
        String contractNo = dyoInfo.getString("number");
        if (StringUtils.isEmpty(contractNo)) {
            throw new KDBizException("contractNo is null");
        }
        LOGGER.info("to getprevanddwn contractNo{}", contractNo);

        // Asks "getPrevAndDown" with the org and contract number for the preview and download
        // links.
        SignRespParam srp = (SignRespParam)HRMServiceHelper.invokeBizService("hrmp", "hrcs",
            "IHRCSEContractService", "getPrevAndDown", new Object[] {dyoInfo.getLong("org"), contractNo});
        LOGGER.info("to getprevanddwn rst{}", srp);
        ContractView sealInfo = srp.getSealInfo();
        getView().showMessage("download:" + sealInfo.getDownloadUrl() + "\r previewpc:" + sealInfo.getPreviewOfPcUrl()
            + "\n previewmobile:" + sealInfo.getPreviewOfMobileUrl());

    }

    /**
     * Read-only check: "signStatus" gets the built request and the contract number, and its
     * Boolean only chooses the notification.
     */
    private void querysignstatus(DynamicObject dyoInfo) {
        String contractNo = dyoInfo.getString("number");
        if (StringUtils.isEmpty(contractNo)) {
            throw new KDBizException("contractNo is null");
        }
        Long naturalId = dyoInfo.getLong("person.id");
        Long candidateId = dyoInfo.getLong("candidate.id");
        LOGGER.info("to querysignstatus personid{},candidate{}", naturalId, candidateId);

        SignReqParam signReqParam = getSignReqParam(dyoInfo);

        boolean signStatus =
            (Boolean)HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSEContractService", "signStatus",
                new Object[] {signReqParam, contractNo});
        LOGGER.info("to querysignstatus rst{}", signStatus);
        if (signStatus) {
            getView().showSuccessNotification("sign success");

        } else {
            getView().showTipNotification("signing!");

        }

    }

    /**
     * Only a true result is persisted, by setting authstatus and saving the row; a false result
     * leaves the record as it was.
     */
    private void queryAuthStatus(DynamicObject dyoInfo) {
        // 1、操作字段：查询授权状态
        // 2、执行操作：查询授权信息，如果已经授权，设置已授权
        String contractNo = dyoInfo.getString("number");
        if (StringUtils.isEmpty(contractNo)) {
            throw new KDBizException("contractNo is null");
        }
        Long naturalId = dyoInfo.getLong("person.id");
        Long candidateId = dyoInfo.getLong("candidate.id");
        LOGGER.info("to queryAuthStatus personid{},candidate{}", naturalId, candidateId);

        SignReqParam sqp = getSignReqParam(dyoInfo);

        boolean authStatus =
            (Boolean)HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSEContractService", "authStatus",
                new Object[] {sqp});
        LOGGER.info("to queryAuthStatus rst{}", authStatus);
        if (authStatus) {
            dyoInfo.set("authstatus", true);
            serviceHelper.updateOne(dyoInfo);
            getView().showSuccessNotification("auth success");

        } else {
            getView().showTipNotification("authing!");

        }

    }

    private void getHandSignUrl(DynamicObject dyoInfo) {
        // 1、操作字段：获取手签链接
        // 2、执行操作：获取手签链接

        String contractNo = dyoInfo.getString("number");
        boolean authstatus = dyoInfo.getBoolean("authstatus");
        // A hand-sign link is only fetched once the contract has a number and authstatus is true,
        // which toSign or queryAuthStatus set.
        if (StringUtils.isEmpty(contractNo) || !authstatus) {
            throw new KDBizException("contractNo is null or unauth");
        }
        // This rebuilds the request the same way getSignReqParam does, using the first
        // attachment's URL and its name without ".pdf".
        DynamicObjectCollection dyoc = dyoInfo.getDynamicObjectCollection("attachmentfield");
        DynamicObject fileinfo = dyoc.get(0);
        fileinfo = fileinfo.getDynamicObject("fbasedataid");
        String url = fileinfo.getString("url");
        String allFileName = fileinfo.getString("name");
        int suffixIndex = StringUtils.lastIndexOfIgnoreCase(allFileName, ".pdf");
        String fileName = suffixIndex < 0 ? allFileName : allFileName.substring(0, suffixIndex);

        SignReqParam sqp = genSignReqParam(dyoInfo, fileName, url);

        LOGGER.info("to getHandSignUrl personid{},candidate{}", sqp.getNaturalId(), sqp.getCandidateId());
        SignRespParam srp =
            (SignRespParam)HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSEContractService", "getHandSignUrl",
                new Object[] {contractNo, sqp});
        LOGGER.info("to getHandSignUrl rst{}", srp);

        String handSignUrl = srp.getHandSignUrl();
        // signurl is set before the empty check, but the row is saved only after that check
        // passes, so an empty link throws and nothing is stored.
        dyoInfo.set("signurl", handSignUrl);
        if (StringUtils.isEmpty(handSignUrl)) {
            throw new KDBizException("can not get handsign url");
        }
        getView().showSuccessNotification("getHandSignUrl success");
        serviceHelper.updateOne(dyoInfo);
    }

    private void toSign(DynamicObject dyoInfo) {

        // ishandsign blocks a second toSign on the same record; it is set below before the reply
        // is examined.
        if (dyoInfo.getBoolean("ishandsign")) {
            getView().showTipNotification("repeat sign");
            return;
        }
        SignReqParam sqp = getSignReqParam(dyoInfo);
        if (sqp == null) {
            return;
        }
        LOGGER.info("to sign personid{},candidate{}", sqp.getNaturalId(), sqp.getCandidateId());
        SignRespParam signRespParam =
            (SignRespParam)HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSEContractService", "toSign",
                new Object[] {sqp});
        LOGGER.info("to sign rst{}", signRespParam);

        dyoInfo.set("ishandsign", true);
        String authUrl = signRespParam.getAuthUrl();
        String contractNo = signRespParam.getContractNo();
        // The contract number returned by the service overwrites the record's number, which the
        // other actions later read.
        dyoInfo.set("number", contractNo);
        // An empty authorization URL means no authorization step is needed. The hand-sign URL is
        // stored and authstatus is set to true at once.
        if (StringUtils.isEmpty(authUrl)) {// 无需授权
            String signHandUrl = signRespParam.getHandSignUrl();
            dyoInfo.set("signurl", signHandUrl);
            dyoInfo.set("authstatus", true);
            getView().showSuccessNotification("getHandSignUrl success");
        } else {// 需要授权，后续继续getHandSignUrl
            // The user must run the authorization-status query and then fetch the hand-sign link
            // once authorization is done.
            dyoInfo.set("authurl", authUrl);
            getView().showTipNotification("need auth and repeat getHandSignUrl");

        }
        // A single save persists ishandsign, number and whichever URL and status fields were set
        // above.
        serviceHelper.updateOne(dyoInfo);
    }

    /**
     * Returns null, after showing a tip, when the record has no attachment; callers that check for
     * null then stop.
     */
    private SignReqParam getSignReqParam(DynamicObject dyoInfo) {
        DynamicObjectCollection dyoc = dyoInfo.getDynamicObjectCollection("attachmentfield");
        if (dyoc.isEmpty()) {
            this.getView().showTipNotification("file is null");
            return null;
        }
        DynamicObject fileinfo = dyoc.get(0);
        fileinfo = fileinfo.getDynamicObject("fbasedataid");
        String url = fileinfo.getString("url");
        String allFileName = fileinfo.getString("name");
        // The ".pdf" suffix, in any case, and anything after its last occurrence are cut
        // off, so "offer.pdf" gives "offer" and "a.pdf.pdf" gives "a.pdf".
        // A name without it is kept whole.
        int suffixIndex = StringUtils.lastIndexOfIgnoreCase(allFileName, ".pdf");
        String fileName = suffixIndex < 0 ? allFileName : allFileName.substring(0, suffixIndex);
        SignReqParam sqp = genSignReqParam(dyoInfo, fileName, url);
        return sqp;
    }

    /**
     * Fills a request from the loaded record. The org is used both as the org and as fiorg, and
     * the constructor already takes econttmp.id as the template id.
     */
    private SignReqParam genSignReqParam(DynamicObject dyoInfo, String fileName, String filePath) {
        long org = dyoInfo.getLong("org");
        SignReqParam signReqParam =
            new SignReqParam(org, dyoInfo.getLong("econttmp.id"), null, dyoInfo.getBoolean("autosign"));
        signReqParam.setFileName(fileName);
        signReqParam.setFilePath(filePath);
        signReqParam.setFiorg(org);
        signReqParam.setLawEntityId(dyoInfo.getLong("lawentity.id"));
        signReqParam.setSignMode(dyoInfo.getString("signmode"));
        signReqParam.setHandSignFrontUrl(dyoInfo.getString("handsignfronturl"));
        signReqParam.setAuthFrontUrl(dyoInfo.getString("authfronturl"));

        signReqParam.setNaturalId(dyoInfo.getLong("person.id"));
        signReqParam.setCandidateId(dyoInfo.getLong("candidate.id"));

        signReqParam.setName(dyoInfo.getString("name"));
        signReqParam.setIdentity(dyoInfo.getString("identity"));

        signReqParam.setMobile(dyoInfo.getString("mobile"));
        signReqParam.setBusinessId(dyoInfo.getString("businessid"));
        signReqParam.setAppNum(dyoInfo.getString("appnum"));
        signReqParam.setCloud(dyoInfo.getString("cloud"));

        // Template priority is as follows. When both templatetype and econttmp are set, the type
        // id is cleared and econttmp's id is used as the template id. When only templatetype is
        // set, its id becomes the type id. When only econttmp is set, its id becomes the template
        // id.
        if (dyoInfo.getDynamicObject("templatetype") != null && dyoInfo.getDynamicObject("econttmp") != null) {
            signReqParam.setTemplateTypeId(null);
            signReqParam.setTemplateId(dyoInfo.getDynamicObject("econttmp").getLong("id"));
        } else if (dyoInfo.getDynamicObject("templatetype") != null) {
            signReqParam.setTemplateTypeId(dyoInfo.getDynamicObject("templatetype").getLong("id"));
        } else if (dyoInfo.getDynamicObject("econttmp") != null) {
            signReqParam.setTemplateId(dyoInfo.getDynamicObject("econttmp").getLong("id"));
        }
        // identitytype must be set on the record; its id is passed as a String.
        signReqParam.setIdentityType(String.valueOf(dyoInfo.getDynamicObject("identitytype").getLong("id")));
        return signReqParam;
    }

    private DynamicObject getDyoInfo(Object primaryKeyValue) {
        // Every field the handlers read or set is listed here, so a field newly used by a handler
        // must also be added to this list.
        String selectField =
            "number,econttmp,person,candidate,name,mobile,cloud,org,identity,templatetype,identitytype,businessid,appnum,autosign,signmode,"
                + "handsignfronturl,authfronturl,authstatus,ishandsign,attachmentfield,authurl,signurl,personsignway,lawentity";
        return serviceHelper.queryOne(selectField, primaryKeyValue);
    }

}
