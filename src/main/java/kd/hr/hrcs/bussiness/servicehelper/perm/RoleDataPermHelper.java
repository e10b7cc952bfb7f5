/*
 * Reads a role's data permissions from hrcs_roledataperm into an in-memory tree and puts that tree
 * into the page cache. The tree runs from business function to dimension group to dimension.
 * loadPermData fills the cache through queryRoleDataPerm, and loadDimData returns a filtered copy
 * of what the cache holds. The cache object is passed in, so several callers on one page share the
 * same cached state.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * 角色的数据权限（hrcs_roledataperm：role、hrbufunc、dimgroup、dimid、dimnumber、limit、dimvalues 维度值JSON）
 */
public class RoleDataPermHelper {
    private RoleDataPermHelper() {
    }

    /**
     * 从数据库读取角色的数据权限：业务功能 → 数据权限
     */
    public static Map<String, RoleDataPermModel> queryRoleDataPerm(String roleId) {
        // The map is insertion-ordered, so business functions keep the order in which the query
        // returns their first rows.
        Map<String, RoleDataPermModel> dataPermMap = new LinkedHashMap<>(16);
        for (DynamicObject row : new HRBaseServiceHelper("hrcs_roledataperm").query("hrbufunc,dimgroup,dimid,dimnumber,limit,dimvalues",
            new QFilter[] {new QFilter("role", "=", roleId)})) {
            // Rows are grouped first by hrbufunc and then by dimgroup. For example, two rows with
            // hrbufunc F and dimgroup G, plus one row with F and H, give one model for F that
            // holds groups G and H.
            RoleDataPermModel model = dataPermMap.computeIfAbsent(row.getString("hrbufunc"), k -> new RoleDataPermModel());
            DimGrpModel dimGrpModel = model.getDimGroupMap().computeIfAbsent(row.getString("dimgroup"), k -> new DimGrpModel());
            DimModel dimModel = new DimModel();
            dimModel.setDimId(row.getString("dimid"));
            dimModel.setDimNumber(row.getString("dimnumber"));
            dimModel.setLimit(row.getString("limit"));
            String dimValues = row.getString("dimvalues");
            // A null or empty dimvalues column leaves the dimension's values unset instead of
            // parsing an empty string.
            if (dimValues != null && !dimValues.isEmpty()) {
                dimModel.setDimValues(JSON.parseObject(dimValues, new TypeReference<Map<String, Map<String, Object>>>() {
                }));
            }
            // Dimensions are keyed by dimnumber within their group, so a later row with the same
            // number replaces an earlier one.
            dimGrpModel.getDimMap().put(dimModel.getDimNumber(), dimModel);
        }
        return dataPermMap;
    }

    /**
     * 加载角色的数据权限到页面缓存
     */
    public static void loadPermData(IFormView view, PermPageCacheUtil permPageCacheUtil) {
        permPageCacheUtil.setDataPerm(queryRoleDataPerm(RoleServiceHelper.getRoleId(view)));
    }

    /**
     * 页面缓存中设置了维度组的数据权限
     */
    public static Map<String, RoleDataPermModel> loadDimData(IFormView view, PermPageCacheUtil permPageCacheUtil) {
        // Copying lets entries be removed without changing the map that getDataPermMap returned.
        Map<String, RoleDataPermModel> dimData = new LinkedHashMap<>(permPageCacheUtil.getDataPermMap());
        // Functions with no model, or with no dimension groups, are dropped, which leaves only
        // functions that carry group data.
        dimData.values().removeIf(model -> model == null || model.getDimGroupMap().isEmpty());
        return dimData;
    }
}
