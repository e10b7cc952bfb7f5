/*
 * Edits the per-entity field permissions of a user-role relation in a form that pairs a tree of
 * apps and business objects with a grid of fields, each carrying not-allow-query and
 * not-allow-edit flags. Clicking an entity node loads that entity's rows, first from a page-cache
 * map keyed "appId@entityNum" and otherwise from the hrcs_userfield record, then fills the grid
 * from that info. Each checkbox change, row deletion or field pick writes the grid back into that
 * map, so edits for several entities survive switching between tree nodes. The selectfields
 * operation is checked before it runs and opens a field list afterwards, and that list's closed
 * callback merges the chosen fields into the grid. getFocusEntityInfo, called on nearly every
 * path, also empties the grid whenever a non-entity node has focus.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.md.FieldPermModel;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.util.FieldPermInfoJsonUtil;
import kd.hr.hrcs.bussiness.util.PermRoleUtil;

/**
 * 分配功能树插件-树的点击事件，功能开关事件
 */

public class AssignedFunctionTreePlugin extends HRDynamicFormBasePlugin {

    private static final Log LOGGER = LogFactory.getLog(AssignedFunctionTreePlugin.class);

    /**
     * Regex for a literal "||", the separator inside the primary key of the field list's rows; the
     * pipes are escaped because String.split takes a regular expression.
     */
    private static final String FIELD_SEPERATOR = "\\|\\|";
    private static final String NEW_ENTRY_FIELD = "selectfields";
    private static final String DELETE_FIELD_PERM_ENTRY = "delfieldpermentry";
    private static final String CALLBACK_CHOOSE_FIELD = "perm_choosefieldpage";
    private static final String FIELD_ENTRY = "list_fieldperm";
    private static final String FIELD_ENTRY_ID = "fieldperm_entryid";
    private static final String FIELD_NUM = "fieldperm_fieldnum";
    private static final String FIELD_NAME = "fieldperm_fieldname";
    private static final String NOT_ALLOW_QUERY = "fieldperm_not_allow_query";
    private static final String NOT_ALLOW_EDIT = "fieldperm_not_allow_edit";
    /**
     * Page-cache key of a JSON map from "appId@entityNum" to the info as first read from the
     * database; only setFieldPermInfoToOriginCache writes it, so grid edits never reach it.
     */
    private static final String ORIGIN_FIELD_CACHE = "originFieldCache";
    protected static final String FIELDPERM_ENTITY = "fieldperm_entity";
    private TreeView fieldPermTree = null;
    /**
     * Page-cache key of the working JSON map, keyed like the origin cache, which tracks the grid
     * edits for each entity visited.
     */
    public static final String FIELD_PERM_CACHE = "fieldPermCache";
    protected final static String ENTITY_INFO_SPLIT = "@";
    protected final static String TREE_FIELDPERM = "tree_fieldperm";
    /**
     * Page-cache key holding "appId@entityNum" of the entity last loaded by refreshFieldList;
     * updateFieldCache falls back to it when no entity node has focus.
     */
    private String KEY_FIELD_TREE_FOCUSED = "KEY_FIELD_TREE_FOCUSED";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        IPageCache pageCache = this.getView().getPageCache();
        fieldPermTree = this.getControl(TREE_FIELDPERM);
        // The handler reloads the grid first, then stores the clicked node under
        // fieldperm_selectedNode only when its id ends with "entity", so clicks on other nodes
        // leave the earlier entry in place.
        fieldPermTree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
                refreshFieldList();
                String nodeId = (String) treeNodeEvent.getNodeId();
                String parentId = (String) treeNodeEvent.getParentNodeId();
                if (nodeId.endsWith("entity")) {
                    pageCache.put("fieldperm_selectedNode",
                            SerializationUtils.toJsonString(new TreeNode(parentId, nodeId, "")));
                }
            }
        });

    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        String fieldKey = event.getProperty().getName();
        // Only the first change in the set supplies the row index, which setEditBtn uses to lock
        // or unlock that row's edit checkbox.
        int rowIndex = event.getChangeSet()[0].getRowIndex();
        switch (fieldKey) {
            case NOT_ALLOW_QUERY:
                // Order matters here: setEditBtn may force not-allow-edit to true before the grid
                // is copied into the cache, so the cached row carries the forced value.
                setEditBtn(rowIndex);
                updateFieldCache();
                break;
            case NOT_ALLOW_EDIT:
                // A change to the edit flag has no dependent checkbox, so only the cache needs
                // rewriting.
                updateFieldCache();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        // Only selectfields is guarded; the field list itself opens in afterDoOperation, so
        // cancelling here keeps it from appearing.
        String opKey = ((FormOperate) evt.getSource()).getOperateKey();
        if (NEW_ENTRY_FIELD.equals(opKey)) {
            String[] entityInfo = getFocusEntityInfo(TREE_FIELDPERM);
            checkBeforeShowF7(evt, entityInfo);
        }
    }

    /**
     * Cancels the operation with an error notice when no entity node has focus; getFocusEntityInfo
     * returns null in that case, which the first test catches.
     */
    private void checkBeforeShowF7(BeforeDoOperationEventArgs evt, String[] entityInfo) {
        // 判断是否选中业务对象，如果没有选中则提示
        if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请在左侧选择具体的业务对象", "AssignedFunctionTreePlugin_6", "hrmp-hrcs-formplugin", new Object[0]));
            evt.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        switch (opKey) {
            case NEW_ENTRY_FIELD:
                showFieldF7();
                break;
            case DELETE_FIELD_PERM_ENTRY:
                // After rows are deleted, the cache is rebuilt from the remaining grid rows so the
                // removed fields drop out of this entity's entry.
                updateFieldCache();
                break;
            default:
                break;
        }
    }

    /**
     * 获取选中树的业务对象
     *
     * @param treeNum 树控件标识
     * @return 应用ID、业务对象编码、业务对象ID；未选中业务对象时返回null
     */
    protected String[] getFocusEntityInfo(String treeNum) {
        // Works from the tree's focused node rather than a click event, so any caller can ask at
        // any time. An empty focus returns null and leaves the grid alone, and an entity node
        // whose app or entity number cannot be parsed also returns null.
        TreeView tv = this.getControl(treeNum);
        String nodeId = tv.getTreeState().getFocusNodeId();
        if (HRStringUtils.isEmpty(nodeId)) {
            return null;
        }
        // 是否业务对象结点
        if (nodeId.contains("#entity")) {
            // Entity nodes are recognised by "#entity" in their id; the app id, entity number and
            // entity id are all parsed out of that same id.
            String entityId = AllFuncPermTreeUtil.getEntityIdFromNodeId(nodeId);
            String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(nodeId);
            String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(nodeId);
            if (Objects.isNull(entityNum) || Objects.isNull(appId)) {
                return null;
            }
            return new String[]{appId, entityNum, entityId};
        } else {
            // 如果不是业务对象，清空之前的暂存记录
            clearAllEntryRow();
        }
        // A non-empty, non-entity focus reaches here after the grid has been emptied, so calling
        // this getter also resets the grid in that case.
        return null;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Only the field picker is handled; its action id matches the CloseCallBack set in
        // showFieldF7.
        if (CALLBACK_CHOOSE_FIELD.equals(actionId)) {
            refreshFieldListByF7(evt);
        }
    }

    /**
     * 清除实体所有行数据
     */
    protected void clearAllEntryRow() {
        // 清空单据体数据
        this.getModel().deleteEntryData(FIELD_ENTRY);
        this.getModel().updateCache();
    }

    /**
     * 显示可赋权字段列表
     */
    private void showFieldF7() {
        // Re-reads the focus instead of relying on the check in beforeDoOperation; with no entity
        // focused, nothing opens.
        String[] entityInfo = getFocusEntityInfo(TREE_FIELDPERM);
        if (entityInfo == null) {
            return;
        }

        ListShowParameter fsp = ShowFormHelper.createShowListForm(CALLBACK_CHOOSE_FIELD, true, 0, true);
        fsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_CHOOSE_FIELD));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The focused entity's number tells the list which entity's fields to offer.
        fsp.setCustomParam("paramEntityName", entityInfo[1]);
        fsp.setCustomParam("ServiceAppId", "hrcs");
        fsp.setShowTitle(true);
        fsp.setHasRight(true);// 设置赋权时可以赋权
        // 过滤掉已添加的字段
        DynamicObjectCollection fieldPermColl = this.getModel().getEntryEntity(FIELD_ENTRY);
        if (!CollectionUtils.isEmpty(fieldPermColl)) {

            // Field numbers already in the grid are excluded through the fieldid filter; with an
            // empty grid no filter is set and every field is offered.
            List<String> usedFields = fieldPermColl.stream()
                    .map(it -> it.getString(FIELD_NUM))
                    .collect(Collectors.toList());
            fsp.getListFilterParameter().setFilter(new QFilter("fieldid", "not in", usedFields));
        }

        this.getView().showForm(fsp);
    }

    /**
     * F7回调，刷新功能权限字段列表
     *
     * @param evt 滑框回调事件
     */
    private void refreshFieldListByF7(ClosedCallBackEvent evt) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
        IDataModel model = this.getModel();

        // A null return leaves both the grid and the cache unchanged.
        if (returnData == null) {
            return;
        }
        // The merged list starts with every current grid row and keeps its flags, so fields added
        // earlier but not yet saved are not lost when the grid is redrawn.
        List<FieldPermModel> fieldPermModelList = Lists.newArrayListWithCapacity(16);
        DynamicObjectCollection selectedCol = model.getEntryEntity(FIELD_ENTRY);
        for (DynamicObject selectDy : selectedCol) {
            FieldPermModel fieldPermModel = new FieldPermModel();
            fieldPermModel.setFiledName(selectDy.getString(FIELD_NAME));
            fieldPermModel.setEntityNum(selectDy.getString(FIELDPERM_ENTITY + ".number"));
            fieldPermModel.setFiledNum(selectDy.getString(FIELD_NUM));
            fieldPermModel.setIsBanRead(selectDy.getString(NOT_ALLOW_QUERY));
            fieldPermModel.setIsBanWrite(selectDy.getString(NOT_ALLOW_EDIT));
            fieldPermModelList.add(fieldPermModel);
        }

        // Picks whose field number is already in the grid are skipped below, so a field never gets
        // a second row.
        Set<String> selectedNumSet = selectedCol.stream()
                .map(it -> it.getString(FIELD_NUM))
                .collect(Collectors.toSet());

        String[] entityInfo = getFocusEntityInfo(TREE_FIELDPERM);
        for (ListSelectedRow row : returnData) {
            String longStrId = row.getPrimaryKeyValue().toString();
            // The key has the form "number||name": for example "age||Age" splits into fieldNum
            // "age" and fieldName "Age".
            String[] longStrSplit = longStrId.split(FIELD_SEPERATOR);
            String fieldNum = longStrSplit[0];
            String fieldName = longStrSplit[1];
            FieldPermModel fieldPermModel = new FieldPermModel();

            if (selectedNumSet.contains(fieldNum)) {
                continue;
            }

            fieldPermModel.setEntityNum(entityInfo[1]);
            fieldPermModel.setFiledName(fieldName);
            fieldPermModel.setFiledNum(fieldNum);
            // 新增字段默认禁止查询和禁止编辑
            fieldPermModel.setIsBanRead("true");
            fieldPermModel.setIsBanWrite("true");
            fieldPermModelList.add(fieldPermModel);
        }


        UserRoleFieldPermInfo userRoleFieldPermInfo = new UserRoleFieldPermInfo();
        // Set to false so fillFieldPermListByInfo draws the rows; an empty flag would leave the
        // grid blank.
        userRoleFieldPermInfo.setEmptyFlag(false);
        userRoleFieldPermInfo.setFieldPermModelList(fieldPermModelList);


        fillFieldPermListByInfo(userRoleFieldPermInfo);

        // The merged list is cached under the focused entity, so later grid edits and tree
        // switches start from it.
        if (entityInfo != null) {
            setFieldPermInfoToCache(entityInfo[0], entityInfo[1], userRoleFieldPermInfo);
        }
    }

    private void cacheFieldTreeFocusNode(String[] focusEntityInfo) {
        // Stores "appId@entityNum"; for example app "a1" and entity "e1" give "a1@e1".
        String cacheValue = focusEntityInfo[0] + ENTITY_INFO_SPLIT + focusEntityInfo[1];
        this.getView().getPageCache().put(KEY_FIELD_TREE_FOCUSED, cacheValue);
    }

    private String[] getCacheFieldTreeFocusNode() {
        String cacheValue = this.getView().getPageCache().get(KEY_FIELD_TREE_FOCUSED);
        if (cacheValue == null) {
            return null;
        }
        // Splitting on "@" returns {appId, entityNum} as long as neither part contains "@"; no
        // entity id is kept, so the array has two elements rather than the three from
        // getFocusEntityInfo.
        return cacheValue.split(ENTITY_INFO_SPLIT);
    }

    /**
     * 刷新功能权限字段列表
     */
    private void refreshFieldList() {

        // 获取焦点树结点关联的实体对象
        String[] entityInfo = getFocusEntityInfo(TREE_FIELDPERM);
        // Clicks on non-entity nodes end here, after getFocusEntityInfo has already emptied the
        // grid.
        if (entityInfo == null) {
            return;
        }
        // Recorded before loading so that updateFieldCache can still find this entity after focus
        // leaves it.
        cacheFieldTreeFocusNode(entityInfo);
        String appId = entityInfo[0];
        String entityNum = entityInfo[1];
        // 从页面缓存中获取字段入口信息,如果没有则从数据中读取
        UserRoleFieldPermInfo userRoleFieldPermInfo = getFieldPermInfoFromCache(appId, entityNum);
        // The database is read only on the first visit to an entity; the loaded info, even with no
        // rows, is cached as non-empty, so later visits show the edited state instead of reading
        // again.
        if (userRoleFieldPermInfo.isEmptyFlag()) {
            userRoleFieldPermInfo = getFieldPermInfoFromData(appId, entityNum);
            // Both caches receive the same loaded info, and only the working copy changes
            // afterwards.
            setFieldPermInfoToOriginCache(appId, entityNum, userRoleFieldPermInfo);
            setFieldPermInfoToCache(appId, entityNum, userRoleFieldPermInfo);
        }
        // 根据字段权限模型，填充字段权限
        fillFieldPermListByInfo(userRoleFieldPermInfo);

    }

    /**
     * 将业务对象的权限信息写入原始缓存
     *
     * @param appId     应用ID
     * @param entityNum 业务对象
     */
    private void setFieldPermInfoToOriginCache(String appId, String entityNum, UserRoleFieldPermInfo userRoleFieldPermInfo) {
        // Read-modify-write of the whole JSON map: other entities' entries are kept and only this
        // key is replaced.
        String fieldPermInfoMapKey = appId + ENTITY_INFO_SPLIT + entityNum;
        String currentCacheJson = this.getPageCache().get(ORIGIN_FIELD_CACHE);
        Map<String, UserRoleFieldPermInfo> userRoleFieldPermInfoMap = FieldPermInfoJsonUtil.fromJsonStr(currentCacheJson);
        userRoleFieldPermInfoMap.put(fieldPermInfoMapKey, userRoleFieldPermInfo);
        this.getPageCache().put(ORIGIN_FIELD_CACHE, SerializationUtils.toJsonString(userRoleFieldPermInfoMap));
    }

    /**
     * <p>从缓存中通过业务对象，如果对应的权限对象不存在则返回空标志</p>
     *
     * @param appId     待获取的前台树中选择的应用ID
     * @param entityNum 待获取的前台树中选择的实体编码
     */
    protected UserRoleFieldPermInfo getFieldPermInfoFromCache(String appId, String entityNum) {
        // 从缓存中获取信息，如果没有则返回空的列表实体
        UserRoleFieldPermInfo fieldPermInfo;
        String jsonStr = this.getPageCache().get(FIELD_PERM_CACHE);
        // With no working cache yet, an empty-flagged info tells the caller to load from the
        // database.
        if (StringUtils.isEmpty(jsonStr)) {
            fieldPermInfo = new UserRoleFieldPermInfo();
            fieldPermInfo.setEmptyFlag(true);
        } else {
            Map<String, UserRoleFieldPermInfo> fieldPermInfoMap = FieldPermInfoJsonUtil.fromJsonStr(jsonStr);
            String fieldPermInfoMapKey = appId + ENTITY_INFO_SPLIT + entityNum;
            // A missing key yields a new info flagged empty, which makes refreshFieldList load
            // from the database. The same happens when no cache exists at all.
            fieldPermInfo = fieldPermInfoMap.getOrDefault(fieldPermInfoMapKey, new UserRoleFieldPermInfo(true));
        }
        return fieldPermInfo;
    }

    /**
     * <p>从数据库中获取对应的权限信息</p>
     *
     * @param appId     应用ID
     * @param entityNum 业务对象
     */
    protected UserRoleFieldPermInfo getFieldPermInfoFromData(String appId, String entityNum) {
        // 从数据库中读取
        UserRoleFieldPermInfo userRoleFieldPermInfo = new UserRoleFieldPermInfo();
        // Marked non-empty from the start, so every early return, whether no entity has focus or
        // no record is stored, yields an info with an empty list that draws as an empty grid.
        userRoleFieldPermInfo.setEmptyFlag(false);
        List<FieldPermModel> fieldPermModelList = userRoleFieldPermInfo.getFieldPermModelList();

        Object userRoleRelateId = getUserRoleRelateId();
        String[] entityInfo = getFocusEntityInfo(TREE_FIELDPERM);

        if (entityInfo == null) {
            return userRoleFieldPermInfo;
        }
        HRBaseServiceHelper userFieldHelper = new HRBaseServiceHelper("hrcs_userfield");
        // The relation id comes from the form's custom params as a string and is converted to a
        // long with 0L as the default; entity and app narrow the record to the focused business
        // object.
        QFilter qFilter = new QFilter("userrolerealt", "=", PermRoleUtil.str2LongWithDefValue((String) userRoleRelateId, 0L))
                .and(new QFilter("entitytype", "=", entityNum))
                .and(new QFilter("app", "=", appId));
        String queryFields = "id, entryentity, entryentity.id, entryentity.fieldname, entryentity.isbanread, entryentity.isbanwrite";
        // queryOne yields a single record for this relation, entity and app; each of its entry
        // rows holds one field's flags.
        DynamicObject userFieldDy = userFieldHelper.queryOne(queryFields, new QFilter[]{qFilter});

        if (userFieldDy == null) {
            return userRoleFieldPermInfo;
        }

        // 封装键值对
        Map<String, String> fieldMap = RoleServiceHelper.getEntityFieldMap(entityNum);

        // 获取对应的字段权限分录
        userRoleFieldPermInfo.setId(userFieldDy.getLong("id"));
        DynamicObjectCollection userFieldEntry = userFieldDy.getDynamicObjectCollection("entryentity");
        for (DynamicObject userFieldRow : userFieldEntry) {
            FieldPermModel fieldPermModel = new FieldPermModel();
            fieldPermModel.setRoleFieldId(userRoleRelateId);
            fieldPermModel.setEntryId(userFieldRow.get("id"));
            String fieldName = userFieldRow.getString("fieldname");
            // The fieldname column holds the field number, which is why it serves as both the
            // number and the lookup key.
            fieldPermModel.setFiledNum(fieldName);
            fieldPermModel.setFiledName(fieldMap.get(fieldName));
            fieldPermModel.setIsBanRead(userFieldRow.getString("isbanread"));
            fieldPermModel.setIsBanWrite(userFieldRow.getString("isbanwrite"));
            fieldPermModelList.add(fieldPermModel);
        }
        return userRoleFieldPermInfo;
    }

    /**
     * 获取自定义参数
     */
    protected Object getUserRoleRelateId() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // Null when the form was opened without this param.
        return params.get("userRoleRelateId");
    }

    /**
     * 设置对应的权限信息
     *
     * @param appId                   待获取的前台树中选择的应用ID
     * @param entityNum               待获取的前台树中选择的实体编码
     * @param userRoleFieldPermInfo 待设置的权限
     */
    private void setFieldPermInfoToCache(String appId, String entityNum, UserRoleFieldPermInfo userRoleFieldPermInfo) {

        // Same read-modify-write as the origin cache, but on the working map, so each call
        // rewrites the whole JSON with this entity's info replaced.
        String fieldPermInfoMapKey = appId + ENTITY_INFO_SPLIT + entityNum;
        String jsonStr = this.getPageCache().get(FIELD_PERM_CACHE);
        Map<String, UserRoleFieldPermInfo> userRoleFieldPermInfoMap = FieldPermInfoJsonUtil.fromJsonStr(jsonStr);
        userRoleFieldPermInfoMap.put(fieldPermInfoMapKey, userRoleFieldPermInfo);
        this.getPageCache().put(FIELD_PERM_CACHE, SerializationUtils.toJsonString(userRoleFieldPermInfoMap));
    }

    /**
     * 根据模型填充字段的界面
     *
     * @param userRoleFieldPermInfo 字段权限信息
     */
    protected void fillFieldPermListByInfo(UserRoleFieldPermInfo userRoleFieldPermInfo) {
        // The grid is always emptied first, so an empty-flagged info leaves a blank grid and
        // filled rows never stack on old ones.
        clearAllEntryRow();
        if (userRoleFieldPermInfo.isEmptyFlag()) {
            return;
        }
        List<FieldPermModel> fieldPermModelList = userRoleFieldPermInfo.getFieldPermModelList();

        IDataModel model = this.getModel();
        model.getEntryEntity(FIELD_ENTRY);


        if (fieldPermModelList.size() > 0) {
            // Rows are created in one batch inside beginInit and endInit, so each model row index
            // matches its list index while the values are set.
            model.beginInit();
            model.batchCreateNewEntryRow(FIELD_ENTRY, fieldPermModelList.size());

            for (int index = 0; index < fieldPermModelList.size(); index++) {
                FieldPermModel fieldPermModel = fieldPermModelList.get(index);
                model.setValue(FIELDPERM_ENTITY, fieldPermModel.getEntityNum(), index);
                model.setValue(FIELD_ENTRY_ID, fieldPermModel.getEntryId(), index);
                model.setValue(FIELD_NAME, fieldPermModel.getFiledName(), index);
                model.setValue(FIELD_NUM, fieldPermModel.getFiledNum(), index);
                String isBanRead = fieldPermModel.getIsBanRead();
                String isBanWrite = fieldPermModel.getIsBanWrite();
                model.setValue(NOT_ALLOW_QUERY, isBanRead, index);
                model.setValue(NOT_ALLOW_EDIT, isBanWrite, index);

                // Mirrors setEditBtn for loaded rows: a field banned from both query and edit gets
                // its edit checkbox locked, while a row with only the edit ban stays editable.
                if (Objects.equals(isBanRead, "true") && Objects.equals(isBanWrite, "true")) {
                    getView().setEnable(Boolean.FALSE, index, NOT_ALLOW_EDIT);
                }
            }
            model.endInit();
        }
        // Refreshes the grid on the client once all rows are set.
        this.getView().updateView(FIELD_ENTRY);

    }

    /**
     * <P>更新字段的缓存信息</P>
     */
    private void updateFieldCache() {

        // 获取点击的业务对象
        String[] entityInfo = this.getFocusEntityInfo(TREE_FIELDPERM);
        if (Objects.isNull(entityInfo)) {
            // When the tree has no focused entity node (for example focus moved to a non-entity
            // node), fall back to the last entity recorded by refreshFieldList so edits in the
            // grid are still saved under that entity. If neither exists, nothing is cached.
            entityInfo = this.getCacheFieldTreeFocusNode();
            if (Objects.isNull(entityInfo)) {
                return;
            }
        }
        String appId = entityInfo[0];
        String entityNum = entityInfo[1];
        UserRoleFieldPermInfo userRoleFieldPermInfo = this.getFieldPermInfoFromCache(appId, entityNum);
        // The info object, with its id and flag, comes from the cache; only its list is replaced
        // by the grid's rows, each tagged with the entity number in use here.
        List<FieldPermModel> fieldPermModelList = userRoleFieldPermInfo.getFieldPermModelList();
        // 获取字段权限的值
        fieldPermModelList.clear();
        DynamicObjectCollection fieldEntry = getModel().getEntryEntity(FIELD_ENTRY);
        for (DynamicObject row : fieldEntry) {
            FieldPermModel fieldPermModel = new FieldPermModel();
            fieldPermModel.setEntityNum(entityNum);
            fieldPermModel.setFiledNum(row.getString(FIELD_NUM));
            fieldPermModel.setFiledName(row.getString(FIELD_NAME));
            fieldPermModel.setIsBanRead(row.getString(NOT_ALLOW_QUERY));
            fieldPermModel.setIsBanWrite(row.getString(NOT_ALLOW_EDIT));
            fieldPermModelList.add(fieldPermModel);
        }
        this.setFieldPermInfoToCache(appId, entityNum, userRoleFieldPermInfo);
    }

    /**
     * Called with the changed row's index. Turning not-allow-query on forces not-allow-edit on and
     * locks that checkbox, while turning it off only unlocks the checkbox and keeps its current
     * value.
     */
    private void setEditBtn(int rowIndex) {
        // 选中不允许查询时，不允许编辑按钮勾选
        Boolean value = (Boolean) this.getModel().getValue(NOT_ALLOW_QUERY);
        if (value) {
            getModel().setValue(NOT_ALLOW_EDIT, Boolean.TRUE);
            getView().setEnable(Boolean.FALSE, rowIndex, NOT_ALLOW_EDIT);
        } else {
            getView().setEnable(Boolean.TRUE, rowIndex, NOT_ALLOW_EDIT);
        }
    }
}
