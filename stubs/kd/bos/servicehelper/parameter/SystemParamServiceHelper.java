// Host platform stand-in: application parameters per organisation, from the run's bos_appparam rows (appid, org, params).
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class SystemParamServiceHelper {
    /** The parameters of the application for the organisation, or null when none are set. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        QFilter filter = new QFilter("appid", "=", param.getAppId()).and("org", "=", param.getOrgId());
        for (DynamicObject row : Store.get().query("bos_appparam", new QFilter[] {filter}, null)) {
            Object params = row.get("params");
            return params instanceof DynamicObject ? new HashMap<>(((DynamicObject) params).getValues()) : null;
        }
        return null;
    }
}
