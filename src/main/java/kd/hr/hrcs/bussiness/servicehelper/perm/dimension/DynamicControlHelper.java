/*
 * Builds the dynamic fields and controls of the data-range sub-page from its controlMap parameter,
 * and sends their edits to the main page cache. Each control key is split on "#" into a prefix,
 * the business function, the dimension group and the dimension id, plus a structure project id for
 * team blocks. That lets handlers find their target without extra lookups. registerProperty adds
 * fields for keys starting with cbx and dynbasedata, and dinamicSetCtrl creates a control for each
 * key by its prefix. handlePropertyChanged writes changes through DimensionHelper.cacheDim, while
 * the two action methods open modal selection pages seeded with the cached values and a close
 * callback to the plugin. deleteControl removes this container's keys from the main page cache.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * 数据范围子页面的动态字段与控件。控件标识形如 前缀#HRBu+Ca+功能#维度组#维度id[#结构方案]，
 * 其信息由打开子页面时的参数 controlMap 给出（entityNumber、dimId 等）
 */
@SuppressWarnings("unchecked")
public class DynamicControlHelper {

    private static final String SPLIT = "#";

    private DynamicControlHelper() {
    }

    /**
     * 原实体类型加上 controlMap 中的动态字段：cbx 开头为复选框，dynbasedata 开头为多选基础资料
     */
    public static MainEntityType registerProperty(GetEntityTypeEventArgs evt, IFormView view) {
        MainEntityType originalType = evt.getOriginalEntityType();
        // The new type keeps the original name and every original property, and the dynamic
        // properties are added on top.
        MainEntityType newType = new MainEntityType(originalType.getName());
        for (DynamicProperty property : new ArrayList<>(originalType.getProperties())) {
            newType.addProperty(property);
        }
        for (Map.Entry<String, Map<String, Object>> entry : getControlMap(view).entrySet()) {
            String key = entry.getKey();
            // Keys that already exist are skipped, so original fields take precedence and repeated
            // keys add nothing.
            if (newType.getProperty(key) != null) {
                continue;
            }
            // Keys with other prefixes, such as customhtml or customvector, get no property
            // because they back display-only controls.
            if (key.startsWith("cbx")) {
                newType.addProperty(new BooleanProp(key));
            } else if (key.startsWith("dynbasedata")) {
                // The entityNumber in this key's controlMap entry decides which base data the
                // multi-select field references.
                newType.addProperty(new MulBasedataProp(key, (String) entry.getValue().get("entityNumber")));
            }
        }
        return newType;
    }

    /**
     * 按控件标识前缀生成动态控件：html 展示、可点击的标签、多选基础资料及复选框
     */
    public static void dinamicSetCtrl(IFormView view, ClickListener clickListener, BeforeF7SelectListener f7Listener, OnGetControlArgs evt, String key) {
        if (HRStringUtils.isEmpty(key)) {
            return;
        }
        Control control = null;
        if (key.startsWith("customhtml")) {
            control = new Html();
        } else if (key.startsWith("customvector") || key.startsWith("customteamblock") || key.contains("customview")) {
            Label label = new Label();
            label.addClickListener(clickListener);
            control = label;
        } else if (key.startsWith("dynbasedata")) {
            MulBasedataEdit edit = new MulBasedataEdit();
            edit.addBeforeF7SelectListener(f7Listener);
            control = edit;
        } else if (key.startsWith("cbx")) {
            control = new FieldEdit();
        }
        // Keys that match no prefix leave evt unchanged.
        if (control != null) {
            control.setKey(key);
            control.setView(view);
            evt.setControl(control);
        }
    }

    /**
     * 动态字段变化写入主页面的角色数据范围
     */
    public static void handlePropertyChanged(IFormView view, PropertyChangedArgs evt) {
        String key = evt.getProperty().getName();
        // For example, "cbx123#fn#grp#456" gives prefix "cbx123", function "fn", group "grp" and
        // dimension id "456". Keys with fewer than four parts are ignored.
        String[] split = key.split(SPLIT);
        if (split.length < 4) {
            return;
        }
        IFormView mainView = getMainView(view);
        String hrbuFunc = split[1];
        String dimGroupId = split[2];
        String dimId = split[3];
        // Only the first entry of the change set is used.
        Object newValue = evt.getChangeSet()[0].getNewValue();
        // cbxnotlimit must be tested before cbx because it shares that prefix. It changes only the
        // limit flag, and the null dimValues keep the stored values.
        if (key.startsWith("cbxnotlimit")) {
            DimensionHelper.cacheDim(mainView, hrbuFunc, dimGroupId, dimId, null, Boolean.TRUE.equals(newValue) ? "1" : "0", null);
        } else if (key.startsWith("cbx")) {
            Map<String, Object> dimInfo = new PermPageCacheUtil(mainView, false).getAssignedDimInfo().get(dimId);
            if (dimInfo == null) {
                return;
            }
            // The enum id is the digits after "cbx" in the first part, so "cbx123" gives 123. Any
            // other text throws NumberFormatException.
            Long enumId = Long.parseLong(split[0].substring("cbx".length()));
            List<Object> enumIdList = (List<Object>) dimInfo.get("enumIdList");
            List<String> enumList = (List<String>) dimInfo.get("enumList");
            // Each cached id is parsed from its string form, so numeric or string entries compare
            // equal to enumId. The index then selects the value from the parallel enumList.
            int index = enumIdList.stream().map(it -> Long.parseLong(it.toString())).collect(Collectors.toList()).indexOf(enumId);
            if (index < 0) {
                return;
            }
            String enumValue = enumList.get(index);
            Map<String, Map<String, Object>> dimValues = new HashMap<>();
            // A checked box stores this value with both id and name set to the enum value. An
            // unchecked box stores nothing for it.
            if (Boolean.TRUE.equals(newValue)) {
                dimValues.put(enumValue, valueOf(enumValue, enumValue));
            }
            // The merger copies every other stored value but skips this enum. With stored {A, B},
            // unchecking B leaves {A}, and checking C gives {C, A}.
            DimensionHelper.cacheDim(mainView, hrbuFunc, dimGroupId, dimId, dimValues, null, (dimModel, values) ->
                    dimModel.getDimValues().forEach((valueKey, value) -> {
                        if (!enumValue.equals(valueKey)) {
                            values.putIfAbsent(valueKey, value);
                        }
                    }));
        } else if (key.startsWith("dynbasedata")) {
            // A multi-select replaces the dimension's values with the current selection, keyed by
            // each base-data primary key as a string.
            Map<String, Map<String, Object>> dimValues = new LinkedHashMap<>();
            // A value that is not a collection, such as null, clears the dimension to an empty
            // map.
            if (newValue instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) newValue) {
                    DynamicObject item = row.getDynamicObject("fbasedataid");
                    if (item != null) {
                        String id = String.valueOf(item.getPkValue());
                        dimValues.put(id, valueOf(id, item.getString("name")));
                    }
                }
            }
            DimensionHelper.cacheDim(mainView, hrbuFunc, dimGroupId, dimId, dimValues, null, null);
        }
    }

    /**
     * 打开维度值树选择页面，返回时由 closedCallBack 处理（hrcs_permcommontreef7）
     */
    public static void doCustomVectorAction(String key, IFormView view, ClickListener plugin) {
        // The key must have at least four "#" parts, otherwise indexing throws.
        String[] split = key.split(SPLIT);
        String hrbuFunc = split[1];
        String dimGroupId = split[2];
        String dimId = split[3];
        IFormView mainView = getMainView(view);
        // The dimension is read fresh for its name and entity type. If the record is missing,
        // nothing opens.
        DynamicObject dimension = new HRBaseServiceHelper("hrcs_dimension").queryOne("name,entitytype", Long.parseLong(dimId));
        if (dimension == null) {
            return;
        }
        Map<String, Object> dimInfo = new PermPageCacheUtil(mainView, false).getAssignedDimInfo().get(dimId);
        // This mirrors DimensionHelper.dimInfo: the "hrbu" data source maps to bos_org, and
        // anything else uses the dimension's entity type.
        String entityNumber = dimInfo != null && "hrbu".equals(dimInfo.get("dataSource")) ? "bos_org" : dimension.getString("entitytype.number");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hrcs_permcommontreef7");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(dimension.getString("name"));
        parameter.setCustomParam("entityNumber", entityNumber);
        parameter.setCustomParam("dimId", dimId);
        parameter.setCustomParam("currentHRbuCaFunc", hrbuFunc);
        // The first part of the key is replaced with customhtml. For example,
        // "customvector#fn#grp#456" becomes "customhtml#fn#grp#456", which names the html control
        // of the same dimension.
        parameter.setCustomParam("htmlControlKey", "customhtml" + key.substring(key.indexOf(SPLIT)));
        // Every cached value of the dimension is passed as JSON, with no suffix filter.
        parameter.setCustomParam("dimValues", SerializationUtils.toJsonString(getDimValues(mainView, hrbuFunc, dimGroupId, dimId, null)));
        parameter.setCloseCallBack(new CloseCallBack(plugin, "hrcs_permcommontreef7"));
        view.showForm(parameter);
    }

    /**
     * 打开组织团队选择页面（某一结构方案），返回时由 closedCallBack 处理（hrcs_permotlazytreef7）
     */
    public static void doCustomTeamBlockAction(String key, IFormView view, ClickListener plugin) {
        String[] split = key.split(SPLIT);
        String hrbuFunc = split[1];
        String dimGroupId = split[2];
        String dimId = split[3];
        // A team-block key needs a fifth part, the structure project id.
        String structProjectId = split[4];
        DynamicObject dimension = new HRBaseServiceHelper("hrcs_dimension").queryOne("name", Long.parseLong(dimId));
        DynamicObject structProject = new HRBaseServiceHelper("haos_structproject").queryOne("name", Long.parseLong(structProjectId));
        // If either the dimension or the structure project record is missing, no page opens.
        if (dimension == null || structProject == null) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hrcs_permotlazytreef7");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(dimension.getString("name") + "_" + structProject.getString("name"));
        // For example, "customteamblock#fn#grp#456#789" becomes
        // "customhtmlteamblock#fn#grp#456#789".
        parameter.setCustomParam("htmlControlKey", "customhtmlteamblock" + key.substring(key.indexOf(SPLIT)));
        parameter.setCustomParam("dimensionName", dimension.getString("name"));
        parameter.setCustomParam("structName", structProject.getString("name"));
        parameter.setCustomParam("dimId", dimId);
        // Only values whose keys end with "#789" are passed, so each structure project sees its
        // own selections within a dimension shared across projects.
        parameter.setCustomParam("dimValues", SerializationUtils.toJsonString(
                getDimValues(getMainView(view), hrbuFunc, dimGroupId, dimId, SPLIT + structProjectId)));
        parameter.setCloseCallBack(new CloseCallBack(plugin, "hrcs_permotlazytreef7"));
        view.showForm(parameter);
    }

    /**
     * 维度组控制面板：本维度组中角色已分配维度的控件；实体下不可用的维度控件标记为锁定
     */
    public static FlexPanelAp createCustomControlPanel(Map<String, Map<String, Object>> dimInfoMap, List<String> assignedDimList,
                                                       LoadCustomControlMetasArgs evt, Set<String> entityList,
                                                       Map<String, Map<String, String>> assignedEntityBuCaFuncMap,
                                                       Map<String, Set<String>> roleDimRelatDisableMap) {
        FormShowParameter parameter = (FormShowParameter) evt.getSource();
        Map<String, Map<String, Object>> controlMap = (Map<String, Map<String, Object>>) parameter.getCustomParam("controlMap");
        FlexPanelAp panel = new FlexPanelAp();
        panel.setKey("flexpanelap");
        // Without a controlMap, the panel is returned with its key set and no items.
        if (controlMap == null) {
            return panel;
        }
        for (Map.Entry<String, Map<String, Object>> entry : controlMap.entrySet()) {
            String dimId = String.valueOf(entry.getValue().get("dimId"));
            Map<String, Object> dimInfo = dimInfoMap.get(dimId);
            // A control is kept only if its dimension is known and its number is in
            // assignedDimList. A null list shows no controls.
            if (dimInfo == null || assignedDimList == null || !assignedDimList.contains(String.valueOf(dimInfo.get("dimensionNumber")))) {
                continue;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", entry.getKey());
            item.put("type", entry.getValue().get("type"));
            item.put("dimId", dimId);
            // The item is locked if any entity in entityList has a disabled set containing this
            // dimension number. Entities with no set are ignored.
            boolean lock = roleDimRelatDisableMap != null && entityList.stream().map(roleDimRelatDisableMap::get).filter(Objects::nonNull)
                    .anyMatch(dims -> dims.contains(String.valueOf(dimInfo.get("dimensionNumber"))));
            if (lock) {
                item.put("lock", Boolean.TRUE);
            }
            panel.getItems().add(item);
        }
        return panel;
    }

    /**
     * 关闭维度组容器时从主页面缓存删除其控件
     */
    public static void deleteControl(IFormView view) {
        PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(getMainView(view), false);
        Map<String, Map<String, Object>> allControlMap = pageCacheUtil.getControlMap();
        // Only the keys listed in this container's controlMap are removed, and keys of other
        // groups remain.
        allControlMap.keySet().removeAll(getControlMap(view).keySet());
        pageCacheUtil.setControlMap(allControlMap);
        Map<String, List<String>> grpControlMap = pageCacheUtil.getGrpControlMap();
        // The group's control list is removed by the dimensionGroup parameter, and both maps are
        // written back to the cache.
        grpControlMap.remove((String) view.getFormShowParameter().getCustomParam("dimensionGroup"));
        pageCacheUtil.setGrpControlMap(grpControlMap);
    }

    private static IFormView getMainView(IFormView view) {
        return view.getView((String) view.getFormShowParameter().getCustomParam("mainPageId"));
    }

    /**
     * A missing controlMap gives an empty map, so callers can iterate without a null check.
     */
    private static Map<String, Map<String, Object>> getControlMap(IFormView view) {
        Map<String, Map<String, Object>> controlMap = (Map<String, Map<String, Object>>) view.getFormShowParameter().getCustomParam("controlMap");
        return controlMap == null ? new HashMap<>() : controlMap;
    }

    /**
     * 主页面缓存中该维度的值；keySuffix 不为空时只取键以其结尾的值
     */
    private static List<Map<String, Object>> getDimValues(IFormView mainView, String hrbuFunc, String dimGroupId, String dimId, String keySuffix) {
        // A missing function or group gives an empty list.
        RoleDataPermModel permModel = new PermPageCacheUtil(mainView, false).getDataPermMap().get(hrbuFunc);
        DimGrpModel dimGrpModel = permModel == null ? null : permModel.getDimGroupMap().get(dimGroupId);
        if (dimGrpModel == null) {
            return new ArrayList<>();
        }
        // The values of every DimModel with this dimId are gathered. The suffix filter keeps keys
        // ending with it, such as "#789".
        return dimGrpModel.getDimMap().values().stream().filter(it -> dimId.equals(it.getDimId())).map(DimModel::getDimValues)
                .flatMap(values -> values.entrySet().stream())
                .filter(entry -> keySuffix == null || entry.getKey().endsWith(keySuffix))
                .map(Map.Entry::getValue).collect(Collectors.toList());
    }

    /**
     * This is the id and name pair used as each entry of a dimension's values.
     */
    private static Map<String, Object> valueOf(String id, String name) {
        Map<String, Object> value = new HashMap<>(2);
        value.put("id", id);
        value.put("name", name);
        return value;
    }
}
