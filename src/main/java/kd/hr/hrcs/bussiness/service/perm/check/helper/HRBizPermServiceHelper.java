/*
 * Reads a user's stored dimension values for one entity, permission item and dimension from
 * hrcs_userdimvalue. It folds them into one DimValueResultWithSub.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.DimValueResultWithSub;
import kd.hr.hbp.common.model.DimValueSubInfo;

/**
 * HR业务权限
 */
public class HRBizPermServiceHelper {

    private HRBizPermServiceHelper() {
    }

    /**
     * 用户在业务对象权限项上某维度的可用值：全部，或所列的值（id文本）；没有授权时为空
     */
    public static DimValueResultWithSub getEntityDimValueWithSub(long userId, String appId, String entityNumber, String permItemId, Long dimId) {
        DimValueResultWithSub result = new DimValueResultWithSub();
        QFilter filter = new QFilter("user", "=", userId).and("entity", "=", entityNumber).and("permitem", "=", permItemId)
                .and("dim", "=", dimId);
        DynamicObject[] rows = new HRBaseServiceHelper("hrcs_userdimvalue").query("isall,value", new QFilter[]{filter});
        // An isall row sets the all flag while other rows still add their values, so a result can
        // be marked all and list values at once. With no rows the result is returned as
        // constructed.
        for (DynamicObject row : rows) {
            if (row.getBoolean("isall")) {
                result.setAll(true);
            } else {
                result.getDimValues().add(new DimValueSubInfo(row.getString("value")));
            }
        }
        return result;
    }
}
