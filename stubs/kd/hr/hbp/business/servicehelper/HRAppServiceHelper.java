// HR base library replacement: the HR applications: the applications of the HR clouds.
package kd.hr.hbp.business.servicehelper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class HRAppServiceHelper {
    public static Set<String> getAllHRAppIds() {
        Set<String> ids = new LinkedHashSet<>();
        QFilter inHRClouds = new QFilter("bizcloud", "in", HRCloudServiceHelper.getAllHRCommonCloudIdsSort());
        for (DynamicObject app : Store.get().query("bos_devportal_bizapp", new QFilter[] {inHRClouds}, "sequence")) {
            ids.add(app.getString("id"));
        }
        return ids;
    }
}
