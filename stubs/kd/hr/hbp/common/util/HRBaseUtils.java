// HR base library replacement: small helpers on data rows.
package kd.hr.hbp.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

public class HRBaseUtils {
    /** Stamps the row as modified now by the current user. */
    public static void setModifyField(DynamicObject row) {
        row.set("modifier", RequestContext.get().getCurrUserId());
        row.set("modifytime", new Date());
    }
}
