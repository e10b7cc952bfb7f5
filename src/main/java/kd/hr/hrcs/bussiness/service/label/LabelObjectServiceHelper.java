/*
 * Static lookups for label objects and their configuration records; each call builds a fresh
 * HRBaseServiceHelper for the entity it reads.
 */
package kd.hr.hrcs.bussiness.service.label;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 打标对象及其配置
 */
public class LabelObjectServiceHelper {

    /**
     * 打标对象的配置（配置id即对象id），没有时为null
     */
    public static DynamicObject getLblObjConfig(Long lblObjId) {
        return new HRBaseServiceHelper("hrcs_lblobjconfig").queryOne(new QFilter("labelobjectid", "=", lblObjId));
    }

    /**
     * A null filter becomes a null filter array rather than an array holding a null element.
     */
    public static DynamicObject[] getLabelObjectsByFilter(QFilter filter) {
        return new HRBaseServiceHelper("hrcs_labelobject").query(filter == null ? null : new QFilter[] {filter});
    }
}
