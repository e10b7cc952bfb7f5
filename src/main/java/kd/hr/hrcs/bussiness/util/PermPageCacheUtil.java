package kd.hr.hrcs.bussiness.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * 角色分配主页面的页面缓存，各值以 JSON 保存；未缓存时读到空集合
 */
public class PermPageCacheUtil {

    private static final String CONTROL_MAP = "controlMap";

    private static final String GRP_CONTROL_MAP = "grpControlMap";

    private static final String DATA_PERM_MAP = "dataPermMap";

    private static final String ASSIGNED_HRBU_CA_MAP = "assignedHrBuCaMap";

    private static final String ASSIGNED_DIM_INFO = "assignedDimInfo";

    private static final String FUNC_PERM_DATA_LIST = "funcPermDataList";

    private static final String ASSIGNED_ENTITY_BUCA_FUNC_MAP = "assignedEntityBuCaFuncMap";

    private final IPageCache pageCache;

    public PermPageCacheUtil(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    /**
     * @param fromParent 为 true 时使用父页面的缓存
     */
    public PermPageCacheUtil(IFormView view, boolean fromParent) {
        this.pageCache = fromParent ? view.getParentView().getPageCache() : view.getPageCache();
    }

    public String get(String key) {
        return pageCache.get(key);
    }

    public void put(String key, String value) {
        pageCache.put(key, value);
    }

    public void remove(String key) {
        pageCache.remove(key);
    }

    public Map<String, Map<String, Object>> getControlMap() {
        return read(CONTROL_MAP, new TypeReference<Map<String, Map<String, Object>>>() {}, new HashMap<>());
    }

    public void setControlMap(Map<String, Map<String, Object>> controlMap) {
        put(CONTROL_MAP, SerializationUtils.toJsonString(controlMap));
    }

    public Map<String, List<String>> getGrpControlMap() {
        return read(GRP_CONTROL_MAP, new TypeReference<Map<String, List<String>>>() {}, new HashMap<>());
    }

    public void setGrpControlMap(Map<String, List<String>> grpControlMap) {
        put(GRP_CONTROL_MAP, SerializationUtils.toJsonString(grpControlMap));
    }

    public Map<String, RoleDataPermModel> getDataPermMap() {
        return read(DATA_PERM_MAP, new TypeReference<Map<String, RoleDataPermModel>>() {}, new HashMap<>());
    }

    public void setDataPerm(Map<String, RoleDataPermModel> dataPermMap) {
        put(DATA_PERM_MAP, SerializationUtils.toJsonString(dataPermMap));
    }

    public Map<String, Map<String, Object>> getAssignedHrBuCaMap() {
        return read(ASSIGNED_HRBU_CA_MAP, new TypeReference<Map<String, Map<String, Object>>>() {}, new HashMap<>());
    }

    /**
     * 已分配维度信息，键为维度 id；枚举 id（enumIdList）为 Long
     */
    public Map<String, Map<String, Object>> getAssignedDimInfo() {
        Map<String, Map<String, Object>> dimInfoMap = read(ASSIGNED_DIM_INFO, new TypeReference<Map<String, Map<String, Object>>>() {}, new HashMap<>());
        for (Map<String, Object> dimInfo : dimInfoMap.values()) {
            Object enumIdList = dimInfo.get("enumIdList");
            if (enumIdList instanceof List) {
                dimInfo.put("enumIdList", ((List<?>) enumIdList).stream().map(it -> Long.parseLong(String.valueOf(it))).collect(Collectors.toList()));
            }
        }
        return dimInfoMap;
    }

    public List<Map<String, String>> getFuncPermDataList() {
        return read(FUNC_PERM_DATA_LIST, new TypeReference<List<Map<String, String>>>() {}, new ArrayList<>());
    }

    public Map<String, Map<String, String>> getAssignedEntityBuCaFuncMap() {
        return read(ASSIGNED_ENTITY_BUCA_FUNC_MAP, new TypeReference<Map<String, Map<String, String>>>() {}, new HashMap<>());
    }

    private <T> T read(String key, TypeReference<T> type, T empty) {
        String value = get(key);
        if (HRStringUtils.isEmpty(value)) {
            return empty;
        }
        T result = JSON.parseObject(value, type);
        return result == null ? empty : result;
    }
}
