/*
 * Shows an initialization record as a grid named rolefuncentrymodel: four fixed columns (cloud,
 * app, business object, permission item), then one text column per role, with a check mark where
 * that role holds the item. Every step needs the recordId custom parameter; without it the form
 * keeps its designed entity and grid. getEntityType registers a text property for each column on a
 * copy of the entity type. loadCustomControlMetas sends the column layout to the client.
 * beforeBindData adds matching runtime controls and fills the rows. The role columns come from
 * getRoleNameMap, which caches its result in the page cache, so every phase that reads the cache
 * sees the same roles in the same order.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.common.model.perminit.RoleInitFuncInfo;

import org.jetbrains.annotations.NotNull;

/**
 * 角色信息初始化-功能报表
 */
public class PermRoleInitFuncPlugin extends HRDynamicFormBasePlugin implements IListPlugin {

    private static final Log LOGGER = LogFactory.getLog(PermRoleInitFuncPlugin.class);


    /**
     * Sends the columns of the layout built by createEntryAp to the client under the grid id, so
     * the client grid has the dynamic role columns; with no recordId the grid keeps its designed
     * columns.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);

        Map<String, Object> customParams = ((FormShowParameter) args.getSource()).getCustomParams();
        final String recordId = (String) customParams.get("recordId");
        if (HRStringUtils.isEmpty(recordId)) {
            return;
        }
        EntryAp entryAp = createEntryAp(recordId);

        // Capacity 2 because the map holds only the two keys id and columns.
        Map<String, Object> mapEntry = new HashMap<>(2);
        mapEntry.put("id", "rolefuncentrymodel");
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        args.getItems().add(mapEntry);
    }

    /**
     * The data model needs a property for every dynamic column key; otherwise the
     * setValue(roleNumber, ...) calls in paintDimEntry would have no field to write to.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        String recordId = (String) getView().getFormShowParameter().getCustomParam("recordId");
        if (HRStringUtils.isEmpty(recordId)) {
            super.getEntityType(args);
        } else {
            // 原有实体
            MainEntityType oldMainType = args.getOriginalEntityType();
            // 新实体元数据
            MainEntityType newMainType = null;
            try {
                // The properties are registered on a clone, so the original entity type passed in
                // the event is left unchanged.
                newMainType = (MainEntityType) oldMainType.clone();
            } catch (CloneNotSupportedException cloneNotSupportedException) {
                LOGGER.error(cloneNotSupportedException.getMessage());
            }
            // 注册动态字段
            registerDynamicProps(newMainType, recordId);
            // 赋值新的实体元数据
            args.setNewEntityType(newMainType);
        }


    }

    /**
     * The frozen columns are set before any data is bound; the role columns and rows are added
     * only when a recordId is present.
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // 冻结列
        freezeColumn();
        final String recordId = (String) getView().getFormShowParameter().getCustomParam("recordId");
        if (HRStringUtils.isNotEmpty(recordId)) {
            // 构建动态列控件
            EntryAp entryAp = createEntryAp(recordId);
            IFormView formView = this.getView();
            EntryGrid entryGrid = (EntryGrid) formView.getControl("rolefuncentrymodel");
            // The runtime controls come from the same EntryAp layout that loadCustomControlMetas
            // sent, so each client column has a matching server control with the same key.
            List<Control> fieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();
            entryGrid.getItems().addAll(fieldEdits);
            // Rebuilds the view's control index over the enlarged item list, so the newly added
            // columns can be found by key.
            getView().createControlIndex(entryGrid.getItems());

            // 数据渲染
            paintInitData(recordId);
        }

    }

    /**
     * Pins the four fixed columns so they stay in view while the user scrolls across many role
     * columns; these keys must match buildRegularColInfo.
     */
    private void freezeColumn() {
        EntryGrid grid = (EntryGrid) this.getControl("rolefuncentrymodel");
        grid.setColumnProperty("rfunc_cloud", "isFixed", true);
        grid.setColumnProperty("rfunc_app", "isFixed", true);
        grid.setColumnProperty("rfunc_entitytype", "isFixed", true);
        grid.setColumnProperty("rfunc_permitem", "isFixed", true);

    }

    private void paintInitData(String recordId) {
        // 获取初始化记录单据数据
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_perminitrecord");
        DynamicObject initRecord = serviceHelper.queryOne(recordId);

        // 处理 N*N 矩阵行的数据
        paintDimEntry(initRecord, recordId);

    }

    /**
     * Groups the rolefuncentry rows by permission item, creates one grid row per distinct item in
     * first-seen order, then writes a check mark into each role column that holds the item.
     */
    private void paintDimEntry(DynamicObject initRecord, String recordId) {
        DynamicObjectCollection funcCol = initRecord.getDynamicObjectCollection("rolefuncentry");
        // 角色和选择角色功能维度的数据的对应关系
        TableValueSetter permValueSetter = new TableValueSetter("rfunc_cloud", "rfunc_app", "rfunc_entitytype", "rfunc_permitem");
        Map<String, Set<String>> permItemRoleMap = Maps.newLinkedHashMapWithExpectedSize(16);
        Map<String, RoleInitFuncInfo> permItemMap = Maps.newLinkedHashMapWithExpectedSize(16);
        for (DynamicObject dynamicObject : funcCol) {
            String permItemId = dynamicObject.getString("rfunc_permitem.id");
            String permItemName = dynamicObject.getString("rfunc_permitem.name");
            String roleNumber = dynamicObject.getString("rfunc_rolenumber");

            String entityName = dynamicObject.getString("rfunc_entitytype.name");
            String entityId = dynamicObject.getString("rfunc_entitytype.id");

            String appName = dynamicObject.getString("rfunc_app.name");
            String appId = dynamicObject.getString("rfunc_app.id");

            String bizCloudName = dynamicObject.getString("rfunc_app.bizcloud.name");
            String bizCloudId = dynamicObject.getString("rfunc_app.bizcloud.id");
            // 唯一标识
            permItemId = bizCloudId + "#" + appId + "#" + entityId + "#" + permItemId;
            // Accumulates role numbers for the key; because it is a Set, a role listed twice for
            // one item counts once.
            Set<String> roleSet = permItemRoleMap.getOrDefault(permItemId, new HashSet<>(16));
            roleSet.add(roleNumber);
            permItemRoleMap.put(permItemId, roleSet);
            // A repeated key overwrites its display names with those of the last row read, but it
            // keeps its original position in the LinkedHashMap.
            permItemMap.put(permItemId, new RoleInitFuncInfo(bizCloudName, appName, entityName, permItemName));

        }

        // key是权限项唯一标识，值是对应的云、应用、业务对象、权限项名称
        for (Map.Entry<String, RoleInitFuncInfo> entry : permItemMap.entrySet()) {
            RoleInitFuncInfo roleInitFuncInfo = entry.getValue();
            permValueSetter.addRow(roleInitFuncInfo.getBizCloudName(),
                    roleInitFuncInfo.getAppName(),
                    roleInitFuncInfo.getEntityType(),
                    roleInitFuncInfo.getPermItemName());
        }
        // 处理行的数据
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();

        // Rows are created in permItemMap order; permItemRoleMap received its keys in the same
        // order, so the running index below points at the matching row (keys A, B give rows 0, 1).
        model.batchCreateNewEntryRow("rolefuncentrymodel", permValueSetter);
        // 赋值动态列的数据
        Map<String, String> roleNameMap = getRoleNameMap(recordId);
        /**
         * 遍历行  权限项key #cloudId#appId#entityId#permItemId permItemRoleMap
         *
         */
        int index = 0;
        // 进入初始化状态
        getModel().beginInit();
        for (Map.Entry<String, Set<String>> itemEntry : permItemRoleMap.entrySet()) {
            Set<String> roleSet = itemEntry.getValue();
            for (Map.Entry<String, String> entry : roleNameMap.entrySet()) {
                String roleNumber = entry.getKey();
                // Only roles that have a column (see getRoleNameMap) can be marked; a role number
                // with no base entry is skipped, and cells of roles without the item stay empty.
                if (CollectionUtils.isNotEmpty(roleSet) && roleSet.contains(roleNumber)) {
                    getModel().setValue(roleNumber, "√", index);
                }
            }

            index++;
        }



        // 结束初始化状态
        getModel().endInit();
    }

    /**
     * Registers a text property for each fixed key and each role number; these keys must match the
     * column keys built in createEntryAp.
     */
    private void registerDynamicProps(MainEntityType newMainType, String recordId) {
        EntryType entryType = (EntryType)newMainType.getAllEntities().get("rolefuncentrymodel");
        Map<String, String> regularColInfo = buildRegularColInfo();
        regularColInfo.keySet().forEach((it) -> {
            entryType.registerProperty(it, TextProp.class, "", false);
        });
        // 动态获取角色列+ 原有属性
        Map<String, String> roleNameInfo = getRoleNameMap(recordId);
        roleNameInfo.keySet().forEach((it) -> {
            entryType.registerProperty(it, TextProp.class, "", false);
        });
    }

    /**
     * Builds the column layout with the fixed columns first, then the role columns in roleNameMap
     * order; both loadCustomControlMetas and beforeBindData rely on getting the same layout.
     */
    private EntryAp createEntryAp(String recordId) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryap");
        entryAp.setShowSeq(true);
        // 动态获取角色列+ 原有属性
        Map<String, String> roleNameMap = getRoleNameMap(recordId);
        Map<String, String> regularColInfo = buildRegularColInfo();

        // 先添加固定列
        dynaAddColumn(entryAp, regularColInfo);
        dynaAddColumn(entryAp, roleNameMap);
        return entryAp;
    }

    /**
     * Maps role number to role name for the roles in rolebaseentry that also appear in
     * rolefuncentry, in rolebaseentry order. For example, base roles R1, R2 and R3, with function
     * rows naming only R1 and R3, give {R1, R3}. The result is stored as JSON under
     * "recordId#roleNameInfo" and read back from there on later calls when the page cache is
     * available.
     */
    @NotNull
    private Map<String, String> getRoleNameMap(String recordId) {
        IPageCache pageCache = this.getPageCache();
        String roleNameKey = recordId + "#" + "roleNameInfo";
        // 从缓存获取数据
        if (Objects.nonNull(pageCache) && HRStringUtils.isNotEmpty(pageCache.get(roleNameKey))) {
            return SerializationUtils.fromJsonString(pageCache.get(roleNameKey), Map.class);
        }
        // 获取导入的角色列数据
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_perminitrecord");
        DynamicObject recordItem = serviceHelper.queryOne(recordId);
        DynamicObjectCollection roleBaseCol = recordItem.getDynamicObjectCollection("rolebaseentry");
        DynamicObjectCollection funcCol = recordItem.getDynamicObjectCollection("rolefuncentry");
        Map<String, String> roleNameMap = Maps.newLinkedHashMapWithExpectedSize(16);
        List<String> rfuncRolenumber = funcCol.stream().map((it) -> {
            return it.getString("rfunc_rolenumber");
        }).collect(Collectors.toList());

        for (DynamicObject dynamicObject : roleBaseCol) {
            String rbaseName = dynamicObject.getString("rbase_name");
            String rbaseNumber = dynamicObject.getString("rbase_number");
            // If a role number occurs twice in rolebaseentry, the later name replaces the earlier
            // one while the column keeps its first position.
            if (rfuncRolenumber.contains(rbaseNumber)) {
                roleNameMap.put(rbaseNumber, rbaseName);
            }
        }


        // 放入缓存
        if (Objects.nonNull(pageCache)) {
            pageCache.put(roleNameKey, SerializationUtils.toJsonString(roleNameMap));
        }

        return roleNameMap;
    }

    /**
     * 角色信息批量动态添加列
     * @param entryAp 分录控件
     * @param colInfo 列标识与列名称
     */
    private void dynaAddColumn(EntryAp entryAp, Map<String, String> colInfo) {
        for (Map.Entry<String, String> col : colInfo.entrySet()) {
            String key = col.getKey();
            String name = col.getValue();
            EntryFieldAp apMat = createTextFieldAp(key, name);
            entryAp.getItems().add(apMat);
        }
    }

    /**
     * The LinkedHashMap keeps the order cloud, app, business object, permission item; the keys
     * must match the TableValueSetter fields and freezeColumn.
     */
    private Map<String, String> buildRegularColInfo() {
        Map<String, String> regularColInfo = new LinkedHashMap<>(16);
        // 首先构建四个属性
        regularColInfo.put("rfunc_cloud", ResManager.loadKDString("云", "PermRoleInitFuncPlugin_0", "hrmp-hrcs-formplugin", new Object[0]));
        regularColInfo.put("rfunc_app", ResManager.loadKDString("应用", "PermRoleInitFuncPlugin_1", "hrmp-hrcs-formplugin", new Object[0]));
        regularColInfo.put("rfunc_entitytype", ResManager.loadKDString("业务对象", "PermRoleInitFuncPlugin_2", "hrmp-hrcs-formplugin", new Object[0]));
        regularColInfo.put("rfunc_permitem", ResManager.loadKDString("权限项", "PermRoleInitFuncPlugin_3", "hrmp-hrcs-formplugin", new Object[0]));
        return regularColInfo;
    }

    /**
     * The id and the key are both set to the column key so the view can find the control by key;
     * the same LocaleString serves as both the column header and the field name.
     */
    private EntryFieldAp createTextFieldAp(String key, String name) {
        EntryFieldAp apMat = new EntryFieldAp();
        apMat.setId(key);
        apMat.setKey(key);
        LocaleString localeName = new LocaleString(name);
        apMat.setName(localeName);
        TextField textField = new TextField();
        textField.setKey(key);
        textField.setId(key);
        textField.setName(localeName);
        apMat.setField(textField);
        return apMat;
    }

}
