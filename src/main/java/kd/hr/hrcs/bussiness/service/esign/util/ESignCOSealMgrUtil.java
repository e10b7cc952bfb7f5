/*
 * Helpers for corporate seal management under one provider. They collect the corporations that can
 * use an app, resolve corporation ids, and index existing seal authorizations by a composite key
 * built from corporation, seal, business id and validity days.
 */
package kd.hr.hrcs.bussiness.service.esign.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 电子签章企业印章管理工具
 */
public class ESignCOSealMgrUtil {

    /**
     * 服务商和应用下的企业编码：左为应用所属企业，右为应用所属企业及被授权使用该应用的企业
     */
    public static Pair<String, Set<String>> getCorporateNumbers(long spId, String appNumber) {
        // The owner is also added to the right-hand set, so the set holds the owner plus every
        // authorized corporation, without duplicates.
        Set<String> corporateNumbers = new HashSet<>(8);
        String ownerNumber = null;
        DynamicObject appCfg = ESignDBServiceUtil.eSignAppCfgService.loadDynamicObject(
                new QFilter("esignsp", "=", spId).and(new QFilter("number", "=", appNumber)));
        // The left value stays null when no config matches or the config has no corporation.
        if (appCfg != null && appCfg.get("corporate") != null) {
            ownerNumber = appCfg.getString("corporate.number");
            corporateNumbers.add(ownerNumber);
        }
        // The app is matched by provider and number on the authorization's app reference; records
        // without a legal entity are skipped.
        DynamicObject[] coAuths = ESignDBServiceUtil.eSignCOAuthService.loadDynamicObjectArray(new QFilter[]{
                new QFilter("authapp.esignsp", "=", spId), new QFilter("authapp.number", "=", appNumber)});
        for (DynamicObject coAuth : coAuths) {
            if (coAuth.get("lawentity") != null) {
                corporateNumbers.add(coAuth.getString("lawentity.number"));
            }
        }
        return Pair.of(ownerNumber, corporateNumbers);
    }

    /** 企业编码对应的企业id，没有时返回null */
    public static Long getCorporateId(String corporateNumber) {
        DynamicObject corporate = ESignDBServiceUtil.corporateService.loadDynamicObject(new QFilter("number", "=", corporateNumber));
        return corporate == null ? null : corporate.getLong("id");
    }

    /**
     * 授权企业（mainCorpId）已申请过的印章授权记录，印章属于企业corporateId；键见buildFreeSignInfoKey
     */
    public static Map<String, DynamicObject> getAuthAllSeals(Long spId, Long corporateId, Long mainCorpId, String openCorpId,
                                                             String businessId) {
        // Authorizations under this provider, granted by mainCorpId, for seals that belong to
        // corporateId.
        DynamicObject[] auths = ESignDBServiceUtil.eSignSealAuthService.loadDynamicObjectArray(new QFilter[]{
                new QFilter("esignsp", "=", spId), new QFilter("authcompany", "=", mainCorpId),
                new QFilter("seal.corporate", "=", corporateId)});
        Map<String, DynamicObject> authSeals = new HashMap<>(auths.length);
        for (DynamicObject auth : auths) {
            // The key uses the openCorpId and businessId passed in, not values from the record;
            // two records with the same seal and days collapse into one entry, and the later one
            // wins.
            String key = buildFreeSignInfoKey(openCorpId, auth.getString("seal.sealid"), businessId,
                    auth.getDate("starttime"), auth.getDate("endtime"));
            authSeals.put(key, auth);
        }
        return authSeals;
    }

    /** 免验证签授权的唯一键：企业、印章、场景码和有效期 */
    public static String buildFreeSignInfoKey(String openCorpId, String sealId, String businessId, Date startTime, Date endTime) {
        // A new formatter is made on each call, and times are cut to the day. For example,
        // corporation "C1", seal "S1", a null business id and no times give "C1#S1#null##".
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        return openCorpId + "#" + sealId + "#" + businessId + "#" + (startTime == null ? "" : day.format(startTime))
                + "#" + (endTime == null ? "" : day.format(endTime));
    }
}
