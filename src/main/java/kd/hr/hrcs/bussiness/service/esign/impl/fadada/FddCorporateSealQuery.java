/*
 * Fadada implementation of the app connection check, which calls the provider with a server URL,
 * app id and secret and wraps the reply.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import java.util.Map;

import esign.provider.ESignProvider;
import kd.hr.hrcs.bussiness.service.esign.api.CorporateSealQuery;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.util.ResponseUtil;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;

/**
 * 法大大企业印章查询
 */
public class FddCorporateSealQuery implements CorporateSealQuery {
    private final ESignAppInfo appInfo;

    public FddCorporateSealQuery(ESignAppInfo appInfo) {
        this.appInfo = appInfo;
    }

    @Override
    public ResponseData check(ESignAppInfo info) {
        // A non-null argument overrides the app info bound at construction, so unsaved settings
        // can be tested; null falls back to the bound app.
        ESignAppInfo app = info == null ? appInfo : info;
        Map<String, Object> answer = ESignProvider.checkApp(app.getServerUrl(), app.getAppId(), app.getAppSecret());
        return ResponseUtil.build(answer);
    }
}
