/*
 * Fadada implementation of the seal free-sign authorization. It sends the app credentials, the
 * business id from the extension parameters and the request fields to the provider, and wraps the
 * reply.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import java.util.Map;

import esign.provider.ESignProvider;
import kd.hr.hrcs.bussiness.service.esign.api.AcrossCorporateAuth;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.bo.SealAuthInfo;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.util.ResponseUtil;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;

/**
 * 法大大印章跨企业授权
 */
public class FddAcrossCorporateAuth implements AcrossCorporateAuth {
    private final ESignAppInfo appInfo;

    public FddAcrossCorporateAuth(ESignAppInfo appInfo) {
        this.appInfo = appInfo;
    }

    @Override
    public String getCurBusinessId() {
        // Returns null when there are no extension parameters or no businessId key; otherwise the
        // value with outer spaces trimmed.
        String businessId = appInfo.getExtParams() == null ? null : appInfo.getExtParams().get("businessId");
        return businessId == null ? null : businessId.trim();
    }

    @Override
    public ResponseData getSealFreeSignUrl(SealAuthInfo sealAuthInfo) {
        // The business id is read again on each call, so a null id is passed through to the
        // provider.
        Map<String, Object> answer = ESignProvider.sealFreeSignUrl(appInfo.getAppId(), appInfo.getAppSecret(),
                sealAuthInfo.getOpenCorpId(), sealAuthInfo.getSealIds(), getCurBusinessId(),
                sealAuthInfo.getStartTime(), sealAuthInfo.getEndTime());
        return ResponseUtil.build(answer);
    }
}
