/*
 * Builds a service factory for one provider and corporation. It loads the provider's
 * interface-to-implementation rows and the corporation's app config, then fills an ESignAppInfo
 * from the config and its extension rows.
 */
package kd.hr.hrcs.bussiness.service.esign.factory;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.util.ESignAppCfgUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignDBServiceUtil;

/**
 * 按服务商和企业路由到电子签章服务工厂
 */
public class ServiceRouter {

    public static BaseESignSrvFactory getSrvFactory(Long spId, Long mainCorpId) {
        DynamicObject sp = ESignDBServiceUtil.eSignSPMgrService.loadSingle(spId);
        DynamicObject appCfg = ESignAppCfgUtil.getAppCfg(spId, mainCorpId);
        // Both the provider record and the corporation's app config are required; if either is
        // missing, one "no e-signature app configured" error is thrown.
        if (sp == null || appCfg == null) {
            throw new KDBizException(ResManager.loadKDString("当前企业未配置电子签章应用。", "ServiceRouter_0", "hrmp-hrcs-business"));
        }
        Map<String, String> instanceMap = new HashMap<>(8);
        for (DynamicObject row : sp.getDynamicObjectCollection("entryentity")) {
            // If two rows name the same interface, the later row wins.
            instanceMap.put(row.getString("interface"), row.getString("plugin"));
        }
        // The ids are stored as strings; the token is empty and the expiry is 0 at this point.
        ESignAppInfo appInfo = ESignAppInfo.build(String.valueOf(spId), String.valueOf(mainCorpId), appCfg.getString("appid"),
                appCfg.getString("appsecret"), appCfg.getString("serverurl"), appCfg.getString("thirdcorpid"), "", 0L);
        Map<String, String> extParams = new HashMap<>(4);
        for (DynamicObject row : appCfg.getDynamicObjectCollection("entryentity")) {
            // Extension parameters such as businessId, which FddAcrossCorporateAuth reads, come
            // from these rows; a duplicate key keeps its last value.
            extParams.put(row.getString("key"), row.getString("value"));
        }
        appInfo.setExtParams(extParams);
        return new BaseESignSrvFactory(appInfo, instanceMap);
    }
}
