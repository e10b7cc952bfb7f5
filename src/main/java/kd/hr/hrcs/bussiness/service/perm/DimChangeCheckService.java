/*
 * Tells whether the data permissions of a role held in the page cache differ from those stored for
 * the role. The role id comes from the view; the cached map comes from PermPageCacheUtil. Keys
 * from both maps are merged, so an added or removed key counts as a change just like an edited
 * one.
 */
package kd.hr.hrcs.bussiness.service.perm;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleDataPermHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * 角色维度值变更检查
 */
public class DimChangeCheckService {
    private DimChangeCheckService() {
    }

    /**
     * 页面中的维度值与数据库相比：0 为没有变化，1 为有变化
     */
    public static int checkDimDiff(IFormView view) {
        // Returns at the first differing key; 0 means every key matched, which includes both maps
        // being empty.
        Map<String, RoleDataPermModel> stored = RoleDataPermHelper.queryRoleDataPerm(RoleServiceHelper.getRoleId(view));
        Map<String, RoleDataPermModel> current = new PermPageCacheUtil(view.getPageCache()).getDataPermMap();
        Set<String> keys = new HashSet<>(stored.keySet());
        keys.addAll(current.keySet());
        for (String key : keys) {
            RoleDataPermModel before = stored.get(key);
            RoleDataPermModel now = current.get(key);
            // Each side is reduced to the JSON text of its dimension group map. A key present on
            // only one side compares a string with null and so differs.
            if (!Objects.equals(before == null ? null : JSON.toJSONString(before.getDimGroupMap()),
                now == null ? null : JSON.toJSONString(now.getDimGroupMap()))) {
                return 1;
            }
        }
        return 0;
    }
}
