/*
 * Gives typed access to a page cache that stores only strings. Each setter serialises a collection
 * to JSON under a fixed key with SerializationUtils, and each getter parses it back with fastjson
 * through read(), getting an empty collection when nothing usable is cached. An instance wraps
 * either the view's own cache or its parent view's, so a child form can share entries with the
 * page that opened it. Getters parse anew on every call, so changes to a returned map stay local
 * until the matching setter writes it back. setAssignedHrBuCaDim fills two keys at once, and
 * getAssignedDimInfo reads the second.
 */
package kd.hr.hrcs.bussiness.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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

    /**
     * These are the cache key names, one per stored value; renaming a key means values already
     * cached under the old name in an open page are no longer found.
     */
    private static final String CONTROL_MAP = "controlMap";

    private static final String GRP_CONTROL_MAP = "grpControlMap";

    private static final String DATA_PERM_MAP = "dataPermMap";

    private static final String ASSIGNED_HRBU_CA_MAP = "assignedHrBuCaMap";

    private static final String ASSIGNED_DIM_INFO = "assignedDimInfo";

    private static final String FUNC_PERM_DATA_LIST = "funcPermDataList";

    private static final String ASSIGNED_ENTITY_BUCA_FUNC_MAP = "assignedEntityBuCaFuncMap";

    private static final String ROLE_FUNC_PERM_DATA_LIST = "roleFuncPermDataList";

    private static final String ORIGINAL_FUNC_PERM_DATA_LIST = "originalFuncPermDataList";

    private static final String ORIGINAL_HRBU_CA_DIM = "originalHrBuCaDim";

    private static final String ASSIGNED_HRBU_CA_DIM = "assignedHrBuCaDim";

    private static final String ASSIGNED_BUCA_FUNC = "assignedBuCaFunc";

    private static final String ASSIGNED_APP_SET = "assignedAppSet";

    private static final String DO_NOT_SAVE_DIM_GRP = "doNotSaveDimGrp";

    /**
     * It is chosen once in the constructor, and every read and write goes through this cache.
     */
    private final IPageCache pageCache;

    public PermPageCacheUtil(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    /**
     * @param fromParent 为 true 时使用父页面的缓存
     */
    public PermPageCacheUtil(IFormView view, boolean fromParent) {
        // With fromParent true the parent view's cache is used, so entries are shared with that
        // page rather than kept on this view.
        this.pageCache = fromParent ? view.getParentView().getPageCache() : view.getPageCache();
    }

    /**
     * Raw string access with no parsing; the typed methods below build on these three.
     */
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
        // Inner Object values come back as fastjson types such as JSONObject or Integer, not the
        // classes first stored, since only the declared type guides parsing.
        return read(CONTROL_MAP, new TypeReference<Map<String, Map<String, Object>>>() {}, new HashMap<>());
    }

    public void setControlMap(Map<String, Map<String, Object>> controlMap) {
        // SerializationUtils writes and fastjson reads, so stored values must be in a form
        // fastjson can map back to the declared type.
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
     * 已分配的业务功能，键为业务功能 id，值含 id、number、name
     */
    public void setAssignedHrBuCaMap(Map<String, Map<String, Object>> assignedHrBuCaMap) {
        put(ASSIGNED_HRBU_CA_MAP, SerializationUtils.toJsonString(assignedHrBuCaMap));
    }

    /**
     * 已分配维度信息，键为维度 id；枚举 id（enumIdList）为 Long
     */
    public Map<String, Map<String, Object>> getAssignedDimInfo() {
        // Parsed JSON numbers may arrive as Integer or Long and some ids as strings, so the loop
        // below normalises every enumIdList to Long.
        Map<String, Map<String, Object>> dimInfoMap = read(ASSIGNED_DIM_INFO, new TypeReference<Map<String, Map<String, Object>>>() {}, new HashMap<>());
        for (Map<String, Object> dimInfo : dimInfoMap.values()) {
            Object enumIdList = dimInfo.get("enumIdList");
            if (enumIdList instanceof List) {
                // Each element goes through its text form, e.g. [5, "12"] becomes [5L, 12L]; a
                // non-numeric or null element throws NumberFormatException. Only the returned map
                // changes, not the cached text.
                dimInfo.put("enumIdList", ((List<?>) enumIdList).stream().map(it -> Long.parseLong(String.valueOf(it))).collect(Collectors.toList()));
            }
        }
        return dimInfoMap;
    }

    public List<Map<String, String>> getFuncPermDataList() {
        return read(FUNC_PERM_DATA_LIST, new TypeReference<List<Map<String, String>>>() {}, new ArrayList<>());
    }

    public void updateFuncPermDataList(List<Map<String, String>> funcPermDataList) {
        put(FUNC_PERM_DATA_LIST, SerializationUtils.toJsonString(funcPermDataList));
    }

    /**
     * 从数据库加载的角色功能权限
     */
    public List<Map<String, String>> getRoleFuncPermDataList() {
        return read(ROLE_FUNC_PERM_DATA_LIST, new TypeReference<List<Map<String, String>>>() {}, new ArrayList<>());
    }

    public void setRoleFuncPermDataList(List<Map<String, String>> roleFuncPermDataList) {
        put(ROLE_FUNC_PERM_DATA_LIST, SerializationUtils.toJsonString(roleFuncPermDataList));
    }

    public void setOriginalFuncPermDataList(List<Map<String, String>> originalFuncPermDataList) {
        put(ORIGINAL_FUNC_PERM_DATA_LIST, SerializationUtils.toJsonString(originalFuncPermDataList));
    }

    /**
     * 角色加载时的业务维度：业务功能 → 维度 id → 维度信息
     */
    public Map<String, Map<String, Map<String, Object>>> getOriginalHrBuCaDim() {
        return read(ORIGINAL_HRBU_CA_DIM, new TypeReference<Map<String, Map<String, Map<String, Object>>>>() {}, new HashMap<>());
    }

    public void setOriginalHrBuCaDim(Map<String, Map<String, Map<String, Object>>> hrBuCaDim) {
        put(ORIGINAL_HRBU_CA_DIM, SerializationUtils.toJsonString(hrBuCaDim));
    }

    /**
     * 按当前功能权限的业务维度：业务功能 → 维度 id → 维度信息
     */
    public Map<String, Map<String, Map<String, Object>>> getAssignedHrBuCaDim() {
        return read(ASSIGNED_HRBU_CA_DIM, new TypeReference<Map<String, Map<String, Map<String, Object>>>>() {}, new HashMap<>());
    }

    /**
     * 同时写入其中各维度的信息（assignedDimInfo）
     */
    public void setAssignedHrBuCaDim(Map<String, Map<String, Map<String, Object>>> hrBuCaDim) {
        // Both keys are written in each call, so assignedDimInfo matches the latest
        // assignedHrBuCaDim set through this method.
        put(ASSIGNED_HRBU_CA_DIM, SerializationUtils.toJsonString(hrBuCaDim));
        // This flattens business function → dimension id → info into dimension id → info. If two
        // functions hold the same dimension id, whichever one HashMap iteration visits last wins:
        // for example {f1:{d1:A}, f2:{d1:B, d2:C}} keeps d2:C and one of A or B for d1.
        Map<String, Map<String, Object>> dimInfoMap = new HashMap<>(16);
        hrBuCaDim.values().forEach(dimInfoMap::putAll);
        put(ASSIGNED_DIM_INFO, SerializationUtils.toJsonString(dimInfoMap));
    }

    /**
     * 云 → 已分配的业务功能
     */
    public Map<String, Set<String>> getAssignedBuCaFunc() {
        // fastjson builds each Set from a JSON array, so duplicate ids collapse to one.
        return read(ASSIGNED_BUCA_FUNC, new TypeReference<Map<String, Set<String>>>() {}, new HashMap<>());
    }

    public void updateAssignedBuCaFunc(Map<String, Set<String>> assignedBuCaFunc) {
        put(ASSIGNED_BUCA_FUNC, SerializationUtils.toJsonString(assignedBuCaFunc));
    }

    public void setAssignedAppSet(Set<String> appIds) {
        put(ASSIGNED_APP_SET, SerializationUtils.toJsonString(appIds));
    }

    /**
     * 保存时不保存维度组
     */
    public void setDoNotSaveDimGrp() {
        // Stores the exact text that isDoNotSaveDimGrp compares against.
        put(DO_NOT_SAVE_DIM_GRP, "true");
    }

    public boolean isDoNotSaveDimGrp() {
        // Any other text, or no entry, reads as false; once set, the flag holds until remove is
        // called with this key.
        return "true".equals(get(DO_NOT_SAVE_DIM_GRP));
    }

    public Map<String, Map<String, String>> getAssignedEntityBuCaFuncMap() {
        return read(ASSIGNED_ENTITY_BUCA_FUNC_MAP, new TypeReference<Map<String, Map<String, String>>>() {}, new HashMap<>());
    }

    /**
     * 业务对象编码 → 其所属的业务功能（id → 名称）
     */
    public void setAssignedEntityBuCaFuncMap(Map<String, Map<String, String>> assignedEntityBuCaFuncMap) {
        put(ASSIGNED_ENTITY_BUCA_FUNC_MAP, SerializationUtils.toJsonString(assignedEntityBuCaFuncMap));
    }

    private <T> T read(String key, TypeReference<T> type, T empty) {
        String value = get(key);
        // Every typed getter uses this method. Text that HRStringUtils treats as empty returns the
        // caller's default instance itself, so adding to it changes nothing cached.
        if (HRStringUtils.isEmpty(value)) {
            return empty;
        }
        // The anonymous TypeReference subclass keeps the full generic type for fastjson. Malformed
        // text is not caught here, so its parse exception reaches the caller, while a JSON null
        // also falls back to the default.
        T result = JSON.parseObject(value, type);
        return result == null ? empty : result;
    }
}
