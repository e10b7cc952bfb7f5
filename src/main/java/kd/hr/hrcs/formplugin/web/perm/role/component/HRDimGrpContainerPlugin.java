/*
 * Builds and fills one dimension-group panel of a role's data-permission page, working from data
 * cached by the main page whose id arrives as the "mainPageId" custom parameter.
 * loadCustomControlMetas reads the assigned dimensions, entities and the data-permission model
 * from the main page cache, has DynamicControlHelper build the control layout and records the
 * controls to sync. beforeBindData then merges this group's control keys into the main page cache
 * and, for every assigned dimension the group's model holds, writes its values into tree,
 * team-block, list or checkbox controls, or shows the not-limited state. Both steps take the same
 * distributed lock keyed by the main page id, so they run one at a time per main page, and
 * beforeClosed removes the generated controls when the page cache flag "clearData" is "1".
 */
package kd.hr.hrcs.formplugin.web.perm.role.component;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.ControlHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.DimensionHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.DynamicControlHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * @description: 控制面板维度组容器
 **/
@SuppressWarnings({"unchecked", "rawtypes"})
public class HRDimGrpContainerPlugin extends CustomCtrlPlugin {

    /**
     * 日志记录
     */
    private static final Log LOGGER = LogFactory.getLog(HRDimGrpContainerPlugin.class);

    // Produces the layout of the group's dynamic controls before the form renders; failing to get
    // the lock throws, so the form does not open with controls built from cache data that another
    // holder of the lock may still be writing.
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs evt) {
        super.loadCustomControlMetas(evt);
        //当前角色已有数据分配的维度
        FormShowParameter formShowParameter = (FormShowParameter) evt.getSource();
        // Numbers of the dimensions the role already has data assigned for; the same custom
        // parameter is read again in showDynamicCtrl to choose which dimensions get values.
        List<String> assignedDimList = (List<String>) formShowParameter.getCustomParam("dimension");
        LOGGER.info("Got assignedDimList: {}.", assignedDimList);
        String mainPageId = (String) formShowParameter.getCustomParam("mainPageId");
        String currentHRbuCaFunc = (String) formShowParameter.getCustomParams().get("currentHRbuCaFunc");
        LOGGER.info("LoadCustomControlMetas start. Thread id:[{}], currentHrBuFunc:[{}].", Thread.currentThread().getId(), currentHRbuCaFunc);
        // The key is the fixed prefix plus the main page id, and beforeBindData uses the same key;
        // try-with-resources releases the lock on every exit, including the exception thrown when
        // it is not acquired.
        try (DLock lock = DLock.createReentrant("loadRoleDataLockKey" + mainPageId)) {
            LOGGER.info("LoadCustomControlMetas try get lock. Thread id:[{}], currentHrBuFunc:[{}].", Thread.currentThread().getId(), currentHRbuCaFunc);
            // 尝试加锁
            boolean locked = lock.tryLock(100000);
            // tryLock returns false once its wait runs out, and then the load stops with a
            // business exception whose message asks the user to close the page and retry.
            if (!locked) {
                LOGGER.info("LoadCustomControlMetas can not got lock. Thread id:[{}], currentHrBuFunc:[{}].", Thread.currentThread().getId(), currentHRbuCaFunc);
                throw new KDBizException(ResManager.loadKDString("初始化角色失败,请关闭页面重试", "DimensionHelper_1", "hrmp-hrcs-business"));
            }
            LOGGER.info("LoadCustomControlMetas got lock. Thread id:[{}], currentHrBuFunc:[{}].", Thread.currentThread().getId(), currentHRbuCaFunc);
            //基础数据
            PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(new PageCache(mainPageId, false));
            // Keyed by dimension id; each value holds fields such as "showType", "dataSource",
            // "dimensionNumber" and "dimId" that the display methods below read.
            Map<String, Map<String, Object>> dimInfoMap = pageCacheUtil.getAssignedDimInfo();
            List<Map<String, String>> funcPermDataList = pageCacheUtil.getFuncPermDataList();
            // Collecting into a set drops duplicate entity numbers when several
            // function-permission rows name the same entity.
            Set<String> entityList = funcPermDataList.stream().map(item -> item.get("entityNumber")).collect(Collectors.toSet());
            Map<String, Map<String, String>> assignedEntityBuCaFuncMap = pageCacheUtil.getAssignedEntityBuCaFuncMap();
            //当前HRBu+Ca+功能下数据范围模型数据
            Map<String, RoleDataPermModel> dataPermMap = pageCacheUtil.getDataPermMap();
            // The main page cache may have no data-permission model for currentHRbuCaFunc yet, as
            // beforeBindData allows. Then no dimension is locked by a relation.
            RoleDataPermModel roleDataPermModel = dataPermMap.get(currentHRbuCaFunc);
            // With no model for this HRBu+Ca+function an empty map is passed, so the panel builder
            // sees no dimension locked by a relation.
            Map<String, Set<String>> roleDimRelateDisableMap = Objects.nonNull(roleDataPermModel) ? roleDataPermModel.getRoleDimRelatDisableMap() : new HashMap<>();
            LOGGER.info("Got create custom control panel params dimInfoMap: {}.", dimInfoMap);
            LOGGER.info("Got create custom control panel params assignedDimList: {}.", assignedDimList);
            LOGGER.info("Got create custom control panel params entityList: {}.", entityList);
            LOGGER.info("Got create custom control panel params assignedEntityBuCaFuncMap: {}.", assignedEntityBuCaFuncMap);
            LOGGER.info("Got create custom control panel params roleDimRelateDisableMap: {}.", roleDimRelateDisableMap);
            //创建自定义控件面板
            FlexPanelAp mainFlexAp = DynamicControlHelper.createCustomControlPanel(dimInfoMap, assignedDimList, evt, entityList,
                    assignedEntityBuCaFuncMap, roleDimRelateDisableMap);
            //创建控制面板
            Map<String, Object> mapHeadMap = new HashMap<>();
            // Only the "items" of the generated panel are passed on, wrapped under the fixed id
            // "flexpanelap", so the generated controls are handed to the event as the item list of
            // the container with that key.
            mapHeadMap.put("id", "flexpanelap");
            mapHeadMap.put("items", mainFlexAp.createControl().get("items"));
            evt.getItems().add(mapHeadMap);
            //待同步页面控件信息
            Map<String, Map<String, Object>> controlMap = (Map<String, Map<String, Object>>) formShowParameter.getCustomParams().get("controlMap");
            ControlHelper.setSyncControlMap(pageCacheUtil, controlMap);
        }
        // Logged after the try block, so the lock is already released here; this line is not
        // reached when the lock could not be acquired.
        LOGGER.info("LoadCustomControlMetas release lock. Thread id:[{}], currentHrBuFunc:[{}].", Thread.currentThread().getId(), currentHRbuCaFunc);

    }

    // Fills values and enabled states into the controls that loadCustomControlMetas laid out,
    // under the same main-page lock.
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String currentHRbuCaFunc = (String) customParams.get("currentHRbuCaFunc");
        String viewStatus = (String) customParams.get("viewStatus");
        // A missing "viewStatus" means editable; the value "1" means read-only, giving false; any
        // other value, for example "0", gives true.
        Boolean isEnable = null == viewStatus ? Boolean.TRUE : !HRStringUtils.equals("1", viewStatus);
        String groupId = (String) customParams.get("dimensionGroup");
        String mainPageId = (String) customParams.get("mainPageId");
        LOGGER.info("HRDimGrpContainerPlugin.BeforeBindData start. Thread id:[{}], currentHrBuFunc:[{}].", Thread.currentThread().getId(), currentHRbuCaFunc);
        try (DLock lock = DLock.createReentrant("loadRoleDataLockKey" + mainPageId)) {
            LOGGER.info("HRDimGrpContainerPlugin.BeforeBindData try get lock. Thread id:[{}], currentHrBuFunc:[{}].", Thread.currentThread().getId(), currentHRbuCaFunc);
            // 尝试加锁
            boolean locked = lock.tryLock(100000);
            // Unlike the metadata step, a failed lock only shows an error notification and leaves
            // the controls unfilled, without throwing.
            if (locked) {
                LOGGER.info("HRDimGrpContainerPlugin.BeforeBindData got lock. Thread id:[{}], currentHrBuFunc:[{}].", Thread.currentThread().getId(), currentHRbuCaFunc);
                showDimGrpDataFromBD(customParams, currentHRbuCaFunc, isEnable, groupId, mainPageId);
            } else {
                LOGGER.info("HRDimGrpContainerPlugin.BeforeBindData can not got lock. Thread id:[{}], currentHrBuFunc:[{}].", Thread.currentThread().getId(), currentHRbuCaFunc);
                this.getView().showErrorNotification(ResManager.loadKDString("初始化角色失败,请关闭页面重试", "DimensionHelper_1", "hrmp-hrcs-business"));
            }
        }
        LOGGER.info("HRDimGrpContainerPlugin.BeforeBindData release lock. Thread id:[{}], currentHrBuFunc:[{}].", Thread.currentThread().getId(), currentHRbuCaFunc);

    }

    /**
     * 显示维度组数据
     *
     * @param customParams      自定义参数
     * @param currentHRbuCaFunc HRBu+Ca+功能
     * @param isEnable          是否有效
     * @param groupId           组id
     * @param mainPageId        主页面id
     */
    private void showDimGrpDataFromBD(Map<String, Object> customParams, String currentHRbuCaFunc, Boolean isEnable, String groupId,
                                      String mainPageId) {
        //主页面
        IFormView formView = getView().getView(mainPageId);
        // Here the cache helper is built from the main view object itself, found through this view
        // by the main page id.
        PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(formView, false);
        Map<String, Map<String, Object>> controlMap = (Map<String, Map<String, Object>>) customParams.get("controlMap");
        Map<String, List<String>> grpControlMap = pageCacheUtil.getGrpControlMap();
        List<String> controlList = grpControlMap.get(groupId);
        // A group with no registered controls stops here: nothing is synced to the main page and
        // no values are shown.
        if (CollectionUtils.isEmpty(controlList)) {
            return;
        }
        // The union of the group's known control keys and the newly created ones; the set drops
        // duplicates and loses order, so ["a","b"] plus {"b","c"} stores three keys.
        Set<String> controlSet = new HashSet<>(controlList);
        controlSet.addAll(controlMap.keySet());
        //分组最新的控件信息
        grpControlMap.put(groupId, new ArrayList<>(controlSet));
        // 待同步页面控件信息
        Map<String, Map<String, Object>> parentControlMap = ControlHelper.setSyncControlMap(pageCacheUtil, controlMap);
        // 待同步页面维度组控件信息
        ControlHelper.setSyncGrpControlMap(pageCacheUtil, grpControlMap);
        // Read after the two sync calls, from the same cache helper.
        Map<String, Map<String, Object>> dimInfoMap = pageCacheUtil.getAssignedDimInfo();
        Map<String, RoleDataPermModel> roleDataPermModelMap = pageCacheUtil.getDataPermMap();
        RoleDataPermModel roleDataPermModel = roleDataPermModelMap.get(currentHRbuCaFunc);
        // Values are written only when a data-permission model exists for this HRBu+Ca+function;
        // otherwise the controls keep the state they were built with.
        if (Objects.nonNull(roleDataPermModel)) {
            showDynamicCtrl(formView.getModel(), currentHRbuCaFunc, isEnable, groupId, dimInfoMap, roleDataPermModel, parentControlMap);
        }
    }

    /**
     * 显示动态控件
     *
     * @param model             单据模型
     * @param currentHRbuCaFunc HRBu+Ca+功能
     * @param isEnable          是否有效
     * @param groupId           组Id
     * @param dimInfoMap        已分配的维度信息
     * @param roleDataPermModel 数据范围模型
     * @param controlMap        维度组中控件信息
     */
    private void showDynamicCtrl(IDataModel model, String currentHRbuCaFunc, Boolean isEnable, String groupId,
                                 Map<String, Map<String, Object>> dimInfoMap, RoleDataPermModel roleDataPermModel,
                                 Map<String, Map<String, Object>> controlMap) {
        // Group id to the group's model; each group model holds its dimensions in a TreeMap, so
        // they are visited in key order.
        Map<String, DimGrpModel> dimGroupMap = roleDataPermModel.getDimGroupMap();
        // True only when the model's org map is present and has at least one entry; it feeds the
        // warning-panel rule in processWarnVector.
        boolean hasOrg = Optional.ofNullable(roleDataPermModel.getOrgMap()).map(it -> !it.isEmpty()).orElse(Boolean.FALSE);

        LOGGER.info("Show dynamic ctrl. roleDataPermModel: {}, groupId: {}.", roleDataPermModel, groupId);
        // Returns when the model has no groups or none under this group id, leaving the controls
        // untouched.
        if (CollectionUtils.isEmpty(dimGroupMap) || Objects.isNull(dimGroupMap.get(groupId))) {
            return;
        }
        // All structure project ids are loaded on every call, though only team-block dimensions
        // use them.
        Set<Long> structProjectIds = getAllStructProjectIds();

        DimGrpModel dimGrpModel = dimGroupMap.get(groupId);
        // Its keys are later removed from the assigned dimension-number list, so the assigned
        // dimensions not in this group are handled after the loop.
        TreeMap<String, DimModel> dimMap = dimGrpModel.getDimMap();
        List<String> assignedDimList = (List<String>) this.getView().getFormShowParameter().getCustomParam("dimension");
        if (null != dimMap && !dimMap.isEmpty()) {
            for (Map.Entry<String, DimModel> dimMapEntry : dimMap.entrySet()) {
                DimModel dimModel = dimMapEntry.getValue();
                String dimNumber = dimModel.getDimNumber();
                Map<String, Map<String, Object>> dimValues = dimModel.getDimValues();
                String limit = dimModel.getLimit();
                String dimId = dimModel.getDimId();
                //只处理角色有分配过的维度
                if (!assignedDimList.contains(dimNumber)) {
                    continue;
                }
                // Every control of one dimension is addressed through this key; with function "A",
                // group "G" and dimension id "9" it is "A#G#9" and the not-limited checkbox is
                // "cbxnotlimit#A#G#9".
                String controlKey = currentHRbuCaFunc + "#" + groupId + "#" + dimId;
                String notLimitKey = "cbxnotlimit#" + controlKey;
                Map<String, Object> dimInfo = dimInfoMap.get(dimId);
                LOGGER.info("Show dynamic ctrl item. DimInfo: {}, limit: {}, enable: {}, dimModel: {}.", dimInfo, limit, isEnable, dimModel);
                // A dimension whose id is absent from the assigned info map gets no display.
                if (CollectionUtils.isEmpty(dimInfo)) {
                    LOGGER.info("dimension {} is not exist", dimId);
                    continue;
                }
                // Limit "1" marks the dimension as not limited; org-team dimensions never take
                // this branch and are always shown with their values.
                if (HRStringUtils.equals("1", limit) && !HRStringUtils.equals("orgteam", (String) dimInfo.get("dataSource"))) {
                    //不受限制
                    selectAll(isEnable, controlMap, limit, notLimitKey, dimInfo);
                    //预警框
                    String warnVectorApKey = "cbwarntemppanel" + controlKey;
                    // In the not-limited state the warning panel, the tree views and the html
                    // panel background are all adjusted, then the loop moves to the next
                    // dimension.
                    this.getView().setVisible(false, warnVectorApKey);
                    Map<String, Object> map = controlMap.get("customvector#" + controlKey);
                    // Only when a vector control was registered for this dimension; its html panel
                    // key is lower-cased before its metadata is updated with a fixed background
                    // colour.
                    if (map != null) {
                        String htmlPanelControlKey = (String) map.get("htmlPanelControlKey");
                        Map<String, Object> style = new HashMap<>();
                        style.put("bc", "#f5f5f5");
                        this.getView().updateControlMetadata(htmlPanelControlKey.toLowerCase(), style);
                    }
                    //查看树
                    String viewVectorKey = "funcdimcustomview#" + controlKey;
                    String viewBaseDataKey = "basedatadimcustomview#" + controlKey;
                    this.getView().setVisible(false, viewVectorKey, viewBaseDataKey);
                    continue;
                }
                //正常展示，处理不受限制条件框
                this.getView().setEnable(isEnable, notLimitKey);
                // In read-only mode the not-limited checkbox is hidden and the base-data field
                // widened to full width, except when the control is a FieldEdit with no property.
                if (!isEnable) {
                    Control ctl = this.getView().getControl(notLimitKey);
                    if (!(ctl instanceof FieldEdit) || null != (((FieldEdit) ctl).getProperty())) {
                        //隐藏不受限制条件框，基础资料控件占满宽度
                        this.getView().setVisible(Boolean.FALSE, notLimitKey);
                        String fieldLimitKey = "dynbasedata#" + controlKey;
                        // An anonymous HashMap subclass filled in an instance initializer; it
                        // declares a serialVersionUID because HashMap is serializable.
                        this.getView().updateControlMetadata(fieldLimitKey, new HashMap<String, Object>() {
                            private static final long serialVersionUID = 8112291177815547974L;

                            {
                                put("w", new LocaleString("100%"));
                            }
                        });
                    }
                }
                // showType selects the kind of control showField fills; a dimension without it is
                // skipped.
                Object dimTypeObj = dimInfo.get("showType");
                if (dimTypeObj == null) {
                    LOGGER.info("dimension {0} showType is empty", dimId);
                    continue;
                }
                showField(model, isEnable, hasOrg, dimValues, controlKey, dimInfo, dimTypeObj, structProjectIds);
            }
            //处理维度组中删除，角色分配还存在的维度
            if (!assignedDimList.isEmpty()) {
                // Maps dimension number to dimension id; when two entries share a number the first
                // id is kept.
                Map<String, String> map = dimInfoMap.values().stream().collect(
                        Collectors.toMap(it -> it.get("dimensionNumber").toString(),
                                it -> it.get("dimId").toString(),
                                (oldValue, newValue) -> oldValue));
                // Removes, in place, the numbers present in this group's model; the remaining
                // assigned dimensions only get their not-limited checkbox and content controls
                // enabled or disabled, with no values written.
                assignedDimList.removeAll(dimMap.keySet());
                for (String assignedDim : assignedDimList) {
                    String dimId = map.get(assignedDim);
                    String controlKey = currentHRbuCaFunc + "#" + groupId + "#" + dimId;
                    String notLimitKey = "cbxnotlimit#" + controlKey;
                    this.getView().setEnable(isEnable, notLimitKey);
                    this.getView().updateView(notLimitKey);
                    // Picks the registered control keys whose own entry names the same
                    // HRBu+Ca+function, group and dimension id.
                    String[] contentKeys = controlMap.entrySet().stream().filter(it -> {
                        Map<String, Object> itemMap = it.getValue();
                        return HRStringUtils.equals(currentHRbuCaFunc, (String) itemMap.get("currentHRbuCaFunc"))
                                && HRStringUtils.equals(groupId, (String) itemMap.get("dimensionGroup"))
                                && HRStringUtils.equals(dimId, (String) itemMap.get("dimId"));
                    }).map(it -> it.getKey()).collect(Collectors.toSet()).toArray(new String[0]);
                    this.getView().setEnable(isEnable, contentKeys);
                }
            }
        } else {
            boolean custom = false;
            // roleproperty is read only when the bound entity has such a property; "1" marks a
            // custom role and anything else counts as not custom.
            if (model.getDataEntity().getDynamicObjectType().getProperties().stream().anyMatch(property -> HRStringUtils.equals("roleproperty", property.getName()))) {
                custom = HRStringUtils.equals("1", (String) model.getValue("roleproperty"));
            }
            if (!CollectionUtils.isEmpty(assignedDimList)) {
                // When the group model has no dimensions, each assigned dimension is looked up by
                // number to build its control key and settle only its warning panel, passing no
                // values.
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dimension");
                for (DynamicObject item : serviceHelper.query(new QFilter[]{new QFilter("number", "in", assignedDimList)})) {
                    String dimId = item.getString("id");
                    String controlKey = currentHRbuCaFunc + "#" + groupId + "#" + dimId;
                    String warnVectorApKey = "cbwarntemppanel" + controlKey;
                    boolean hasControl = null != this.getControl(warnVectorApKey);
                    if (hasControl) {
                        processWarnVector(warnVectorApKey, isEnable, custom, hasOrg, new HashMap<>());
                    }
                }
            }
            return;
        }
    }

    // Settles the warning panel, then writes the dimension's values into the control kind named by
    // showType; unknown kinds are ignored.
    private void showField(IDataModel model, Boolean isEnable, Boolean hasOrg, Map<String, Map<String, Object>> dimValues, String controlKey,
                           Map<String, Object> dimInfo, Object dimTypeObj, Set<Long> structProjectIds) {
        boolean custom = false;
        if (model.getDataEntity().getDynamicObjectType().getProperties().stream().anyMatch(property -> HRStringUtils.equals("roleproperty", property.getName()))) {
            custom = HRStringUtils.equals("1", (String) model.getValue("roleproperty"));
        }
        String warnVectorApKey = "cbwarntemppanel" + controlKey;
        // Only dimensions whose controls include a warning panel get it processed.
        boolean hasControl = null != this.getControl(warnVectorApKey);
        if (hasControl) {
            processWarnVector(warnVectorApKey, isEnable, custom, hasOrg, dimValues);
        }
        LOGGER.info("Got warn vector info. HasControl: [{}], isEnable: [{}], custom: [{}], hasOrg: [{}], dimValues: [{}].", hasControl,
                isEnable, custom, hasOrg, dimValues);
        switch (dimTypeObj.toString()) {
            case "tree":
                String controlId = "customhtml#" + controlKey;
                String vectorKey = "customvector#" + controlKey;
                String viewVectorKey = "basedatadimcustomview#" + controlKey;
                // Tree dimensions sourced from "hrbu" use the function view key; every other
                // source uses the base-data view key.
                if (HRStringUtils.equals("hrbu", (String) dimInfo.get("dataSource"))) {
                    viewVectorKey = "funcdimcustomview#" + controlKey;
                }
                writeHtmlControl(controlId, vectorKey, viewVectorKey, dimValues, isEnable);
                this.getView().setEnable(isEnable, controlId);
                this.getView().updateView(controlId);
                break;
            case "teamblock":
                // Values without a structure project are dropped; the project is either a plain id
                // string or a map with "id", so {structProject:"5"} and {structProject:{id:5}}
                // both fall under project 5.
                Map<Long, List<Map<String, Object>>> map = dimValues.values().stream().filter(dimValue -> null != dimValue.get("structProject")).collect(
                        Collectors.groupingBy(dimValue -> {
                            Object object = dimValue.get("structProject");
                            if (object instanceof String) {
                                return Long.parseLong(object.toString());
                            }
                            return Long.parseLong(((Map<?, ?>) dimValue.get("structProject")).get("id").toString());
                        }));
                List<Long> usedStructProjectIds = new ArrayList<>(map.size());
                for (Map.Entry<Long, List<Map<String, Object>>> entry : map.entrySet()) {
                    usedStructProjectIds.add(entry.getKey());
                    String tempControlId = "customhtmlteamblock#" + controlKey + "#" + entry.getKey();
                    String tempVectorKey = "customteamblock#" + controlKey + "#" + entry.getKey();
                    String tempViewKey = "customview#" + controlKey + "#" + entry.getKey();
                    Map<String, Map<String, Object>> dataMap = entry.getValue().stream()
                        .collect(Collectors.toMap(it -> it.get("id").toString(), it -> it, (oldValue, newValue) -> oldValue));
                    writeHtmlControl(tempControlId, tempVectorKey, tempViewKey, dataMap, isEnable);
                    this.getView().setEnable(isEnable, tempControlId);
                    this.getView().updateView(tempControlId);
                }
                // Projects with no values still get their html controls written empty; with
                // projects {1,2,3} and values only under 2, projects 1 and 3 are written with an
                // empty map.
                List<Long> allStructProjectIds = new ArrayList<>(structProjectIds);
                allStructProjectIds.removeAll(usedStructProjectIds);
                allStructProjectIds.forEach(classifyId -> {
                    String tempControlId = "customhtmlteamblock#" + controlKey + "#" + classifyId;
                    String tempVectorKey = "customteamblock#" + controlKey + "#" + classifyId;
                    String tempViewKey = "customview#" + controlKey + "#" + classifyId;
                    writeHtmlControl(tempControlId, tempVectorKey, tempViewKey, new HashMap<>(), isEnable);
                    this.getView().setEnable(isEnable, tempControlId);
                    this.getView().updateView(tempControlId);
                });
                break;
            case "list":
                // The expected size only presizes the set that fillBasedataCtrl fills.
                Set<Object> valueIds = Sets.newHashSetWithExpectedSize(16);
                String basedataControlId = "dynbasedata#" + controlKey;
                // With no values the base-data field keeps its current value; only its enabled
                // state is set.
                if (!CollectionUtils.isEmpty(dimValues)) {
                    fillBasedataCtrl(dimValues, basedataControlId, valueIds);
                }
                this.getView().setEnable(isEnable, basedataControlId);
                this.getView().updateView(basedataControlId);
                break;
            case "checkbox":
                // enumList and enumIdList are read as parallel lists by index, so enumIdList needs
                // at least as many entries; enum value "M" with id 7 gives checkbox "cbx7#A#G#9".
                List<String> enumList = (List<String>) dimInfo.get("enumList");
                List<Long> enumIdList = (List<Long>) dimInfo.get("enumIdList");
                for (int index = 0; index < enumList.size(); index++) {
                    String enumVal = enumList.get(index);
                    long enumId = enumIdList.get(index);
                    Map<String, Object> result = dimValues.get(enumVal);
                    String checkBoxId = "cbx" + enumId + "#" + controlKey;
                    // A checkbox is checked only when the dimension has a non-empty value entry
                    // under that enum value.
                    boolean notEmpty = !CollectionUtils.isEmpty(result);
                    getModel().setValue(checkBoxId, notEmpty);
                    this.getView().setEnable(isEnable, checkBoxId);
                    this.getView().updateView(checkBoxId);
                }
                break;
            default:
                break;
        }
    }

    // The panel is hidden when editable; when read-only it is hidden for a custom role without org
    // data, and otherwise only when values exist. In every other case its visibility is left as
    // built, so a read-only, non-custom role with no values keeps it.
    private void processWarnVector(String warnVectorApKey, boolean isEnable, boolean custom, boolean hasOrg,
                                   Map<String, Map<String, Object>> dimValues) {
        if (isEnable) {
            this.getView().setVisible(false, warnVectorApKey);
        } else {
            if (custom) {
                if (hasOrg) {
                    if (!CollectionUtils.isEmpty(dimValues)) {
                        this.getView().setVisible(false, warnVectorApKey);
                    }
                } else {
                    this.getView().setVisible(false, warnVectorApKey);
                }
            } else {
                if (!CollectionUtils.isEmpty(dimValues)) {
                    this.getView().setVisible(false, warnVectorApKey);
                }
            }
        }
    }

    /**
     * 获取所有结构项目
     *
     * @return 所有结构项目id
     */
    private Set<Long> getAllStructProjectIds() {
        // An empty filter array queries every structure project row.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
        return Arrays.stream(serviceHelper.query(new QFilter[0])).map(it -> it.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 不受限条件选中后，首层控件处理
     *
     * @param isEnable    是否有效
     * @param controlMap  维度组中控件信息
     * @param limit       限制类型
     * @param notLimitKey 不受限条件Key
     * @param dimInfo     维度信息
     */
    private void selectAll(Boolean isEnable, Map<String, Map<String, Object>> controlMap, String limit, String notLimitKey,
                           Map<String, Object> dimInfo) {
        // Callers pass only limit "1", so the checkbox is set to true here.
        getModel().setValue(notLimitKey, HRStringUtils.equals("1", limit) ? Boolean.TRUE : Boolean.FALSE);
        String controlType = (String) dimInfo.get("showType");
        // The registered entry of the not-limited checkbox names the field control and, for trees,
        // the html control to clear.
        Map<String, Object> notLimit = controlMap.get(notLimitKey);
        String fieldControlKey = (String) notLimit.get("fieldControl");
        switch (controlType) {
            case "tree":
                String htmlCtrlKey = (String) notLimit.get("htmlControl");
                Html htmlCtrl = (Html) getView().getControl(htmlCtrlKey);
                // Both the title and the body of the read-only container are empty strings, so the
                // tree shows nothing.
                String htmlContent = String.format("<div class=\"hrcs_datapermcontainer readonly\" title=\"%s\">%s</div>", "", "");
                htmlCtrl.setConent(htmlContent);
                this.getView().setEnable(Boolean.FALSE, fieldControlKey);
                this.getView().setVisible(Boolean.FALSE, fieldControlKey);
                break;
            case "list":
                getModel().setValue(fieldControlKey, null);
                this.getView().setEnable(Boolean.FALSE, fieldControlKey);
                break;
            case "checkbox":
                // For checkbox dimensions the field control entry is a JSON array of checkbox
                // keys; each is unchecked and disabled.
                List<String> keyList = SerializationUtils.fromJsonString(fieldControlKey, List.class);
                keyList.forEach(key -> {
                    getModel().setValue(key, Boolean.FALSE);
                    this.getView().setEnable(Boolean.FALSE, key);
                });
                break;
            default:
                break;
        }
        // The not-limited checkbox itself follows the page's edit state, unlike the field controls
        // disabled above.
        this.getView().setEnable(isEnable, notLimitKey);
        this.getView().updateView(notLimitKey);
    }

    /**
     * 填充基础资料控件
     *
     * @param dimValues 维度值
     * @param controlId 控件Id
     * @param valueIds  主键集合
     */
    private void fillBasedataCtrl(Map<String, Map<String, Object>> dimValues, String controlId, Set<Object> valueIds) {
        // The primary key type of the base-data entity decides whether ids are set as Long or
        // String values.
        ISimpleProperty primaryKey = ((DynamicObjectCollection) getModel().getValue(controlId)).getDynamicObjectType().getPrimaryKey();
        if (primaryKey instanceof LongProp) {
            for (Map.Entry<String, Map<String, Object>> valueEntry : dimValues.entrySet()) {
                Map<String, Object> valueInfo = valueEntry.getValue();
                String valId = (String) valueInfo.get("id");
                if (HRStringUtils.isEmpty(valId)) {
                    continue;
                }
                try {
                    // A non-numeric id such as "x" is logged and skipped; "12" is added as 12L.
                    valueIds.add(Long.valueOf(valId));
                } catch (Exception exception) {
                    LOGGER.error(exception);
                }
            }
            // Nothing is set when no usable id remains, so the field keeps its current value.
            if (CollectionUtils.isEmpty(valueIds)) {
                return;
            }
            getModel().setValue(controlId, valueIds.toArray(new Long[0]));
        } else {
            // For non-Long keys the id strings are used as they are, skipping empty ones.
            for (Map.Entry<String, Map<String, Object>> valueEntry : dimValues.entrySet()) {
                Map<String, Object> valueInfo = valueEntry.getValue();
                String valId = (String) valueInfo.get("id");
                if (HRStringUtils.isEmpty(valId)) {
                    continue;
                }
                valueIds.add(valId);
            }
            if (CollectionUtils.isEmpty(valueIds)) {
                return;
            }
            getModel().setValue(controlId, valueIds.toArray(new String[0]));
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs evt) {
        String evtKey = evt.getKey();
        // An empty key returns before the parent handler runs.
        if (HRStringUtils.isEmpty(evtKey)) {
            return;
        }
        super.onGetControl(evt);
        // Any key containing "label" gets a new Label bound to this view with this plugin as its
        // click listener, replacing whatever the parent set.
        if (evtKey.contains("label")) {
            Label label = new Label();
            label.setKey(evtKey);
            label.setView(getView());
            label.addClickListener(this);
            evt.setControl(label);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        // Only when this page's cache flag "clearData" is "1" are the generated controls and the
        // dimension group removed through the helpers.
        if (HRStringUtils.equals("1", getPageCache().get("clearData"))) {
            DynamicControlHelper.deleteControl(this.getView());
            DimensionHelper.deleteDimGrp(this.getView());
        }
    }
}
