/*
 * Identifies the Fadada provider by its number, and finds the provider marked online.
 */
package kd.hr.hrcs.bussiness.service.esign.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 电子签章服务商工具
 */
public class ESignSPMgrUtil {
    /** 法大大服务商编码 */
    public static final String FDD_NUMBER = "fadada";

    /** 是否法大大服务商，spId为空时不是 */
    public static boolean isFdd(Long spId) {
        // A null id returns false without a query.
        if (spId == null) {
            return false;
        }
        DynamicObject sp = ESignDBServiceUtil.eSignSPMgrService.loadSingle(spId);
        // The number is compared ignoring case, so "FADADA" also matches; a missing record gives
        // false.
        return sp != null && FDD_NUMBER.equalsIgnoreCase(sp.getString("number"));
    }

    /** 启用中的服务商，没有时返回null */
    public static DynamicObject getOnlineESignSP() {
        // Filters on the online flag being true.
        return ESignDBServiceUtil.eSignSPMgrService.loadDynamicObject(new QFilter("isonline", "=", Boolean.TRUE));
    }
}
