/*
 * Fills in the scope type of function-type records that have none.
 */
package kd.hr.hrcs.bussiness.service.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.formula.enums.ScopeTypeEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 函数分类服务
 */
public class FuctionTypeHelper {

    private FuctionTypeHelper() {
    }

    /**
     * 处理历史数据：没有适用范围类型的函数分类，有适用应用的为自定义范围，否则为全部
     */
    public static void dealHistoryData() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_functiontype");
        // Only records with a null scope type are loaded, so running this again leaves records
        // that already have one untouched.
        DynamicObject[] functionTypes = serviceHelper.query(new QFilter[]{new QFilter("rgfscopetype", "is null", null)});
        for (DynamicObject functionType : functionTypes) {
            boolean hasApp = !functionType.getDynamicObjectCollection("appscope").isEmpty();
            // A record with at least one app scope row becomes CUSTOM; one with none becomes ALL.
            functionType.set("rgfscopetype", hasApp ? ScopeTypeEnum.CUSTOM.getValue() : ScopeTypeEnum.ALL.getValue());
        }
        // All changed records are saved in one call.
        serviceHelper.save(functionTypes);
    }
}
