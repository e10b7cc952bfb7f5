/*
 * Writes control data from a data-range sub-page into the main page cache through
 * PermPageCacheUtil, replacing group maps and merging control maps.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;

/**
 * 数据范围子页面的动态控件信息同步到主页面缓存
 */
public class ControlHelper {

    private ControlHelper() {
    }

    /**
     * 维度组与其控件标识，整体写入主页面缓存
     */
    public static void setSyncGrpControlMap(PermPageCacheUtil pageCacheUtil, Map<String, List<String>> grpControlMap) {
        pageCacheUtil.setGrpControlMap(grpControlMap);
    }

    /**
     * 控件信息并入主页面缓存（同名以新值为准），返回合并后的全部控件信息
     */
    public static Map<String, Map<String, Object>> setSyncControlMap(PermPageCacheUtil pageCacheUtil, Map<String, Map<String, Object>> controlMap) {
        // The cached map is read, merged and written back, so the cache ends up holding the merged
        // result.
        Map<String, Map<String, Object>> allControlMap = pageCacheUtil.getControlMap();
        // A null or empty input leaves the contents unchanged, though the map is still written
        // back.
        if (!CollectionUtils.isEmpty(controlMap)) {
            allControlMap.putAll(controlMap);
        }
        pageCacheUtil.setControlMap(allControlMap);
        return allControlMap;
    }
}
