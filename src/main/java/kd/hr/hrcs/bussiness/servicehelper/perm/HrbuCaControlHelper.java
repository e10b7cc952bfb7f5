/*
 * Derives a role's business functions from the clouds of the apps in its saved permission details,
 * then stores them in the form's page cache. On first load it also keeps a copy as the original
 * value.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;

/**
 * 角色的业务功能（云 → 业务功能），由角色已保存的功能权限所在的云得出
 */
public class HrbuCaControlHelper {
    private HrbuCaControlHelper() {
    }

    public static void getBusinessFunction(String roleId, IFormView view, boolean isInit) {
        Map<String, Set<String>> buCaFunc = new LinkedHashMap<>(16);
        // Each permission detail costs one query to read its app's cloud.
        for (DynamicObject perm : new HRBaseServiceHelper("perm_rolepermdetail").query("app", new QFilter[] {new QFilter("role", "=", roleId)})) {
            DynamicObject app = new HRBaseServiceHelper("bos_devportal_bizapp").queryOne("bizcloud", perm.getString("app"));
            // Apps that are not found are skipped. A cloud already present is not queried again,
            // so each cloud's functions are loaded once.
            if (app != null && !buCaFunc.containsKey(app.getString("bizcloud.id"))) {
                Set<String> funcIds = new LinkedHashSet<>(16);
                for (DynamicObject func : HRRoleFunctionPermHelper.queryBuCaFunc(app.getString("bizcloud.id"))) {
                    funcIds.add(func.getString("id"));
                }
                buCaFunc.put(app.getString("bizcloud.id"), funcIds);
            }
        }
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(view.getPageCache());
        // The map is keyed by cloud id, and each value holds that cloud's function ids.
        permPageCacheUtil.updateAssignedBuCaFunc(buCaFunc);
        if (isInit) {
            // The value just written is copied under originalBuCaFunc, giving a snapshot taken at
            // initial load.
            permPageCacheUtil.put("originalBuCaFunc", permPageCacheUtil.get("assignedBuCaFunc"));
        }
    }
}
