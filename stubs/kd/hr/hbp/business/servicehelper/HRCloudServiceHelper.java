// HR base library replacement: the HR clouds (the run's hrcs_hrcloud rows) in the order of their business clouds.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class HRCloudServiceHelper {
    public static List<String> getAllHRCommonCloudIdsSort() {
        List<Object> hrCloudIds = new ArrayList<>();
        for (DynamicObject row : Store.get().rows("hrcs_hrcloud")) {
            hrCloudIds.add(row.getPkValue());
        }
        List<String> ids = new ArrayList<>();
        for (DynamicObject cloud : Store.get().query("bos_devportal_bizcloud", new QFilter[] {new QFilter("id", "in", hrCloudIds)}, "sequence")) {
            ids.add(cloud.getString("id"));
        }
        return ids;
    }
}
