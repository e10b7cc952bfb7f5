/*
 * Returns HR cloud ids, either all rows of hrcs_hrcloud or the sorted list supplied by the hbp
 * library.
 */
package kd.hr.hrcs.bussiness.servicehelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * HR云服务
 */
public class HRCloudServiceHelper {

    private HRCloudServiceHelper() {
    }

    /**
     * 全部HR云id
     */
    public static Collection<String> getAllHRCloudId() {
        // An empty filter array selects every row, and only the id column is read.
        DynamicObject[] hrClouds = new HRBaseServiceHelper("hrcs_hrcloud").query("id", new QFilter[0]);
        return Arrays.stream(hrClouds).map(it -> it.getString("id")).collect(Collectors.toList());
    }

    /**
     * 权限管理的HR云id，按业务云的顺序升序
     */
    public static List<String> getAllHRPermCloudOrderByAsc() {
        // The fully qualified name calls the hbp library class that shares this class's simple
        // name.
        return kd.hr.hbp.business.servicehelper.HRCloudServiceHelper.getAllHRCommonCloudIdsSort();
    }
}
