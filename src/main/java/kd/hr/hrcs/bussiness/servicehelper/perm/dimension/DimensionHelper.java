/*
 * Keeps a role's data-range dimension choices in the main page cache and builds dimension info
 * maps from stored dimension records. cacheDim and deleteDimGrp follow the same read, change,
 * write-back pattern on the data-permission map: it is read through PermPageCacheUtil, edited in
 * place, and saved again with setDataPerm. Inside that map, entries are keyed by business
 * function, then by dimension group, then by dimension number. loadRoleDimData and
 * queryBuCaFuncDim group dimension records by function id and then by dimension id, with dimInfo
 * building each entry. getDimNumber looks in the cached assigned info first and queries the
 * database only when that has no number.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * 角色数据范围维度：保存在角色分配主页面缓存中；角色的业务维度存于 hrcs_roledimension：role、bucafunc 业务功能、dimension。
 * 业务功能的维度为 hrcs_dimension 中 hrbu 为该业务功能的维度（showtype 展示方式、datasource 数据来源、复选框的枚举 enumentry.value）
 */
public class DimensionHelper {

    /**
     * The same string serves as the page-cache key here and as the custom parameter name that
     * deleteDimGrp reads from the group container.
     */
    private static final String CURRENT_HRBU_FUNC = "currentHRbuCaFunc";

    private DimensionHelper() {
    }

    /**
     * 主页面当前的 HRBu+Ca+功能
     */
    public static String getHrbuFunc(IPageCache pageCache) {
        return pageCache.get(CURRENT_HRBU_FUNC);
    }

    /**
     * 维度值写入主页面缓存的角色数据范围
     *
     * @param dimValues 新维度值，null 时保留原值
     * @param limit     是否不受限（"1" 不受限），null 时保留原值
     * @param merger    写入前以原维度与新值调用，可将原值并入新值
     */
    public static void cacheDim(IFormView mainView, String hrbuFunc, String dimGroupId, String dimId, Map<String, Map<String, Object>> dimValues,
                                String limit, BiConsumer<DimModel, Map<String, Map<String, Object>>> merger) {
        PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(mainView, false);
        // The map is edited in place and only persists through the setDataPerm call at the end of
        // the method.
        Map<String, RoleDataPermModel> dataPermMap = pageCacheUtil.getDataPermMap();
        RoleDataPermModel permModel = dataPermMap.computeIfAbsent(hrbuFunc, key -> new RoleDataPermModel());
        DimGrpModel dimGrpModel = permModel.getDimGroupMap().computeIfAbsent(dimGroupId, key -> new DimGrpModel());
        // Dimensions in a group are keyed by number, but this lookup scans by id, so the first
        // model whose dimId matches is the one updated.
        DimModel dimModel = dimGrpModel.getDimMap().values().stream().filter(it -> dimId.equals(it.getDimId())).findFirst().orElse(null);
        // A dimension seen for the first time starts limited ("0") and with no values. It is
        // stored under its number, which getDimNumber can fall back to the id.
        if (dimModel == null) {
            dimModel = new DimModel();
            dimModel.setDimId(dimId);
            dimModel.setDimNumber(getDimNumber(pageCacheUtil, dimId));
            dimModel.setLimit("0");
            dimGrpModel.getDimMap().put(dimModel.getDimNumber(), dimModel);
        }
        if (dimValues != null) {
            // The merger runs before the copy, so it can add the old values into the caller's map.
            // For example, with stored {A, B} and B unchecked, dimValues is {} and the merger adds
            // A, leaving {A}.
            if (merger != null) {
                merger.accept(dimModel, dimValues);
            }
            // The stored map is a new HashMap, so later edits to the caller's dimValues do not
            // reach the model.
            dimModel.setDimValues(new HashMap<>(dimValues));
        }
        if (limit != null) {
            dimModel.setLimit(limit);
        }
        // The whole map is written back even when only the limit changed.
        pageCacheUtil.setDataPerm(dataPermMap);
    }

    /**
     * 关闭维度组容器时删除主页面缓存中该维度组的数据
     */
    public static void deleteDimGrp(IFormView view) {
        String mainPageId = (String) view.getFormShowParameter().getCustomParam("mainPageId");
        String hrbuFunc = (String) view.getFormShowParameter().getCustomParam(CURRENT_HRBU_FUNC);
        String dimGroupId = (String) view.getFormShowParameter().getCustomParam("dimensionGroup");
        // The cache belongs to the main page, which is found through the mainPageId parameter
        // rather than the container's own view.
        PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(view.getView(mainPageId), false);
        Map<String, RoleDataPermModel> dataPermMap = pageCacheUtil.getDataPermMap();
        RoleDataPermModel permModel = dataPermMap.get(hrbuFunc);
        // The cache is rewritten only when a group was actually removed. A missing function or
        // group leaves the cache untouched.
        if (permModel != null && permModel.getDimGroupMap().remove(dimGroupId) != null) {
            pageCacheUtil.setDataPerm(dataPermMap);
        }
    }

    /**
     * 加载角色的业务维度：业务功能 → 维度ID → 维度信息，作为原始与当前分配
     */
    public static void loadRoleDimData(IFormView view, String roleId, PermPageCacheUtil permPageCacheUtil) {
        // LinkedHashMap keeps the query order for both the functions and the dimensions within
        // each function.
        Map<String, Map<String, Map<String, Object>>> hrBuCaDim = new LinkedHashMap<>(16);
        for (DynamicObject roleDim : new HRBaseServiceHelper("hrcs_roledimension").query("bucafunc,dimension",
            new QFilter[] {new QFilter("role", "=", roleId)})) {
            DynamicObject dimension = roleDim.getDynamicObject("dimension");
            // Role rows with no dimension reference are skipped.
            if (dimension != null) {
                hrBuCaDim.computeIfAbsent(roleDim.getString("bucafunc.id"), k -> new LinkedHashMap<>()).put(dimension.getString("id"), dimInfo(dimension));
            }
        }
        // The same map seeds both the original and the assigned data, so the two start identical.
        permPageCacheUtil.setOriginalHrBuCaDim(hrBuCaDim);
        permPageCacheUtil.setAssignedHrBuCaDim(hrBuCaDim);
    }

    /**
     * 业务功能的维度：业务功能 → 维度ID → 维度信息
     */
    public static Map<String, Map<String, Map<String, Object>>> queryBuCaFuncDim(Collection<String> buCaFuncIds) {
        Map<String, Map<String, Map<String, Object>>> hrBuCaDim = new LinkedHashMap<>(16);
        // A function id with no dimension record gets no entry in the result.
        for (DynamicObject dimension : new HRBaseServiceHelper("hrcs_dimension").query(new QFilter[] {new QFilter("hrbu", "in", buCaFuncIds)})) {
            hrBuCaDim.computeIfAbsent(dimension.getString("hrbu.id"), k -> new LinkedHashMap<>()).put(dimension.getString("id"), dimInfo(dimension));
        }
        return hrBuCaDim;
    }

    /**
     * 维度信息：业务维度卡片的 name，以及数据范围子页面读取的 dimId、dimensionNumber、showType、dataSource、entityNumber、enumList、enumIdList
     */
    private static Map<String, Object> dimInfo(DynamicObject dimension) {
        Map<String, Object> dimInfo = new HashMap<>(16);
        dimInfo.put("name", dimension.getString("name"));
        dimInfo.put("dimId", dimension.getString("id"));
        dimInfo.put("dimensionNumber", dimension.getString("number"));
        dimInfo.put("showType", dimension.getString("showtype"));
        dimInfo.put("dataSource", dimension.getString("datasource"));
        // When the data source is "hrbu", the entity is always bos_org and the dimension's entity
        // type is ignored.
        dimInfo.put("entityNumber", "hrbu".equals(dimension.getString("datasource")) ? "bos_org" : dimension.getString("entitytype.number"));
        // Only checkbox dimensions carry enum lists. enumList[i] and enumIdList[i] come from the
        // same row, and handlePropertyChanged relies on this to map an enum id to its value.
        if ("checkbox".equals(dimension.getString("showtype"))) {
            List<String> enumList = new ArrayList<>(8);
            List<Long> enumIdList = new ArrayList<>(8);
            for (DynamicObject enumRow : dimension.getDynamicObjectCollection("enumentry")) {
                enumList.add(enumRow.getString("value"));
                enumIdList.add(enumRow.getLong("id"));
            }
            dimInfo.put("enumList", enumList);
            dimInfo.put("enumIdList", enumIdList);
        }
        return dimInfo;
    }

    /**
     * Resolves the number under which a new DimModel is stored in its group.
     */
    private static String getDimNumber(PermPageCacheUtil pageCacheUtil, String dimId) {
        Map<String, Object> dimInfo = pageCacheUtil.getAssignedDimInfo().get(dimId);
        if (dimInfo != null && dimInfo.get("dimensionNumber") != null) {
            return dimInfo.get("dimensionNumber").toString();
        }
        // dimId must be numeric, otherwise Long.parseLong throws NumberFormatException.
        DynamicObject dimension = new HRBaseServiceHelper("hrcs_dimension").queryOne("number", Long.parseLong(dimId));
        // If the dimension record is missing, the id itself becomes the key in the group's
        // dimension map.
        return dimension == null ? dimId : dimension.getString("number");
    }
}
