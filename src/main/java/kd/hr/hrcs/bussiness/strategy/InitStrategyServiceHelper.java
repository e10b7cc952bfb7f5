/*
 * Loads the bussinesstype field of hrcs_bizobjbusstype rows for a set of business object ids,
 * optionally narrowed to one organisation form.
 */
package kd.hr.hrcs.bussiness.strategy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 策略初始化
 */
public class InitStrategyServiceHelper {

    private InitStrategyServiceHelper() {
    }

    /**
     * 业务对象在组织形态下定义的真实业务类型，行上有 bussinesstype
     */
    public static DynamicObject[] getAllBusinessTypeReal(Long orgForm, Long[] bizObjIds) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("businessobject.id", "in", bizObjIds));
        // A null or zero orgForm adds no form filter, so rows for the given objects come back
        // whatever their organisation form.
        if (orgForm != null && orgForm != 0L) {
            filters.add(new QFilter("orgform.id", "=", orgForm));
        }
        return new HRBaseServiceHelper("hrcs_bizobjbusstype").query("bussinesstype", filters.toArray(new QFilter[0]));
    }
}
