/*
 * Looks up the label policies that reference a given label object. The query loads only the id
 * field, so callers get no other policy data.
 */
package kd.hr.hrcs.bussiness.service.label;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 标签策略
 */
public class LblStrategyServiceHelper {

    /**
     * 引用打标对象的标签策略
     */
    public static DynamicObject[] getLabelPolicies(Long lblObjId) {
        return new HRBaseServiceHelper("hrcs_labelpolicy").query("id", new QFilter[] {new QFilter("labelobject", "=", lblObjId)});
    }
}
