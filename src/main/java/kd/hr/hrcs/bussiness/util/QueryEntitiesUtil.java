/*
 * Looks up the ids of bos_devportal_bizapp records that belong to one business cloud, and returns
 * them as a set of strings.
 */
package kd.hr.hrcs.bussiness.util;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 业务云、应用查询
 */
public class QueryEntitiesUtil {

    /**
     * 云下的应用id，可修改
     *
     * @param cloudId   业务云id
     * @param appFilter 应用的附加过滤条件，可为空
     */
    public Set<String> queryAppInCloud(String cloudId, QFilter appFilter) {
        QFilter filter = new QFilter("bizcloud.id", "=", cloudId);
        // A null appFilter queries by cloud only; a non-null one is passed as a second condition
        // alongside the cloud filter.
        QFilter[] filters = appFilter == null ? new QFilter[]{filter} : new QFilter[]{filter, appFilter};
        DynamicObject[] apps = new HRBaseServiceHelper("bos_devportal_bizapp").query("id", filters);
        return Arrays.stream(apps).map(it -> it.getString("id")).collect(Collectors.toSet());
    }
}
