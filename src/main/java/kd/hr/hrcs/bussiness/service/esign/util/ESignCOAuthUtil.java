/*
 * Finds the authorization record that lets a corporation, given by number, use an app, given by
 * number.
 */
package kd.hr.hrcs.bussiness.service.esign.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 电子签章企业授权工具
 */
public class ESignCOAuthUtil {
    /** 被授权企业与应用对应的企业授权记录，没有时返回null */
    public static DynamicObject getCOAuthDyn(String corporateNumber, String appNumber) {
        // Both the corporation number and the app number must match.
        return ESignDBServiceUtil.eSignCOAuthService.loadDynamicObject(
                new QFilter("lawentity.number", "=", corporateNumber).and(new QFilter("authapp.number", "=", appNumber)));
    }
}
