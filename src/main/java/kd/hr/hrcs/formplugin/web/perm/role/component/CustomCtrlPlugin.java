/*
 * Backs a dynamically built child form that edits one role's data-permission dimension values and
 * writes them into the cache of a main page, whose id arrives as the "mainPageId" custom
 * parameter. Creating the model merges this form's controlMap into the main page's cache under a
 * distributed lock. Clicks on labels open pickers or preview trees built from the cached
 * RoleDataPermModel. Picker results come back through closedCallBack, are shown as HTML and are
 * pushed to the main page through DimensionHelper.cacheDim. beforeF7Select narrows lookups on the
 * generated multi-basedata fields.
 */
package kd.hr.hrcs.formplugin.web.perm.role.component;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.html.HtmlEscapers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.servicehelper.perm.ControlHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRPermServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.DimensionHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.DynamicControlHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * Acts as its own BeforeF7SelectListener. onGetControl passes this instance to
 * DynamicControlHelper twice, and the generated F7 fields are handled in beforeF7Select.
 */
public class CustomCtrlPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener {

    private static final Log LOGGER = LogFactory.getLog(CustomCtrlPlugin.class);

    @Override
    public void getEntityType(GetEntityTypeEventArgs evt) {
        // The form's entity type is replaced by one that DynamicControlHelper extends with
        // properties for the main page. This happens before any control is requested, so the
        // dynamic fields already exist in the data model.
        MainEntityType newMainType = DynamicControlHelper.registerProperty(evt,this.getView());
        evt.setNewEntityType(newMainType);
    }

    @Override
    public void onGetControl(OnGetControlArgs evt) {
        super.onGetControl(evt);
        String evtKey = evt.getKey();
        // Every requested key is forwarded after the base handling, so any choice of which keys
        // get a dynamic control happens inside the helper.
        DynamicControlHelper.dinamicSetCtrl(this.getView(), this, this, evt, evtKey);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        String mainPageId = (String) this.getView().getFormShowParameter().getCustomParam("mainPageId");
        String currentHRbuFunc = (String) this.getView().getFormShowParameter().getCustomParam("currentHRbuCaFunc");
        LOGGER.info("AfterCreateNewData start. Thread id:[{}], currentHrBuFunc:[{}].", Thread.currentThread().getId(), currentHRbuFunc);
        // The lock key adds mainPageId to a fixed prefix. Child forms of the same main page
        // therefore take turns merging into its shared cache, while forms under different main
        // pages do not block each other. Try-with-resources releases the lock on every path.
        try (DLock lock = DLock.createReentrant("loadRoleDataLockKey" + mainPageId)) {
            LOGGER.info("AfterCreateNewData try get lock. Thread id:[{}], currentHrBuFunc:[{}].", Thread.currentThread().getId(), currentHRbuFunc);
            // Waits up to 100000 ms. On failure nothing is merged and the user gets the error
            // notification below.
            boolean locked = lock.tryLock(100000L);
            if (locked) {
                LOGGER.info("AfterCreateNewData got lock. Thread id:[{}], currentHrBuFunc:[{}].", Thread.currentThread().getId(), currentHRbuFunc);
                IFormView formView = this.getView().getView(mainPageId);
                @SuppressWarnings("unchecked")
                Map<String,Map<String,Object>> controlMap = (Map<String,Map<String,Object>>)this.getView().getFormShowParameter().getCustomParam("controlMap");

                PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(formView,false);
                Map<String,Map<String,Object>> parentControlMap = pageCacheUtil.getControlMap();
                // If the main page has no control map cached yet, a new one is started, sized to
                // this form's entries.
                if(CollectionUtils.isEmpty(parentControlMap)){
                    parentControlMap = Maps.newHashMapWithExpectedSize(controlMap.size());
                }
                String groupId = (String) this.getView().getFormShowParameter().getCustomParam("dimensionGroup");
                // Only when a dimension group id is passed are this form's control keys appended
                // to that group's list. Keys are appended as they are, with no check for keys the
                // list already holds.
                if(HRStringUtils.isNotEmpty(groupId)){
                    // The group map read from the page cache is used without a null check.
                    Map<String, List<String>> grpControlMap = pageCacheUtil.getGrpControlMap();
                    List<String> list = grpControlMap.get(groupId);
                    if(CollectionUtils.isEmpty(list)){
                        list= new ArrayList<>();
                    }
                    list.addAll(new ArrayList<>(controlMap.keySet()));
                    grpControlMap.put(groupId, list);
                    ControlHelper.setSyncGrpControlMap(pageCacheUtil, grpControlMap);

                }
                // Entries from this form replace any entries with the same key in the parent map.
                // For example, parent {a, b} merged with child {b', c} gives {a, b', c}.
                parentControlMap.putAll(controlMap);
                // The merged map is written back to the main page through ControlHelper while the
                // lock is still held.
                ControlHelper.setSyncControlMap(pageCacheUtil,parentControlMap);
            }else{
                LOGGER.info("AfterCreateNewData can not got lock. Thread id:[{}], currentHrBuFunc:[{}].", Thread.currentThread().getId(), currentHRbuFunc);
                this.getView().showErrorNotification(ResManager.loadKDString("初始化角色失败,请关闭页面重试","DimensionHelper_1","hrmp-hrcs-business"));
            }
        }
        // Logged after try-with-resources has closed the lock, so it also runs when the lock was
        // never acquired.
        LOGGER.info("AfterCreateNewData release lock. Thread id:[{}], currentHrBuFunc:[{}].", Thread.currentThread().getId(), currentHRbuFunc);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        String mainPageId = (String) this.getView().getFormShowParameter().getCustomParam("mainPageId");
        LOGGER.info("CustomCtrlPlugin.PropertyChanged start. Thread id:[{}]", Thread.currentThread().getId());
        // Uses a lock prefix separate from the loading lock. A value change therefore waits only
        // for other changes on the same main page, not for a form that is still loading.
        try (DLock lock = DLock.createReentrant("changeRoleDataLockKey" + mainPageId)) {
            LOGGER.info("CustomCtrlPlugin.PropertyChanged try get lock. Thread id:[{}]", Thread.currentThread().getId());
            // Waits at most 10000 ms. If the lock is not acquired, the change is only logged and
            // never reaches handlePropertyChanged.
            boolean locked = lock.tryLock(10000L);
            if (locked) {
                LOGGER.info("CustomCtrlPlugin.PropertyChanged got lock. Thread id:[{}]", Thread.currentThread().getId());
                // The helper gets the view and the event; the main page is found again from this
                // view's parameters.
                DynamicControlHelper.handlePropertyChanged(this.getView(),evt);
            }else{
                LOGGER.info("CustomCtrlPlugin.PropertyChanged can not got lock. Thread id:[{}]", Thread.currentThread().getId());
            }
        }
        LOGGER.info("CustomCtrlPlugin.PropertyChanged release lock. Thread id:[{}]", Thread.currentThread().getId());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object sourceObj = evt.getSource();
        // Only Label sources are routed. The key prefixes do not overlap: "orgcustomview" does not
        // start with "customview", so each key reaches at most one branch.
        if (sourceObj instanceof Label) {
            Label source = (Label) sourceObj;
            String key = source.getKey();
            // The label key is assumed non-null. Its "#"-separated segments carry the group key
            // and the dimension id that the preview methods read.
            if (key.startsWith("customvector")) {
                DynamicControlHelper.doCustomVectorAction(key,this.getView(),this);
            }else if(key.startsWith("customteamblock")){
                DynamicControlHelper.doCustomTeamBlockAction(key,this.getView(),this);
            }else if (key.startsWith("customview")){
                //组织团队预览
                this.showOrgTeamPreviewForm(key);
            }else if (key.startsWith("orgcustomview")){
                //业务组织预览
                this.showBizOrgPreviewForm(key);
            }else if (key.startsWith("funcdimcustomview")){
                //职能维度预览
                this.showFunctionDimensionPreviewForm(key);
            }else if (key.startsWith("basedatadimcustomview")){
                //基础资料维度预览
                this.showBaseDataDimensionPreviewForm(key);
            }
        }
    }

    /**
     * 基础资料维度预览
     */
    private void showBaseDataDimensionPreviewForm(String key) {
        // The business unit function is read from the main page's cache here.
        // showOrgTeamPreviewForm reads it from this form's "currentHRbuCaFunc" parameter instead.
        IFormView mainPageView = this.getView().getView((String)this.getView().getFormShowParameter().getCustomParam("mainPageId"));
        String HRbuFunc = DimensionHelper.getHrbuFunc(mainPageView.getPageCache());
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(mainPageView,false);
        // A model must exist for that function, because getDimGroupMap is called on it without a
        // check.
        RoleDataPermModel permModel = permPageCacheUtil.getDataPermMap().get(HRbuFunc);
        // Segment 3 of the key must be a numeric dimension id. Segment 2, read below, is the
        // dimension group key.
        String dimId = key.split("#")[3];
        DynamicObject dimension = new HRBaseServiceHelper("hrcs_dimension").
                queryOne("number,name,entitytype",Long.parseLong(dimId));
        String dimensionName = dimension.getString("name");
        String previewLabelName = ResManager.loadKDString("预览", "CustomCtrlPlugin_1", "hrmp-hrcs-formplugin");
        String caption = dimensionName + previewLabelName;
        String tips = dimensionName;
        String ot = "1010";
        // The dimension's entity type number names the basedata entity whose hierarchy is searched
        // for children and passed on to the preview.
        String entityNumber = dimension.getString("entitytype.number");
        DimGrpModel dimGrpModel;
        Map<String, DimGrpModel> dimGroupMap = permModel.getDimGroupMap();
        String[] split = key.split("#");
        dimGrpModel = dimGroupMap.get(split[2]);
        // If the group or the dimension is not in the cached model, the method returns silently
        // and no preview opens.
        if(Objects.isNull(dimGrpModel)) return;
        String dimNumber = dimension.getString("number");
        TreeMap<String, DimModel> dimMap = dimGrpModel.getDimMap();
        DimModel dimModel = dimMap.get(dimNumber);
        if(Objects.isNull(dimModel)) return;
        // Cached values store ids as strings. They are parsed to Long only for the parent-in
        // query.
        Set<Long> nodeIds = dimModel.getDimValues().values().stream().map(it -> Long.parseLong((String)it.get("id"))).collect(Collectors.toSet());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        // Loads every record whose parent is one of the selected nodes and keeps the parent ids as
        // strings. For example, with selected nodes 10 and 20 and one record under parent 10, the
        // set is {"10"}. Node 10 then gets hasChildren "1" and node 20 gets "0".
        Set<String> hasChildrenOrg = Arrays.stream(serviceHelper.query("parent.id",new QFilter[]{new QFilter("parent","in",nodeIds)})).map(it -> it.getString("parent.id")).collect(Collectors.toSet());
        List<Map<String, String>> list = dimModel.getDimValues().values().stream().map(it -> {
            Map<String, String> node = new HashMap<>();
            node.put("nodeId", (String)it.get("id"));
            node.put("nodeName", (String)it.get("name"));
            node.put("nodeType", "1010");
            node.put("nodeIcon", "kdfont kdfont-shitizuzhi");
            // Every cached value must carry a Boolean includeSub, because a missing value fails
            // when it is unboxed.
            node.put("otSub", ((Boolean)it.get("includeSub")) ? "1" : "0");
            // 基础资料维度预览暂不显示跨组织范围数据
            node.put("crossOtSub", "0");
            node.put("hasChildren",hasChildrenOrg.contains(node.get("nodeId")) ? "1" : "0");
            return node;
        }).collect(Collectors.toList());
        Map<String, Object> otherParam = new HashMap<>();
        otherParam.put("entityNumber", entityNumber);
        // Passes this form's own business unit parameter through, unlike the function-dimension
        // preview.
        otherParam.put("currentHRbuCaFunc", this.getView().getFormShowParameter().getCustomParam("currentHRbuCaFunc"));
        otherParam.put("tips", tips);
        otherParam.put("isAll","1");
        // The same value is sent as both the node type and the source. "common" is the identify
        // tag for this kind of preview.
        this.showPreviewForm(SerializationUtils.toJsonString(list),ot,ot,caption,"common",otherParam);
    }

    /**
     * 职能维度预览
     */
    private void showFunctionDimensionPreviewForm(String key) {
        IFormView mainPageView = this.getView().getView((String)this.getView().getFormShowParameter().getCustomParam("mainPageId"));
        String HRbuFunc = DimensionHelper.getHrbuFunc(mainPageView.getPageCache());
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(mainPageView,false);
        RoleDataPermModel permModel = permPageCacheUtil.getDataPermMap().get(HRbuFunc);
        String dimId = key.split("#")[3];
        DynamicObject dimension = new HRBaseServiceHelper("hrcs_dimension").
                queryOne("number,name,entitytype,hrbu",Long.parseLong(dimId));
        String dimensionName = dimension.getString("name");
        String previewLabelName = ResManager.loadKDString("预览", "CustomCtrlPlugin_1", "hrmp-hrcs-formplugin");
        String caption = dimensionName + previewLabelName;
        String tips = dimensionName;
        String ot = "1010";
        String formHrBuFuncParam = dimension.getString("hrbu.number");
        DimGrpModel dimGrpModel;
        Map<String, DimGrpModel> dimGroupMap = permModel.getDimGroupMap();
        String[] split = key.split("#");
        dimGrpModel = dimGroupMap.get(split[2]);
        if(Objects.isNull(dimGrpModel)) return;
        String dimNumber = dimension.getString("number");
        TreeMap<String, DimModel> dimMap = dimGrpModel.getDimMap();
        DimModel dimModel = dimMap.get(dimNumber);
        if(Objects.isNull(dimModel)) return;

        Set<Long> nodeIds = dimModel.getDimValues().values().stream().map(it -> Long.parseLong((String)it.get("id"))).collect(Collectors.toSet());
        // Function dimensions hold organisations, so children are looked up in the organisation
        // structure entity rather than the dimension's entity type.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_org_structure");
        Set<String> hasChildrenOrg = Arrays.stream(serviceHelper.query("parent.id",new QFilter[]{new QFilter("parent","in",nodeIds)})).map(it -> it.getString("parent.id")).collect(Collectors.toSet());
        List<Map<String, String>> list = dimModel.getDimValues().values().stream().map(it -> {
            Map<String, String> node = new HashMap<>();
            node.put("nodeId", (String)it.get("id"));
            node.put("nodeName", (String)it.get("name"));
            node.put("nodeType", "1010");
            node.put("nodeIcon", "kdfont kdfont-shitizuzhi");
            node.put("otSub", ((Boolean)it.get("includeSub")) ? "1" : "0");
            //暂不显示跨组织范围数据
            node.put("crossOtSub", "0");
            node.put("hasChildren",hasChildrenOrg.contains(node.get("nodeId")) ? "1" : "0");
            return node;
        }).collect(Collectors.toList());
        Map<String, Object> otherParam = new HashMap<>();
        otherParam.put("entityNumber", "bos_org");
        // The business unit number comes from the dimension record, not from this form's
        // parameters.
        otherParam.put("currentHRbuCaFunc", formHrBuFuncParam);
        otherParam.put("tips", tips);
        otherParam.put("isAll","1");
        this.showPreviewForm(SerializationUtils.toJsonString(list),ot,ot,caption,"funcDim",otherParam);

    }

    /**
     * 业务组织预览
     * @param key 控件标识Id
     */
    private void showBizOrgPreviewForm(String key) {
        IFormView mainPageView = this.getView().getView((String)this.getView().getFormShowParameter().getCustomParam("mainPageId"));
        String HRbuFunc = DimensionHelper.getHrbuFunc(mainPageView.getPageCache());
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(mainPageView,false);
        // Uses the business org map of the model instead of a dimension group, so the key's
        // segments are not read here.
        RoleDataPermModel permModel = permPageCacheUtil.getDataPermMap().get(HRbuFunc);
        Map<String, Map<String, Object>> assignedHrBuCaMap = permPageCacheUtil.getAssignedHrBuCaMap();
        // The caption is the name of the assigned entry for this business unit function, which
        // must exist in the cached map.
        String caption = (String)assignedHrBuCaMap.get(HRbuFunc).get("name");
        String tips = ResManager.loadKDString("业务组织", "HRDataPermCtrlContainerPlugin_3", "hrmp-hrcs-formplugin");
        String ot = "1010";
        Set<Long> nodeIds = permModel.getOrgMap().values().stream().map(it -> Long.parseLong((String)it.get("id"))).collect(Collectors.toSet());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_org_structure");
        // Child detection works as in the other previews: the ids of selected orgs that occur as a
        // parent are marked hasChildren "1".
        Set<String> hasChildrenOrg = Arrays.stream(serviceHelper.query("parent.id",new QFilter[]{new QFilter("parent","in",nodeIds)})).map(it -> it.getString("parent.id")).collect(Collectors.toSet());
        List<Map<String, String>> list = permModel.getOrgMap().values().stream().map(it -> {
            Map<String, String> node = new HashMap<>();
            node.put("nodeId", (String)it.get("id"));
            node.put("nodeName", (String)it.get("name"));
            node.put("nodeType", "1010");
            node.put("nodeIcon", "kdfont kdfont-shitizuzhi");
            node.put("otSub", ((Boolean)it.get("includeSub")) ? "1" : "0");
            //暂不显示跨组织范围数据
            node.put("crossOtSub", "0");
            node.put("hasChildren",hasChildrenOrg.contains(node.get("nodeId")) ? "1" : "0");
            return node;
        }).collect(Collectors.toList());
        Map<String, Object> otherParam = new HashMap<>();
        otherParam.put("entityNumber", "bos_org");
        otherParam.put("currentHRbuCaFunc", this.getView().getFormShowParameter().getCustomParam("currentHRbuCaFunc"));
        otherParam.put("tips", tips);
        otherParam.put("isAll","1");
        this.showPreviewForm(SerializationUtils.toJsonString(list),ot,ot,caption,"bizOrg",otherParam);

    }

    /**
     * 组织团队预览
     * @param key 控件标识Id
     */
    private void showOrgTeamPreviewForm(String key) {
        String mainPageId = (String) this.getView().getFormShowParameter().getCustomParam("mainPageId");
        // The function comes from this form's own parameter. Segment 2 of the key is the group,
        // segment 3 the dimension id and segment 4 the struct project id written as ot.
        String HRbuFunc = (String) this.getView().getFormShowParameter().getCustomParam("currentHRbuCaFunc");

        IFormView formView = this.getView().getView(mainPageId);
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(formView,false);
        RoleDataPermModel model = permPageCacheUtil.getDataPermMap().get(HRbuFunc);

        DimGrpModel dimGrpModel;
        Map<String, DimGrpModel> dimGroupMap = model.getDimGroupMap();
        String[] split = key.split("#");
        String dimId = split[3];
        String ot = split[4];
        dimGrpModel = dimGroupMap.get(split[2]);
        if(Objects.isNull(dimGrpModel)) return;
        TreeMap<String, DimModel> dimMap = dimGrpModel.getDimMap();
        // Takes the first DimModel whose id matches. It keeps that model's values only if some
        // value key ends with ot; keys are "orgId#structProject" as built in
        // writeHtmlControl4CloseCallback, for example "555#77" for project 77. Otherwise the
        // Optional is empty and no preview opens.
        Optional<Collection<Map<String, Object>>> optionalDimValues = dimMap.values().stream()
                .filter(it -> it.getDimId().equals(dimId))
                .map(it -> it.getDimValues())
                .findFirst()
                .filter(it -> it.keySet().stream().anyMatch(itKey -> itKey.endsWith(ot)))
                .map(it -> it.values());

        LOGGER.info("Got dimMap: {}.",dimMap);
        if (optionalDimValues.isPresent()) {
            LOGGER.info("Got dimValues: {}.",optionalDimValues.get());
            // The struct project whose name goes into the caption is read from the text after the
            // last "#" of the key, not from segment 4.
            Long structProjectId = Long.parseLong(key.substring(key.lastIndexOf("#") + 1));
            DynamicObject structProject = (new HRBaseServiceHelper("haos_structproject")).queryOne(structProjectId);
            String structProjectName = structProject.getString("name");
            //维度名称
            DynamicObject dimension = new HRBaseServiceHelper("hrcs_dimension").queryOne(dimId);
            String dimensionName = dimension.getString("name");
            String previewLabelName = ResManager.loadKDString("预览", "CustomCtrlPlugin_1", "hrmp-hrcs-formplugin");
            String caption = dimensionName + "_" + structProjectName + previewLabelName;
            // Keeps only values tied to project ot. structProject may be a plain id string, as
            // written by writeHtmlControl4CloseCallback, or a map with an "id" entry. Values
            // without it are dropped.
            List<Map<String, Object>> newDimValues = optionalDimValues.get().stream().filter(it -> {
                Object tempStructProject = it.get("structProject");
                if(null == tempStructProject)
                    return false;
                else if(tempStructProject instanceof String){
                    return HRStringUtils.equals((String) it.get("structProject"),ot);
                }
                return HRStringUtils.equals(String.valueOf(((Map<String, Object>) tempStructProject).get("id")), ot);
            }).collect(Collectors.toList());
            Set<Long> nodeIds = newDimValues.stream().map(it -> Long.parseLong(String.valueOf(it.get("id")))).collect(Collectors.toSet());
            // Children are searched in ot and, when ot has a non-zero relied-on project, in that
            // project as well.
            List<Long> allStructProjectId = new ArrayList<>();
            allStructProjectId.add(Long.parseLong(ot));
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
            DynamicObject relyOnStructProject = serviceHelper.queryOne("relyonstructproject.id", Long.parseLong(ot));
            if(null != relyOnStructProject && 0L != relyOnStructProject.getLong("relyonstructproject.id")){
                allStructProjectId.add(relyOnStructProject.getLong("relyonstructproject.id"));
            }
            // serviceHelper now points at the admin org structure entity, which the orgteam query
            // further down also uses.
            serviceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
            Set<String> hasChildrenOrg = Arrays.stream(serviceHelper.query("parentorgteam.id",new QFilter[]{new QFilter("parentorgteam","in",nodeIds), new QFilter("structproject", "in", allStructProjectId)})).map(it -> it.getString("parentorgteam.id")).collect(Collectors.toSet());
            Map<Long, String> relyOnMap = new HashMap<>();
            // Every node starts with the default icon.
            nodeIds.forEach(nodeId -> relyOnMap.put(nodeId, "kdfont kdfont-shitizuzhi"));
            // AtomicReference lets the lambda below read a value set after it was declared. The
            // value stays null when there is no relied-on project, and then
            // currentstructprojectrelyon is null.
            AtomicReference<String> relyOnStructProjectId = new AtomicReference<>();
            if(null != relyOnStructProject && 0L != relyOnStructProject.getLong("relyonstructproject.id")){
                relyOnStructProjectId.set(relyOnStructProject.getString("relyonstructproject.id"));
                // When a relied-on project exists, teams found directly under project ot get the
                // second icon. Nodes not found there keep the default.
                Arrays.stream(serviceHelper.queryOriginalArray("orgteam.id",new QFilter[]{new QFilter("orgteam.id","in",nodeIds),new QFilter("structproject","=",Long.parseLong(ot))})).forEach(orgTeam -> relyOnMap.put(orgTeam.getLong("orgteam.id"),"kdfont kdfont-xiangmuxingtuandui"));
            }
            List<Map<String, String>> list = newDimValues.stream().map(it -> {
                Object currentOtStructProject = it.get("currentstructproject");
                // currentstructproject must be present as an id string or as a map with "id". Any
                // other value, including null, fails on the cast or the lookup.
                String nodeType = (currentOtStructProject instanceof String) ? (String) currentOtStructProject : String.valueOf(((Map<?, ?>) it.get("currentstructproject")).get("id"));
                Map<String, String> node = new HashMap<>();
                node.put("nodeId", String.valueOf(it.get("id")));
                node.put("nodeName", String.valueOf(it.get("name")));
                node.put("nodeType", nodeType);
                // relyOnMap 以 Long 为键
                node.put("nodeIcon", relyOnMap.get(Long.parseLong(String.valueOf(it.get("id")))));
                node.put("otSub", ((Boolean)it.get("includeSub")) ? "1" : "0");
                // includeSubAdminOrg must be a Boolean. writeHtmlControl4CloseCallback sets it
                // only when the row's type has an admincontainssub property.
                node.put("crossOtSub", (((Boolean)it.get("includeSubAdminOrg")) ? "1" : "0"));
                node.put("hasChildren",hasChildrenOrg.contains(node.get("nodeId")) ? "1" : "0");
                node.put("currentstructproject",ot);
                node.put("currentstructprojectrelyon",relyOnStructProjectId.get());
                return node;
            }).collect(Collectors.toList());
            Map<String, Object> otherParam = new HashMap<>();
            otherParam.put("isAll","1");
            otherParam.put("fromStructProject",ot);
            this.showPreviewForm(SerializationUtils.toJsonString(list),ot,ot,caption,"orgTeam",otherParam);
        }
    }

    /**
     * Opens the preview tree form as a view-only modal. The nodes argument is the JSON list of
     * node maps built by the callers.
     */
    private void showPreviewForm(String nodes,String nodeType,String ot,String caption,String identify, Map<String, Object> otherParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hrcs_ottreepreview");
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("nodes",nodes);
        parameter.setCustomParam("type",nodeType);
        parameter.setCustomParam("from",ot);
        parameter.setCustomParam("identify",identify);

        // otherParams are added after the fixed keys, so a caller key named nodes, type, from or
        // identify would replace the fixed value.
        parameter.getCustomParams().putAll(otherParams);
        parameter.setCaption(caption);
        this.getView().showForm(parameter);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        String mainPageId = (String) this.getView().getFormShowParameter().getCustomParam("mainPageId");
        IFormView formView = this.getView().getView(mainPageId);
        // Common tree picker: runs only when data came back. The main page shows a loading mask
        // for up to 10000 ms, which is hidden once the values are cached.
        if(HRStringUtils.equals("hrcs_permcommontreef7", actionId) && null != evt.getReturnData()){

            formView.showLoading(null,10000);

            Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
            LOGGER.info("Got returnData {}.",returnData);
            if(Objects.isNull(returnData)) return;
            // The returned collection must be non-null, because its size is read before any check.
            DynamicObjectCollection collection = (DynamicObjectCollection) returnData.get("collection");
            Map<String, Map<String, Object>> dataMap = Maps.newHashMapWithExpectedSize(collection.size());
            String dimId = (String) returnData.get("dimId");
            String controlKey = (String) returnData.get("htmlControlKey");
            // Renders the picked rows into the Html control named by the return data and fills
            // dataMap with the same rows.
            writeHtmlControl4CloseCallback(controlKey, collection, dataMap);
            LOGGER.info("Prepare data to parent {}.",dataMap);
            // No consumer is given, so the picked values go to cacheDim as the whole value map for
            // this dimension.
            this.setDataToParent(dimId, dataMap);
            formView.hideLoading();
        } else if (HRStringUtils.equals("hrcs_permotlazytreef7",actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
            LOGGER.info("Got returnData: {}.",evt.getReturnData());
            if(null != returnData){
                DynamicObjectCollection collection = (DynamicObjectCollection) returnData.get("collection");
                Map<String, Map<String, Object>> dataMap = Maps.newHashMapWithExpectedSize(collection.size());
                String dimId = (String) returnData.get("dimId");
                String controlKey = (String) returnData.get("htmlControlKey");
                // The text after the last "#" of the control key identifies the struct project
                // whose values this picker replaced.
                String otClassify = controlKey.substring(controlKey.lastIndexOf("#") + 1);
                writeHtmlControl4CloseCallback(controlKey, collection, dataMap);
                // The consumer removes the old entries whose key ends with that project id, then
                // copies the remaining old entries into the new map. For example, old {"1#A",
                // "2#B"} with project "B" and new {"3#B"} gives {"3#B", "1#A"}, so values of other
                // projects survive.
                this.setDataToParent(dimId, dataMap,(dimModel,dimValues) -> {
                    LOGGER.info("1");
                    Map<String, Map<String, Object>> oldDimValues = dimModel.getDimValues();
                    //删除原配置旗下组织值
                    oldDimValues.entrySet().removeIf(entry -> entry.getKey().endsWith(otClassify));
                    dimValues.putAll(oldDimValues);
                });
            }

        }
    }

    /**
     * Builds the display HTML and dataMap in one pass over the picked rows. An empty or null
     * collection gives an empty item block and an empty title.
     */
    private void writeHtmlControl4CloseCallback(String htmlControlKey, DynamicObjectCollection collection, Map<String, Map<String, Object>> dataMap) {
        StringBuilder title = new StringBuilder();
        StringBuilder sb = new StringBuilder();
        sb.append("<div class=\"item\">");
        if(null != collection && !collection.isEmpty()){
            for (DynamicObject dynamicObject : collection) {
                Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(2);
                String orgName = dynamicObject.getString("name");
                String orgId = dynamicObject.getString("id");
                // Names are escaped with Guava's HTML escaper before going into markup. A null
                // name stays null and StringBuilder appends it as the text "null".
                String escapedOrgName = orgName == null ? null : HtmlEscapers.htmlEscaper().escape(orgName);
                sb.append("<div class=\"itemtext\">").append(escapedOrgName).append("</div>");
                title.append(escapedOrgName);
                if(dynamicObject.getBoolean("includeSub")){
                    tempMap.put("includeSub", true);
                }else{
                    tempMap.put("includeSub", false);
                }
                // 判断是否存在行政组织包含下属字段
                if (dynamicObject.getDynamicObjectType().getProperties().stream().anyMatch(property -> "admincontainssub".equalsIgnoreCase(property.getName()))) {
                    tempMap.put("includeSubAdminOrg", dynamicObject.getBoolean("admincontainssub"));
                }
                // For team-block keys, segment 4 of the control key is stored as both otClassify
                // and structProject. The row's current ids are stored as strings of longs.
                if(htmlControlKey.startsWith("customhtmlteamblock")){
                    tempMap.put("otClassify",htmlControlKey.split("#")[4]);
                    tempMap.put("currentotclassify", String.valueOf(dynamicObject.getLong("currentotclassifyid")));
                    tempMap.put("structProject",htmlControlKey.split("#")[4]);
                    tempMap.put("currentstructproject", String.valueOf(dynamicObject.getLong("currentstructprojectid")));
                }
                // A full-width semicolon follows every name, including the last.
                sb.append('；');
                title.append('；');
                tempMap.put("id",orgId);
                tempMap.put("name",orgName);
                
                // With a struct project the key is "orgId#project", for example "42#7". The same
                // org under two projects then stays two entries, while without a project a
                // repeated org id overwrites the earlier entry.
                Object struct = tempMap.get("structProject");
                if(Objects.nonNull(struct)){
                    dataMap.put(orgId + "#" + struct,tempMap);
                }else{

                    dataMap.put(orgId, tempMap);
                }
            }
        }
        sb.append("</div>");
        String htmlContent = String.format("<div class=\"hrcs_datapermcontainer\" title=\"%s\">%s</div>", title, sb);
        // The control under this key must be an Html control, or the cast fails.
        Html html = (Html) this.getControl(htmlControlKey);
        html.setConent(htmlContent);
    }

    /**
     * Renders already-cached values and sets visibility. Entries with an empty key are skipped and
     * do not count as a value.
     */
    protected void writeHtmlControl(String htmlControlKey, String vectorKey,String viewKey,Map<String, Map<String, Object>> dataMap, Boolean isEnable){

        StringBuilder title = new StringBuilder();
        StringBuilder sb = new StringBuilder();
        sb.append("<div class=\"item\">");
        boolean nullValue = true;
        for(Map.Entry<String, Map<String, Object>> dataEntry :dataMap.entrySet()){
            String key = dataEntry.getKey();
            if(HRStringUtils.isEmpty(key))continue;
            nullValue = false;
            Map<String,Object> orgInfo = dataEntry.getValue();
            String orgName = (String) orgInfo.get("name");
            String escapedOrgName = orgName == null ? null : HtmlEscapers.htmlEscaper().escape(orgName);
            sb.append("<div class=\"itemtext\">").append(escapedOrgName).append("</div>");
            title.append(escapedOrgName);
            sb.append('；');
            title.append('；');
        }
        sb.append("</div>");
        String htmlFrame;
        // isEnable is unboxed, so it must not be null. A disabled control gets the readonly frame.
        if(isEnable){
            htmlFrame = "<div class=\"hrcs_datapermcontainer\" title=\"%s\">%s</div>";
        }else{
            htmlFrame = "<div class=\"hrcs_datapermcontainer readonly\" title=\"%s\">%s</div>";
        }
        // The vector control is visible only when enabled. The view control, if named, is hidden
        // when there is no value and otherwise shown only while disabled. For example, disabled
        // with two values hides the vector control and shows the view control.
        this.getView().setVisible(isEnable,vectorKey);
        if (HRStringUtils.isNotEmpty(viewKey)){
            if(nullValue){
                this.getView().setVisible(false,viewKey);
            }else{
                this.getView().setVisible(!isEnable,viewKey);
            }
        }

        String htmlContent = String.format(htmlFrame, title, sb);
        Html html = (Html) this.getControl(htmlControlKey);
        html.setConent(htmlContent);
    }

    protected void setDataToParent(String dimId, Map<String, Map<String, Object>> dimensionValue) {
        // Caches without a consumer, so the given map is passed on unchanged.
        setDataToParent(dimId,dimensionValue,null);
    }

    private void setDataToParent(String dimId, Map<String, Map<String, Object>> dimensionValue, BiConsumer<DimModel,Map<String, Map<String, Object>>> consumer) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String dimensionGroup = (String) formShowParameter.getCustomParam("dimensionGroup");
        String currentHRbuFunc = (String) formShowParameter.getCustomParam("currentHRbuCaFunc");
        String mainPageId = (String) formShowParameter.getCustomParam("mainPageId");
        IFormView mainPage = this.getView().getView(mainPageId);
        // The group, business unit function and main page all come from this form's parameters.
        // The sixth argument is passed as null.
        DimensionHelper.cacheDim(mainPage, currentHRbuFunc, dimensionGroup, dimId, dimensionValue,null,consumer);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        // Only generated fields whose name starts with "dynbasedata" and that are edited by a
        // MulBasedataEdit are handled. Their show parameter must be a ListShowParameter.
        if (fieldKey.startsWith("dynbasedata") && evt.getSource() instanceof MulBasedataEdit) {
            ((ListShowParameter) evt.getFormShowParameter()).setShowUsed(false);
            String entityNumber = ((MulBasedataProp) ((MulBasedataEdit) evt.getSource()).getProperty()).getBaseEntityId();
            if ("bos_org".equalsIgnoreCase(entityNumber)) {
                // For org lookups the dimension id is the text after the last "#" in the field
                // name. The dimension's business unit id is passed as orgFuncId only if the
                // dimension record is found.
                Long dimensionId = Long.parseLong(fieldKey.substring(fieldKey.lastIndexOf("#") + 1));
                HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dimension");
                Optional.ofNullable(helper.queryOne("hrbu.id", dimensionId)).ifPresent(item ->
                        evt.getFormShowParameter().setCustomParam("orgFuncId", item.getString("hrbu.id")));
            } else if("haos_adminorghr".equals(entityNumber)){
                // A fixed struct project id is sent to the lookup as a JSON list of one element.
                long structProjectId = 1010L;
                List<Long> structProjects = Lists.newArrayList(structProjectId);
                evt.getFormShowParameter().setCustomParam("struct_project_ids",SerializationUtils.toJsonString(structProjects));
                long level = HRPermServiceHelper.getUserGroupMinLevel();
                // Rows are restricted only when the user group's minimum level is below 0 or above
                // 2. Levels 0 to 2 get just the struct project parameter.
                if(level < 0 || level > 2){
                    Set<Long> nodeIds = new HashSet<>(HRPermServiceHelper.getAdminGroupOrgTeams(structProjects));
                    HRBaseServiceHelper adminOrgStructServiceHelper = new HRBaseServiceHelper("haos_adminorgstruct");
                    // For each admin org of the group's teams, takes the long number of its
                    // current, valid structure row in the project. These become prefix LIKE
                    // filters joined by OR, so for long numbers X and Y the filter matches rows
                    // starting with X or with Y. With no rows, "1!=1" matches nothing.
                    QFilter structLongNumberFilter = Arrays.stream(adminOrgStructServiceHelper.query("structlongnumber",
                                    new QFilter[]{
                                            new QFilter("adminorg.id", "in", nodeIds),
                                            new QFilter("structproject.id", "=", structProjectId),
                                            new QFilter("status", "=", "C"),
                                            new QFilter("datastatus", "=", "1"),
                                            new QFilter("initstatus", "=", "2"),
                                            new QFilter("iscurrentversion", "=", "1")
                                    }))
                            .map(it -> new QFilter("structlongnumber", "like", it.getString("structlongnumber") + "%"))
                            .reduce((acc, item) -> acc.or(item))
                            .orElseGet(() -> QFilter.of("1!=1"));
                    // Resolves the admin org ids under the same project and status filters, so the
                    // lookup covers those orgs and every org below them.
                    Set<Long> newNodeIds = Arrays.stream(adminOrgStructServiceHelper.query("adminorg.id",
                                    new QFilter[]{
                                            structLongNumberFilter,
                                            new QFilter("structproject.id", "=", structProjectId),
                                            new QFilter("status", "=", "C"),
                                            new QFilter("datastatus", "=", "1"),
                                            new QFilter("initstatus", "=", "2"),
                                            new QFilter("iscurrentversion", "=", "1")
                                    }))
                            .map(it -> it.getLong("adminorg.id")).collect(Collectors.toSet());
                    evt.getCustomQFilters().add(new QFilter("id", "in",newNodeIds));
                    LOGGER.info("Got haos_adminorghr filter params with nodeIds:[{}], newNodeIds:[{}].",nodeIds,newNodeIds);
                }
                LOGGER.info("Got haos_adminorghr filter params with struct_project_ids:[{}].",structProjects);
            }
        }
    }
}
