/*
 * Resolves a permission dimension id from its number with a single hrcs_dimension query that loads
 * only the id.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 权限维度
 */
public class DimService {

    private DimService() {
    }

    /**
     * 按编码取维度id，没有时为null
     */
    public static Long getDimIdByNumber(String number) {
        // queryOne returns null when no dimension has that number, which becomes a null id.
        DynamicObject dimension = new HRBaseServiceHelper("hrcs_dimension").queryOne("id", new QFilter("number", "=", number));
        return dimension == null ? null : dimension.getLong("id");
    }
}
