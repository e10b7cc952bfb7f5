/*
 * Looks up e-signature app configs by number, by provider and corporation, or by saved or
 * temporary provider id. It returns ids, third-party corporation ids or sets of configured
 * corporations.
 */
package kd.hr.hrcs.bussiness.service.esign.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 电子签章应用配置工具
 */
public class ESignAppCfgUtil {
    /** 应用编码对应的应用配置id，没有时返回null */
    public static Long getESignAppId(String appNumber) {
        DynamicObject appCfg = ESignDBServiceUtil.eSignAppCfgService.loadDynamicObject(new QFilter("number", "=", appNumber));
        return appCfg == null ? null : appCfg.getLong("id");
    }

    /** 服务商下企业的应用配置，没有时返回null */
    public static DynamicObject getAppCfg(Long spId, Long corporateId) {
        // Both conditions must hold: the config belongs to this provider and to this corporation.
        return ESignDBServiceUtil.eSignAppCfgService.loadDynamicObject(
                new QFilter("esignsp", "=", spId).and(new QFilter("corporate", "=", corporateId)));
    }

    /** 服务商下企业应用在服务商侧的企业id */
    public static String getOwnerOpenCorpId(Long spId, Long corporateId) {
        DynamicObject appCfg = getAppCfg(spId, corporateId);
        // Null when the corporation has no config under this provider.
        return appCfg == null ? null : appCfg.getString("thirdcorpid");
    }

    /** 服务商下已配置应用的企业 */
    public static Set<Long> getCorporateIdsBySPId(long spId) {
        return getCorporateIds(new QFilter("esignsp", "=", spId));
    }

    /** 未保存的服务商（临时id）下已配置应用的企业 */
    public static Set<Long> getCorporateIdsByTempSPId(String tempSpId) {
        // Matches on the temporary provider id field, for configs created before their provider
        // has a saved id.
        return getCorporateIds(new QFilter("temprelspid", "=", tempSpId));
    }

    private static Set<Long> getCorporateIds(QFilter filter) {
        Set<Long> corporateIds = new HashSet<>(8);
        for (DynamicObject appCfg : ESignDBServiceUtil.eSignAppCfgService.loadDynamicObjectArray(new QFilter[]{filter})) {
            // Configs without a corporation are skipped. The set removes duplicates, so two
            // configs for one corporation add one id.
            if (appCfg.get("corporate") != null) {
                corporateIds.add(appCfg.getLong("corporate"));
            }
        }
        return corporateIds;
    }
}
