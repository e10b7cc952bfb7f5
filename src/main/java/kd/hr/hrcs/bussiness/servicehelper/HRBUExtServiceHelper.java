/*
 * Reads administrative organisations with their HR business-type settings: the root org, and
 * enabled orgs grouped by business type.
 */
package kd.hr.hrcs.bussiness.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * HR业务组织（行政组织的人事业务类型扩展）
 */
public class HRBUExtServiceHelper {

    private HRBUExtServiceHelper() {
    }

    /**
     * HR根组织：没有上级的行政组织
     */
    public static DynamicObject getRootHROrg() {
        // The root is found as an org whose parent is empty; a single object is returned.
        return new HRBaseServiceHelper("bos_adminorg").queryOne(new QFilter("parent", "is null", null));
    }

    /**
     * 开启了人事业务类型的HR组织，按业务类型分组
     *
     * @param orgIds 行政组织id
     * @return 业务类型id - 行政组织id
     */
    public static Map<Long, List<Long>> getHROrgByIds(List<Long> orgIds) {
        // Only rows whose enable flag is "1" count, so orgs with the setting switched off are left
        // out.
        DynamicObject[] rows = new HRBaseServiceHelper("hrcs_hrbuext").query("org,bussinesstype",
                new QFilter[]{new QFilter("org.id", "in", orgIds), new QFilter("enable", "=", "1")});
        Map<Long, List<Long>> result = new LinkedHashMap<>(16);
        for (DynamicObject row : rows) {
            // Each org id is appended under its business type id, and types keep the order in
            // which they are first seen. An org enabled for two types shows up in both lists.
            result.computeIfAbsent(row.getLong("bussinesstype.id"), key -> new ArrayList<>(16)).add(row.getLong("org.id"));
        }
        return result;
    }
}
