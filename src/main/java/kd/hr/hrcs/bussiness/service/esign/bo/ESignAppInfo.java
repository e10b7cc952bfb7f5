/*
 * Value object holding one e-signature app's credentials, server address and extension parameters;
 * it is built only through build, and only some fields have getters.
 */
package kd.hr.hrcs.bussiness.service.esign.bo;

import java.util.HashMap;
import java.util.Map;

/**
 * 电子签章应用信息
 */
public class ESignAppInfo {
    private String spId;
    private String corpId;
    private String appId;
    private String appSecret;
    private String serverUrl;
    private String thirdCorpId;
    private String accessToken;
    private long expiresIn;
    /**
     * Defaults to an empty map; ServiceRouter replaces it with the key/value rows of the app
     * config.
     */
    private Map<String, String> extParams = new HashMap<>(4);

    /**
     * Sets every field in one call. ServiceRouter passes an empty access token and 0 for
     * expiresIn.
     */
    public static ESignAppInfo build(String spId, String corpId, String appId, String appSecret, String serverUrl,
                                     String thirdCorpId, String accessToken, long expiresIn) {
        ESignAppInfo info = new ESignAppInfo();
        info.spId = spId;
        info.corpId = corpId;
        info.appId = appId;
        info.appSecret = appSecret;
        info.serverUrl = serverUrl;
        info.thirdCorpId = thirdCorpId;
        info.accessToken = accessToken;
        info.expiresIn = expiresIn;
        return info;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public Map<String, String> getExtParams() {
        return extParams;
    }

    public void setExtParams(Map<String, String> extParams) {
        this.extParams = extParams;
    }
}
