// Host platform stand-in: the run mode's application blacklist (the ids of the run's bos_appblacklist rows).
package kd.bos.servicehelper.runmode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class RunModeServiceHelper {
    /** The filters plus one that leaves out the blacklisted applications by the given property. */
    public static QFilter[] getAppIdBlacklistFilters(QFilter[] filters, String property) {
        List<Object> blacklist = new ArrayList<>();
        for (DynamicObject row : Store.get().rows("bos_appblacklist")) {
            blacklist.add(row.getString("id"));
        }
        List<QFilter> result = new ArrayList<>(Arrays.asList(filters));
        if (!blacklist.isEmpty()) {
            result.add(new QFilter(property, "not in", blacklist));
        }
        return result.toArray(new QFilter[0]);
    }
}
