/*
 * Drives a role edit form that shows one role's function permissions, field permissions, business
 * dimensions, data permissions and use scope, and switches the form between read-only view and
 * edit mode. When the form is created it loads the role's base info and permission trees from the
 * database into the page cache through PermPageCacheUtil, fills the cloud and dimension cards,
 * paints the use-scope entries and then locks the form into view mode. The modify button unlocks
 * edit mode only after disabled-role, permission and mutex checks pass. Save validates the name,
 * role types and use scope, persists through SaveRoleServiceHelper, notifies affected users and
 * returns to view mode. State between requests lives in page cache keys such as validateStatus,
 * tabKey, roleInfo, hasModifyPerm and originCreateAdminGrp, so many handlers rely on an earlier
 * handler having written them.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import com.google.common.collect.Lists;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.service.perm.DimChangeCheckService;
import kd.hr.hrcs.bussiness.service.perm.PermNotifyService;
import kd.hr.hrcs.bussiness.servicehelper.HRCloudServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRRoleFunctionPermHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.HrbuCaControlHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.NewRoleWizardHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleDataPermHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.SaveRoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.DimensionHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.role.HRRolePermHelper;
import kd.hr.hrcs.bussiness.util.FieldPermInfoJsonUtil;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.PermFormCommonUtil;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * Form plugin that registers itself as toolbar, tab, F7 and button listener in registerListener,
 * and attaches anonymous listeners to the node buttons and search box in addListener.
 */
public class RoleFuntionAssignEdit extends HRDynamicFormBasePlugin implements UploadListener, RowClickEventListener, TabSelectListener, BeforeF7SelectListener, ClickListener {
    private static final Log LOGGER = LogFactory.getLog(RoleFuntionAssignEdit.class);
    private static final String HRCS_MODIFYROLEINFO = "hrcs_modifyroleinfo";
    private static final String ROLE_ID = "roleId";
    private static final String TREE_FIELD = "tree_fieldperm";
    /**
     * Builds the localized empty-name message used both by the save check in beforeItemClick and
     * by the name-change check in handleNameChanged.
     */
    private String getRoleNameEmptyMsg(){
        return ResManager.loadKDString("角色名称不能为空","RoleModifyEdit_4","hrmp-hrcs-formplugin", new Object[0]);
    }
    /**
     * Tree helpers are created in initialize and stay null until then, so every handler that uses
     * them relies on initialize having run first.
     */
    private AllFuncPermTreeUtil allFuncPermTreeUtil = null;
    private UserFuncPermTreeUtil userFuncPermTreeUtil = null;

    /**
     * The all-permissions tree is shared by both helpers: it is the only tree of
     * allFuncPermTreeUtil and the source tree of userFuncPermTreeUtil.
     */
    private TreeView allFuncPermTreeView = null;
    private TreeView funcPermTreeView = null;

    /**
     * Wraps the page cache; cached permission data survives between requests only through this
     * helper and getPageCache.
     */
    private PermPageCacheUtil permPageCacheUtil = null;

    private static final String ENTITY_PERM_ROLE = "perm_role";

    //公共信息
    private static final String VALIDATE_STATUS = "validateStatus";
    /**
     * Together with ROLE_PROPERTY_OLD_VALUE, this key lets handlePropertyChange put the old role
     * property back without rolePropertyChanged treating that restore as a new change.
     */
    private static final String REVERT = "revert";
    private static final String ROLE_PROPERTY_OLD_VALUE="propertyOldValue";
    @Override
    public void preOpenForm(PreOpenFormEventArgs evt) {
        super.preOpenForm(evt);
        Object roleIdObj = evt.getFormShowParameter().getCustomParams().get(ROLE_ID);
        //没有roleId说明角色找不到了
        if (Objects.isNull(roleIdObj)) {
            evt.setCancel(true);
            evt.setCancelMessage(
                    ResManager.loadKDString("角色不存在", "RoleFuntionAssignEdit_15", "hrmp-hrcs-formplugin", new Object[0]));
        }
    }

    @Override
    public void registerListener(EventObject evt) {
        // All four basedata fields share one F7 listener, beforeF7Select, which branches on the
        // field key to choose the list filter.
        super.registerListener(evt);
        Toolbar buToolBar = this.getControl("toolbarap");
        buToolBar.addItemClickListener(this);

        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);

        BasedataEdit fieldEdit = getView().getControl("rolegroup");
        fieldEdit.addBeforeF7SelectListener(this);

        BasedataEdit adminGrpEdit = getView().getControl("createadmingrp");
        adminGrpEdit.addBeforeF7SelectListener(this);

        Button checkRelate = getView().getControl("checkrelate");
        checkRelate.addClickListener(this);

        BasedataEdit openAdminGrp=getView().getControl("admingroup");
        openAdminGrp.addBeforeF7SelectListener(this);

        BasedataEdit assignAdminGrp=getView().getControl("admingroup1");
        assignAdminGrp.addBeforeF7SelectListener(this);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // After the hrcs_modifyroleinfo child form closes, base info is read again from the
        // database so the model fields and the roleInfo cache match what the child saved.
        String actionId = evt.getActionId();
        if (HRCS_MODIFYROLEINFO.equals(actionId)) {
            String roleId = RoleServiceHelper.getRoleId(this.getView());
            //刷新角色基本信息
            updateRoleBaseInfo(roleId);
            RoleServiceHelper.showMember(this.getView());
        }
    }


    @Override
    public void initialize() {
        super.initialize();
        allFuncPermTreeView = this.getControl("tree_allfunctionperm");
        funcPermTreeView = this.getControl("tree_funcperm");
        allFuncPermTreeUtil = new AllFuncPermTreeUtil(allFuncPermTreeView, null, null);

        TreeView fieldPermTreeView = this.getControl(TREE_FIELD);

        // The user helper reads from the all-permissions tree and writes into both the assigned
        // function tree and the field-permission tree.
        userFuncPermTreeUtil = new UserFuncPermTreeUtil(allFuncPermTreeView, new TreeView[]{funcPermTreeView,fieldPermTreeView}, null, null, null, -1L);
        permPageCacheUtil = new PermPageCacheUtil(getPageCache());
        // Runs last because the listeners it attaches call the helpers created above.
        addListener();
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // Modify checks run in a fixed order: disabled role, modify permission, existing assign
        // mutexes, then taking the modify lock; the first failure cancels the click.
        if ("modify".equals(itemKey)) {
            //判断是否能打开编辑页
            if(checkRoleForBidden()) {
                getView().showTipNotification(ResManager.loadKDString("该角色为禁用状态，不允许修改角色", "RoleFuntionAssignEdit_26", "hrmp-hrcs-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            if(!checkCanModify()) {
                getView().showTipNotification(ResManager.loadKDString("您没有角色的修改权限", "RoleFuntionAssignEdit_25", "hrmp-hrcs-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            //后台取互斥
            DynamicObject roleName = RoleMemberAssignServiceHelper.getRoleName(RoleServiceHelper.getRoleId(getView()));
            ILocaleString nameLocal = roleName.getLocaleString("name");
            String name = nameLocal.getLocaleValue();
            boolean roleNewAssignDataLock = RoleMemberAssignServiceHelper.isMutexDataLock(name, "hrcs_role", "assign");

            //添加判断是否有角色分配正在将 此角色 作为角色配置选择下拉选择
            boolean lockFlag = false;
            // Each user-role relation record of this role is also checked for an assign mutex; for
            // example, with three records of which only the second is locked, lockFlag ends true
            // and the click is cancelled.
            DynamicObject[] dynamicObjects = SaveRoleServiceHelper.queryUserRoleRelate(RoleServiceHelper.getRoleId(getView()));
            for (DynamicObject dynamicObject : dynamicObjects) {
                boolean roleAssignDataLock = RoleMemberAssignServiceHelper.isMutexDataLock(dynamicObject.get("id").toString(), "hrcs_role", "assign");
                if (roleAssignDataLock) {
                    lockFlag = true;
                }
            }
            if (roleNewAssignDataLock || lockFlag) {
                getView().showTipNotification(
                        ResManager.loadKDString("该角色正在修改中或者正在分配成员，不允许修改角色", "RoleFuntionAssignEdit_18", "hrmp-hrcs-formplugin", new Object[0]));
                evt.setCancel(true);
            } else {
                // The lock helper is called only when no mutex was found above; when it returns
                // false the click is cancelled.
                if (!RoleServiceHelper.handleLock(RoleServiceHelper.getRoleId(getView()), ENTITY_PERM_ROLE,
                        getView(), "modify", ResManager.loadKDString("该角色正在修改中或者正在分配成员，不允许修改角色", "RoleFuntionAssignEdit_18", "hrmp-hrcs-formplugin", new Object[0]))) {
                    evt.setCancel(true);
                }
            }
        } else if (HRStringUtils.equals(itemKey, "btnsave")) {
            // On save, each failed check cancels the event but does not return, so the name tip
            // and the other messages can all appear in one attempt.
            if(!checkCanModify()) {
                getView().showTipNotification(ResManager.loadKDString("您没有角色的修改权限", "RoleFuntionAssignEdit_25", "hrmp-hrcs-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            boolean nameValidate=true;
            List<FieldTip> list = Lists.newArrayListWithExpectedSize(3);
            // rolename holds a multi-language value; getLocaleValue gives the text for the current
            // language, and empty text fails the check.
            OrmLocaleValue name = (OrmLocaleValue)getModel().getValue("rolename");
            if (HRStringUtils.isEmpty(name.getLocaleValue())) {
                String msg = getRoleNameEmptyMsg();
                addTip(list, msg, "rolename");
                nameValidate=false;
                getView().showFieldTips(list);
            }

            //判断是否能修改使用范围
            if (HRStringUtils.equals("true",getPageCache().get("needValidateUseScope")) && NewRoleWizardHelper.validateCreateAdminGrp(getView())) {
                evt.setCancel(true);
            }

            //判断角色名称重复校验是否通过
            String validateStatus=getPageCache().get(VALIDATE_STATUS);
            if (!HRStringUtils.equals(validateStatus, "1") || !nameValidate){
                evt.setCancel(true);
            }
            
            // Role types are checked last, so an empty or overlong type selection cancels the save
            // on its own.
            if (HRStringUtils.equals(itemKey, "btnsave") && !validateBeforeSave()){
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        // When the role already had a create admin group at load time, editability of that field
        // is never changed here.
        String operateKey = evt.getOperateKey();
        if (HRStringUtils.equals(getPageCache().get("originCreateAdminGrp"), "1")) {
            return;
        }

        // Rows are counted only when their admin group is set; for example, two open-scope rows
        // with one group chosen give openRows = 1, so createadmingrp is disabled.
        int openRows = (int) getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").stream().filter(it -> it.getDynamicObject("admingroup") != null).count();
        int assignRows = (int) getModel().getDataEntity(true).getDynamicObjectCollection("assignentryentity").stream().filter(it -> it.getDynamicObject("admingroup1") != null).count();

        //控制创建角色的管理组的是否可编辑
        if (HRStringUtils.equals("deleteentry",operateKey) || HRStringUtils.equals("newentry",operateKey)) {
            getView().setEnable(openRows <= 0, "createadmingrp");
        } else if (HRStringUtils.equals("deleteassignentry",operateKey) || HRStringUtils.equals("newassignentry",operateKey)) {
            getView().setEnable(assignRows <= 0, "createadmingrp");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (HRStringUtils.equals("btnsave", itemKey)) {
            // Reached only when beforeItemClick did not cancel; doSaveRole runs first because its
            // notification step compares against the original values cached in roleInfo, which
            // updateRoleBaseInfo below overwrites with the saved values.
            doSaveRole();

            String roleId = RoleServiceHelper.getRoleId(getView());
            updateRoleBaseInfo(roleId);
            // Activates again the tab recorded by tabSelected, so the user stays on the same tab
            // after the refresh.
            String tabKey = permPageCacheUtil.get("tabKey");
            if (HRStringUtils.isNotEmpty(tabKey)) {
                Tab tabAp = getView().getControl("tabap");
                tabAp.activeTab(tabKey);
            }
        } else if (HRStringUtils.equals("modify", itemKey)) {
            // Edit mode and viewstatus "1" are set only when the modify lock helper returns true.
            if (RoleServiceHelper.handleRoleModifyLock(RoleServiceHelper.getRoleId(this.getView()), ENTITY_PERM_ROLE, this.getView())) {
                setViewStatus(Boolean.FALSE);
                this.getModel().setValue("viewstatus", "1");
            }
        } else if (HRStringUtils.equals("btnsave1", itemKey)) {
            // btnsave1 only returns the form to view mode; nothing is saved.
            setViewStatus(Boolean.TRUE);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast holds because registerListener attaches this plugin as click listener only to
        // the checkrelate button.
        Button source = (Button)evt.getSource();
        String operateKey = source.getKey();
        if (HRStringUtils.equals(operateKey, "checkrelate")) {
            userFuncPermTreeUtil.checkRelatePerms();
        }
    }


    /**
     * When modifyRole reports failure none of the follow-up steps run, so the form stays in edit
     * mode with its unsaved data.
     */
    private void doSaveRole() {
        //首先保存角色信息, 角色成员信息
        boolean success = SaveRoleServiceHelper.modifyRole(this.getView(), this);
        if (success) {
            //角色数据变化通知
            notifyUser();
            //更新权限校验缓存
            SaveRoleServiceHelper.updatePermCache(this.getView());
            //刷新权限成员视图时先隐藏保存按钮
            getView().setVisible(Boolean.FALSE, "btnsave");
            getView().setVisible(Boolean.TRUE, "modify");
            //读取缓存中的角色业务维度数据范围
            Map<String, RoleDataPermModel> dataPermModelMap = RoleDataPermHelper.loadDimData(this.getView(), permPageCacheUtil);
            //只有没有保存过业务维度，才进行设置
            if (CollectionUtils.isEmpty(dataPermModelMap)) {
                Map<String, RoleDataPermModel> dataPermMap = permPageCacheUtil.getDataPermMap();
                // Null models in the map are skipped so only existing entries get an empty group
                // map.
                for (RoleDataPermModel oldModel : dataPermMap.values()) {
                    if (null != oldModel) {
                        oldModel.setDimGroupMap(new HashMap<>());
                    }
                }
                permPageCacheUtil.setDataPerm(dataPermMap);
            }
            // viewstatus "0" marks the model as back in view mode after a successful save.
            setViewStatus(Boolean.TRUE);
            this.getModel().setValue("viewstatus", "0");
        }

    }

    /**
     * Applies view or edit mode and recomputes the user's rights on the role, writing
     * needValidateUseScope, hasModifyPerm and viewStatus into the page cache for the save check
     * and useScopeChanged.
     */
    private void setViewStatus(Boolean isViewStatus) {
        this.getView().setStatus(isViewStatus ? OperationStatus.VIEW : OperationStatus.EDIT);
        this.getModel().setValue("fieldshowsetup", isViewStatus);
        this.getModel().setValue("fieldshowrelated", isViewStatus);
        this.getView().setVisible(!isViewStatus, "btnsave", "btnpanel", "fieldpermbar");
        long currUserId = RequestContext.get().getCurrUserId();
        // Maps each admin group id of the current user to its long number; the ids test direct
        // ownership and the long numbers feed the top-group test.
        Map<Long, String> adminGroupInfos = HRRolePermHelper.queryUserAdminGroupInfos(currUserId);
        Set<Long> groupIds = adminGroupInfos.keySet();
        Set<String> longNumbers = Sets.newHashSet(adminGroupInfos.values());
        String longNumber = getModel().getDataEntity().getString("createadmingrp.longnumber");
        // Compares the long number of the role's create admin group with the user's group long
        // numbers through the helper.
        boolean topAdminGroupModify = HRRolePermHelper.isTopAdminGroupModify(longNumber, longNumbers);
        DynamicObject createAdminGroup = getModel().getDataEntity().getDynamicObject("createadmingrp");
        boolean noCreateAdminGroup = (null == createAdminGroup);
        // A role without a create admin group takes id 0 here, and noCreateAdminGroup alone
        // already grants modify rights below.
        long createAdminGroupId = noCreateAdminGroup ? 0 : createAdminGroup.getLong("id");
        boolean masterGroup = groupIds.contains(createAdminGroupId);
        boolean isSystem = HRStringUtils.equals(getPageCache().get("issystem"), "1");

        //使用范围和创建管理组界面，是否可编辑及编辑控制
        getPageCache().put("needValidateUseScope", String.valueOf(topAdminGroupModify || noCreateAdminGroup || masterGroup));
        // Short-circuit order means the database lookups in checkHasModifyPerm run only when
        // neither the missing create group nor direct ownership grants rights.
        boolean hasModifyPerm = noCreateAdminGroup || masterGroup || checkHasModifyPerm(groupIds) || topAdminGroupModify;
        // The modify button shows only in view mode, for a role not flagged system in the page
        // cache, and for a user with modify rights.
        getView().setVisible(isViewStatus && !isSystem && hasModifyPerm, "modify");

        getPageCache().put("hasModifyPerm", hasModifyPerm ? "1" : "0");
        // Clears the edit marker set by the node buttons so that beforeClosed no longer asks for
        // confirmation.
        if (isViewStatus) {
            RoleServiceHelper.removeEditStatus(getPageCache());
        }

        String viewStatus = isViewStatus ? "1" : "0";
        getPageCache().put("viewStatus", viewStatus);

        //控制创建角色的管理组的是否可编辑
        getView().setEnable(!isViewStatus && noCreateAdminGroup, "createadmingrp");

        //控制使用范围是否可编辑及使用范围tab是否显示
        getView().setEnable(!isViewStatus && (noCreateAdminGroup || masterGroup || topAdminGroupModify), "usescope");
        // Tab visibility does not depend on the mode, only on the same rights that allow editing
        // the use scope.
        getView().setVisible(noCreateAdminGroup || masterGroup || topAdminGroupModify, "tabpageap5");

        //更新维度页面状态
        NewRoleWizardHelper.showDimEntryCard(getView(),false, permPageCacheUtil);
        RoleServiceHelper.reloadDataPermContainer(getView());

        getView().setEnable(!isViewStatus, "list_fieldperm");

        RoleServiceHelper.showMember(this.getView());
    }

    /**
     * 配置功能、使用范围 校验是否有修改权限
     * @return 是否可编辑
     */
    private boolean checkCanModify() {
        // Recomputes the same rights as setViewStatus without touching the view; the
        // database-backed check is last, so its queries run only when the cheaper flags are all
        // false.
        long currUserId = RequestContext.get().getCurrUserId();
        Map<Long, String> adminGroupInfos = HRRolePermHelper.queryUserAdminGroupInfos(currUserId);
        Set<Long> groupIds = adminGroupInfos.keySet();
        Set<String> longNumbers = Sets.newHashSet(adminGroupInfos.values());
        String longNumber = getModel().getDataEntity().getString("createadmingrp.longnumber");
        boolean topAdminGroupModify = HRRolePermHelper.isTopAdminGroupModify(longNumber, longNumbers);
        DynamicObject createAdminGroup = getModel().getDataEntity().getDynamicObject("createadmingrp");
        boolean noCreateAdminGroup = (null == createAdminGroup);
        long createAdminGroupId = noCreateAdminGroup ? 0 : createAdminGroup.getLong("id");
        boolean masterGroup = groupIds.contains(createAdminGroupId);
        return noCreateAdminGroup || masterGroup || topAdminGroupModify || checkHasModifyPerm(groupIds);
    }

    /**
     * 检验是否有权限修改此角色。  即：该角色是否在自己创建角色角色范围，自己授权角色范围（可修改的）
     *
     * @return 是否有修改权限
     */
    private boolean checkHasModifyPerm(Set<Long> groupIds) {
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject createAdminGrp = dataEntity.getDynamicObject("createadmingrp");
        // A role without a create admin group can be modified by anyone who reaches this check.
        if (null == createAdminGrp) {
            return true;
        }

        // The role id comes from the form's custom parameters as a String; preOpenForm makes sure
        // it is present.
        String roleId = (String)getView().getFormShowParameter().getCustomParam(ROLE_ID);
        HRBaseServiceHelper openServiceHelper = new HRBaseServiceHelper("hrcs_roleopenscope");
        // First test: an open-scope record of this role whose admin group is one of the user's
        // groups.
        boolean openExists = openServiceHelper.isExists(new QFilter[]{new QFilter("roleid.id", "=", roleId).and("admingroup", "in", groupIds)});
        if (openExists) {
            return true;
        }

        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("hrcs_role");
        // Second test: the role has use scope "0" and was created by one of the user's groups.
        boolean privateExists = roleHelper.isExists(new QFilter[]{new QFilter("id", "=", roleId).and("usescope", "=", "0").and("createadmingrp", "in", groupIds)});
        if (privateExists) {
            return true;
        }

        HRBaseServiceHelper assignHelper = new HRBaseServiceHelper("hrcs_roleassignscope");
        // Last test: an assign-scope record for one of the user's groups that also has
        // ismodifiable "1"; without that flag an assign record grants no rights.
        boolean assignExists = assignHelper.isExists(new QFilter[]{new QFilter("roleid.id", "=", roleId).and("admingroup", "in", groupIds).and("ismodifiable", "=", "1")});
        return assignExists;
    }

    /**
     * Chooses how widely to notify after a save in three stages: a change in the set of dimensions
     * notifies everyone, a change in the intersection setting notifies by data property, otherwise
     * only a change in dimension values notifies.
     */
    private void notifyUser() {
        String roleId = (String)this.getView().getFormShowParameter().getCustomParam(ROLE_ID);
        // Dimension ids are flattened across all outer keys; for example, original {A, B} and
        // current {B, C} give a symmetric difference {A, C}, which is not empty, so notifyAll
        // runs.
        Set<String> originalDimIds = permPageCacheUtil.getOriginalHrBuCaDim().values().stream().flatMap(it -> it.keySet().stream()).collect(Collectors.toSet());
        Set<String> dimIds = permPageCacheUtil.getAssignedHrBuCaDim().values().stream().flatMap(it -> it.keySet().stream()).collect(Collectors.toSet());
        if (!Sets.symmetricDifference(originalDimIds, dimIds).isEmpty()) {
            LOGGER.info("Dim id is different.");
            PermNotifyService.notifyAll(roleId);
            return;
        }

        LOGGER.info("Dim id is same.");
        // roleInfo is the JSON written by updateRoleBaseInfo; its originalRoleIntersection went
        // through String.valueOf, so it is compared as text with the current model value.
        Map<String, String> roleInfo = SerializationUtils.fromJsonString(getPageCache().get("roleInfo"), Map.class);
        String originalRoleIntersection = roleInfo.get("originalRoleIntersection");
        String roleIntersection = (String)getModel().getValue("rolecbisintersection");
        // 如果维度值关系有改变，那么通知
        if (!originalRoleIntersection.equals(roleIntersection)) {
            PermNotifyService.notifyByDataProperty(roleId, "1");
            return;
        }

        LOGGER.info("Dim data property is same.");
        // A non-zero result from the diff check is treated as a change in dimension values; zero
        // means no notification in either branch below.
        int changeResult = DimChangeCheckService.checkDimDiff(this.getView());
        LOGGER.info("Dim data originalRoleIntersection:[{}], changeResult:[{}]", originalRoleIntersection, changeResult);
        // 如果维度值关系没有改变，那么判断维度值是否有改：

        // 如果维度值与维度值没有关系，维度值改变了，那么通知
        if ("1".equals(roleIntersection)) {
            if (changeResult != 0) {
                PermNotifyService.notifyAll(roleId);
            }
            // 如果维度值与维度值有关系，维度值改变了，那么通知数据权限变更
        } else if (changeResult != 0) {
            PermNotifyService.notifyByDataProperty(roleId, "0");
        }
    }

    private void addListener() {
        // Both helpers attach their own tree listeners before the plugin's buttons and search box
        // are wired.
        allFuncPermTreeUtil.initListener();
        userFuncPermTreeUtil.initListener();

        Button btnAddNode = this.getControl("btn_addnode");
        // After nodes are added, the steps run in order: the app cache is refreshed from the
        // helper's new perm data, the func perm list is cached, and only then are the cloud cards,
        // dimension cards and data permission container rebuilt from that cache.
        btnAddNode.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                userFuncPermTreeUtil.addFuncPermNode(null);
                cacheAssignedData();
                updateFuncPermData();
                showCloudEntryCard();

                //显示业务维度卡片
                NewRoleWizardHelper.showDimEntryCard(getView(),true,permPageCacheUtil);
                RoleServiceHelper.reloadDataPermContainer(getView());

                //编辑功能，改变状态为编辑状态
                RoleServiceHelper.setEditStatus(getPageCache());
            }
        });

        Button btnDelNode = this.getControl("btn_delnode");
        btnDelNode.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                // Works on the nodes checked in the assigned tree; with none checked the click
                // does nothing.
                List<Map<String, Object>> ids = funcPermTreeView.getTreeState().getCheckedNodes();
                if (CollectionUtils.isEmpty(ids)) {
                    return;
                }
                // Field permission entries are cleared before removeFuncPermNode runs, since
                // clearing resolves cloud nodes through the helper's node map.
                clearSelectedFieldCache(ids);
                userFuncPermTreeUtil.removeFuncPermNode(permPageCacheUtil, ids);
                cacheAssignedData();
                updateFuncPermData();
                showCloudEntryCard();

                //显示业务维度卡片
                NewRoleWizardHelper.showDimEntryCard(getView(),true,permPageCacheUtil);
                RoleServiceHelper.reloadDataPermContainer(getView());

                //编辑功能，改变状态为编辑状态
                RoleServiceHelper.setEditStatus(getPageCache());
            }
        });

        Search search = this.getControl("searchap");
        // Empty search text restores the full tree and drops the search-mode flag; any other text
        // sets the flag and searches within all HR cloud ids.
        search.addEnterListener(searchEnterEvt -> {
            String searchText = searchEnterEvt.getText();
            if (HRStringUtils.isEmpty(searchText)) {
                refreshAllFuncTreeView();
                permPageCacheUtil.remove("isSearchMode");
                getView().updateView("tree_allfunctionperm");
                return;
            }
            permPageCacheUtil.put("isSearchMode", "true");
            List<String> cloudIds = Arrays.asList(HRCloudServiceHelper.getAllHRCloudId().toArray(new String[]{}));
            allFuncPermTreeUtil.searchAllFuncPermTreeByText(searchText, "", cloudIds);
        });

        // Binds the assigned-tree controls to the view and page cache after all listeners are in
        // place.
        userFuncPermTreeUtil.initTreeViewCtrl(getView(), permPageCacheUtil, funcPermTreeView);
    }

    /**
     * Marks cached field permissions of removed function nodes as empty; the cache is a JSON map
     * keyed by app id and entity number joined with '@'.
     */
    private void clearSelectedFieldCache(List<Map<String, Object>> removeIds) {
        if (CollectionUtils.isEmpty(removeIds)) {
            return;
        }
        String jsonStr = getPageCache().get("fieldPermCache");
        if (StringUtils.isEmpty(jsonStr)) {
            return;
        }

        Map<String, UserRoleFieldPermInfo> fieldPermInfoMap = FieldPermInfoJsonUtil.fromJsonStr(jsonStr);
        //标志是否清除所有的字段权限
        boolean isClearAll = false;
        //应用id
        Set<String> toRemoveApps = Sets.newHashSetWithExpectedSize(16);
        //实体编码
        Set<String> toRemoveEntitys = Sets.newHashSetWithExpectedSize(16);
        for (Map<String, Object> map : removeIds) {
            String nodeId = (String)map.get("id");
            String[] nodeIdArr = nodeId.split("#");
            // The node type is the text after the last '#'; a FIRST node stands for the whole
            // tree, so everything is cleared and the loop stops.
            String nodeType = nodeIdArr[nodeIdArr.length - 1];
            if (HRStringUtils.equals(nodeType, "FIRST")) {
                isClearAll = true;
                break;
            }

            if (HRStringUtils.equals(nodeType, "cloud")) {
                Map<String, Map<String, String>> nodeMap = userFuncPermTreeUtil.getNodeMap();
                // A cloud node is expanded to its apps through the helper's node map; each child
                // key contributes the part before its first '#' as an app id.
                Map<String, String> subAppMap = nodeMap.get(nodeId);
                for (String appKey : subAppMap.keySet()) {
                    toRemoveApps.add(appKey.split("#")[0]);
                }
            } else if (HRStringUtils.equals(nodeType, "app")) {
                toRemoveApps.add(nodeIdArr[0]);
            } else if (HRStringUtils.equals(nodeType, "entity")) {
                // An entity node's number is the text between its first '|' and first '@'; for
                // example, "p#q|ent@z#entity" gives "ent".
                String entityNumber = nodeId.substring(nodeId.indexOf('|') + 1, nodeId.indexOf('@'));
                toRemoveEntitys.add(entityNumber);
            }
        }

        //需要清除的
        Set<String> toRemoveFieldPermKeys = Sets.newHashSetWithExpectedSize(16);
        for (Map.Entry<String, UserRoleFieldPermInfo> entry : fieldPermInfoMap.entrySet()) {
            String fieldPermKey = entry.getKey();
            String[] fieldPermKeys = fieldPermKey.split("@");
            // A cache key "app@entity" matches when part 0 is a removed app or part 1 a removed
            // entity, or when everything is cleared.
            if (isClearAll || toRemoveApps.contains(fieldPermKeys[0]) || toRemoveEntitys.contains(fieldPermKeys[1])) {
                toRemoveFieldPermKeys.add(fieldPermKey);
            }
        }

        // Matched entries keep their key but get the empty flag and an empty model list, so the
        // cache still records them as cleared rather than absent.
        for (String removeKey : toRemoveFieldPermKeys) {
            fieldPermInfoMap.get(removeKey).setEmptyFlag(true);
            fieldPermInfoMap.get(removeKey).setFieldPermModelList(Lists.newLinkedList());
        }

        getPageCache().put("fieldPermCache", SerializationUtils.toJsonString(fieldPermInfoMap));
    }

    /**
     * 重载已分配的云功能卡片
     *
     */
    private void showCloudEntryCard() {
        // The helper's maps are copied so that addRelatedNodeMap extends only these copies with
        // related nodes from the cached func perm data.
        Map<String, Map<String, String>> nodeMap = new HashMap<>(userFuncPermTreeUtil.getNodeMap());
        Map<String, Map<String, String>> parentMap = new HashMap<>(userFuncPermTreeUtil.getParentMap());
        NewRoleWizardHelper.addRelatedNodeMap(nodeMap, parentMap, permPageCacheUtil.getFuncPermDataList());
        LOGGER.info("Reload assigned with nodeMap:【{}】.", nodeMap);

        // The reloaded cloud-to-function assignment is used to fill the cards and then stored back
        // into the page cache.
        Map<String, Set<String>> assignedCloudBuCaFunc = HRRoleFunctionPermHelper.reloadAssignedBuCaFunc(nodeMap, parentMap,
                permPageCacheUtil);
        RoleServiceHelper.fillCloudEntryCard(this.getView(), assignedCloudBuCaFunc, permPageCacheUtil, parentMap);
        permPageCacheUtil.updateAssignedBuCaFunc(assignedCloudBuCaFunc);
    }

    /**
     * userFuncPermTreeUtil初始化完毕之后
     *
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        //角色编号和名称必填，校验成功才能保存
        getPageCache().put(VALIDATE_STATUS, "1");
        // Role base info is loaded before anything else because setViewStatus and the tree loading
        // below read the model fields it sets.
        RoleServiceHelper.initRoleTypeMulCombo(getView());
        //加载当次编辑的角色信息
        String roleId = (String)this.getView().getFormShowParameter().getCustomParam(ROLE_ID);
        // Order matters below: permissions must be loaded into the helper before cacheAssignedData
        // reads app ids from it, and the func perm list must be cached before it is stored as the
        // original list.
        updateRoleBaseInfo(roleId);
        //刷新所有菜单和项目树
        refreshAllFuncTreeView();
        // 从数据库加载权限信息
        loadPermInfo();
        //更新已分配应用实体缓存
        cacheAssignedData();
		/* 加载业务功能 */
        HrbuCaControlHelper.getBusinessFunction(roleId, this.getView(), true);
        // 更新角色功能权限数据
        updateFuncPermDataForRoleInit();
        // This snapshot of the role's permissions is kept as the original for later comparison.
        permPageCacheUtil.setOriginalFuncPermDataList(userFuncPermTreeUtil.getRolePerms());

        //初始化云卡片数据
        showCloudEntryCard();
        //加载业务维度数据
        DimensionHelper.loadRoleDimData(this.getView(), roleId, permPageCacheUtil);
        //加载数据权限（主子）
        RoleDataPermHelper.loadPermData(this.getView(), permPageCacheUtil);
        //页面初始化时，卡片默认只读态
        setViewStatus(Boolean.TRUE);
        //加载使用范围分录
        paintUseScopeTab();

        //更新应用及实体缓存
        RoleServiceHelper.setAssignedAppEntity(getAppIds(), userFuncPermTreeUtil.getNodeMap(), permPageCacheUtil);

        // 如果角色属性为系统角色，则不允许修改
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_PERM_ROLE);
        // Reads the issystem flag from perm_role; the flag cached here is read by later calls to
        // setViewStatus.
        DynamicObject role = helper.queryOne("issystem", roleId);
        boolean isSystem = role.getBoolean("issystem");
        if(isSystem) {
            getView().setVisible(Boolean.FALSE,"modify","btnsave");
            getPageCache().put("issystem", "1");
        }
    }

    /**
     * 创建管理组变更时，切换选中的使用范围tab页
     */
    private void setUseScopeTab() {
        // Uses the last tab recorded by tabSelected; tabpageap6 and tabpageap5 are exchanged, and
        // any other key is activated again as it is.
        String tabKey=getPageCache().get("tabKey");
        if (HRStringUtils.isNotEmpty(tabKey)){
            Tab tab=getView().getControl("tabap");
            if (HRStringUtils.equals("tabpageap6",tabKey))
                tab.activeTab("tabpageap5");
            else if (HRStringUtils.equals("tabpageap5",tabKey))
                tab.activeTab("tabpageap6");
            else
                tab.activeTab(tabKey);
        }

    }

    /**
     * 更新角色功能权限数据
     *
     */
    private List<Map<String, String>> updateFuncPermData() {
        // The allRelatedPerms map is read only for the log line; the cached list comes from the
        // helper's current perm data.
        Map<String, List<Map<String, String>>> allRelatedPerms = SerializationUtils
                .fromJsonString(permPageCacheUtil.get("allRelatedPerms"), Map.class);
        LOGGER.info("Prepare update func perm data. Got selected node map: {}, allRelatedPerms: {}.",
                userFuncPermTreeUtil.getNodeMap(), allRelatedPerms);
        List<Map<String, String>> curPermData = userFuncPermTreeUtil.getCurPermDataAll();
        LOGGER.info("Update func perm data: {}.", curPermData);
        permPageCacheUtil.updateFuncPermDataList(curPermData);
        return curPermData;
    }

    /**
     * 初始化时更新角色功能权限数据
     *
     */
    private List<Map<String, String>> updateFuncPermDataForRoleInit() {
        // Same as updateFuncPermData, but the list comes from the role's func perm data already in
        // the cache instead of from the tree helper.
        Map<String, List<Map<String, String>>> allRelatedPerms = SerializationUtils
                .fromJsonString(permPageCacheUtil.get("allRelatedPerms"), Map.class);
        LOGGER.info("Prepare update func perm data. Got selected node map: {}, allRelatedPerms: {}.",
                userFuncPermTreeUtil.getNodeMap(), allRelatedPerms);
        List<Map<String, String>> curPermData = permPageCacheUtil.getRoleFuncPermDataList();
        LOGGER.info("Update func perm data: {}.", curPermData);
        permPageCacheUtil.updateFuncPermDataList(curPermData);
        return curPermData;
    }

    /**
     * Copies the role's fields from both hrcs_role and perm_role, which share the role id, into
     * the model, and records the original values in the roleInfo cache for notifyUser.
     */
    private void updateRoleBaseInfo(String roleId) {
        HRBaseServiceHelper hrRoleHelper = new HRBaseServiceHelper("hrcs_role");
        HRBaseServiceHelper bosRoleHelper = new HRBaseServiceHelper(ENTITY_PERM_ROLE);
        DynamicObject hrRoleObj = hrRoleHelper.queryOne(roleId);
        DynamicObject bosRole = bosRoleHelper.queryOne(roleId);
        this.getModel().setValue("rolenumber", bosRole.getString("number"));
        this.getModel().setValue("rolename", bosRole.get("name"));
        this.getModel().setValue("roletype", bosRole.getString("roletype"));
        DynamicObject group = bosRole.getDynamicObject("group");
        if (group != null) {
            this.getModel().setValue("rolegroup", group.get("id"));
        }
        this.getModel().setValue("roleproperty", hrRoleObj.getString("property"));
        this.getModel().setValue("rolecbisintersection", hrRoleObj.getString("isintersection"));
        this.getModel().setValue("roleremark", bosRole.get("remark"));
        this.getModel().setValue("rolemodifier", bosRole.getDynamicObject("modifier"));
        this.getModel().setValue("rolemodifytime", bosRole.getDate("modifytime"));
        this.getModel().setValue("usescope", hrRoleObj.getString("usescope"));
        // A missing create admin group reads as id 0, so originCreateAdminGrp becomes "0" and the
        // create-group checks elsewhere treat the role as having none.
        long createAdminGrpId = hrRoleObj.getLong("createadmingrp.id");
        this.getModel().setValue("createadmingrp", createAdminGrpId);

        //保存创建管理组标记
        getPageCache().put("originCreateAdminGrp", createAdminGrpId > 0 ? "1" : "0");

        //对于角色基本属性，如果是“功能角色”，隐藏“角色维度值关系”卡片
        if (HRStringUtils.equals(hrRoleObj.getString("property"), "0")) {
            this.getView().setVisible(Boolean.FALSE, "rolecbisintersection");
        }

        Map<String, String> roleInfo = new HashMap(16);
        // Modifier id and modify time are recorded only when the role has a modifier.
        Optional.ofNullable(bosRole.getDynamicObject("modifier")).ifPresent(modifyItem -> {
            roleInfo.put("originalRoleModifier", String.valueOf(modifyItem.getLong("id")));
            roleInfo.put("originalRoleModifyTime", String.valueOf(bosRole.getDate("modifytime").toInstant().toEpochMilli()));
        });
        roleInfo.put("originalRoleName", bosRole.getString("name"));
        roleInfo.put("createadmingrp", String.valueOf(createAdminGrpId));
        roleInfo.put("originalRoleType", bosRole.getString("roletype"));
        roleInfo.put("originalRoleGroup", null == group ? null : group.getString("id"));
        roleInfo.put("originalRoleRemark", bosRole.getString("remark"));
        // String.valueOf keeps a missing intersection value as text so that the later equals call
        // in notifyUser has a non-null receiver.
        roleInfo.put("originalRoleIntersection", String.valueOf(hrRoleObj.getString("isintersection")));
        getPageCache().put("roleInfo", SerializationUtils.toJsonString(roleInfo));
    }

    /**
     * 已分配应用实体缓存
     *
     */
    private void cacheAssignedData() {
        // With no assigned apps the cached app set and app-entity map are left as they were.
        Set<String> appIds = getAppIds();
        if (CollectionUtils.isEmpty(appIds)) {
            return;
        }
        permPageCacheUtil.setAssignedAppSet(appIds);
        RoleServiceHelper.setAssignedAppEntity(appIds, userFuncPermTreeUtil.getNodeMap(), permPageCacheUtil);
    }

    private void loadPermInfo() {
        String roleId = (String)this.getView().getFormShowParameter().getCustomParam(ROLE_ID);
        // Loads the role's stored permissions into the user tree helper; getAppIds and
        // getRolePerms read from it afterwards.
        userFuncPermTreeUtil.loadRolePermFromDB(roleId);
    }

    /**
     * 加载所有权限项目树
     *
     */
    private void refreshAllFuncTreeView() {
        // Old nodes are removed first so that initTree does not add its nodes beside the existing
        // ones.
        allFuncPermTreeView.deleteAllNodes();
        allFuncPermTreeUtil.initTree(true);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        String fieldKey = evt.getProperty().getName();
        switch (fieldKey) {
            case "fieldshowsetup": {
                // Both show toggles rebuild the field tree through the helper and then restore the
                // focused field node.
                userFuncPermTreeUtil.fieldTreeShowSetUp(getView());
                checkedFieldPerm();
                break;
            }
            case "fieldshowrelated": {
                userFuncPermTreeUtil.fieldTreeShowSetUp(getView());
                checkedFieldPerm();
                break;
            }
            case "roleproperty":
                rolePropertyChanged(evt);
                break;
            case "rolename": {
                nameChanged(evt);
                break;
            }
            case "usescope":
                useScopeChanged();
                break;
            // Both use-scope entries share one handler, which tells them apart by the property
            // name.
            case "admingroup":
                adminGroupChanged(evt);
                break;
            case "admingroup1":
                adminGroupChanged(evt);
                break;
            // 变更控制使用范围tab显示
            case "createadmingrp":
                createAdminGroupChanged(evt);
                break;
            default:
                break;
        }


    }

    /**
     * 选择功能是可以将字段权限的节点展示在正确的位置，可以编辑
     */
    private void checkedFieldPerm() {
        // Restores the focus of the field-permission node cached as fieldperm_selectedNode after
        // the tree is rebuilt; with no cached node nothing happens.
        IPageCache pageCache = getView().getPageCache();
        Optional.ofNullable(pageCache.get("fieldperm_selectedNode")).ifPresent(it->{
            TreeNode node = SerializationUtils.fromJsonString(it, TreeNode.class);
            String nodeId = node.getId();
            String nodeParentId = node.getParentid();
            // 定位到父节点所在的云的节点：表单实体#appId@entityNumber
            // 取父节点的父节点的id
            userFuncPermTreeUtil.getNodeMap().entrySet().stream()
                    .filter(item -> item.getValue().containsKey(nodeParentId))
                    .map(Map.Entry::getKey)
                    .findAny().ifPresent(cloudNodeId ->{
                        TreeView fieldPermTree = this.getControl(TREE_FIELD);
                        fieldPermTree.expand(cloudNodeId);
                        fieldPermTree.focusNode(node);
                        fieldPermTree.treeNodeClick(nodeParentId, nodeId);
                        fieldPermTree.collapse(cloudNodeId);
            });
        });
    }

    private void createAdminGroupChanged(PropertyChangedArgs evt) {
        // 将使用范围tab设置为创建管理组
        setUseScopeTab();
    }

    /**
     * Use scope "0" moves the view off tabpageap5 or tabpageap6 to tabpageap.
     */
    private void useScopeChanged() {
        String useScope = (String)getModel().getValue("usescope");
        String tabKey = getPageCache().get("tabKey");
        if (HRStringUtils.equals("0", useScope) && (HRStringUtils.equals("tabpageap5", tabKey) || HRStringUtils.equals("tabpageap6", tabKey))) {
            Tab tabAp = getView().getControl("tabap");
            tabAp.activeTab("tabpageap");
        }
        //控制创建管理组的编辑状态
        String hasModifyPerm = getPageCache().get("hasModifyPerm");
        String originCreateAdminGrp = getPageCache().get("originCreateAdminGrp");
        // Create-group editability changes only for users with modify rights on a role that had no
        // create group when loaded.
        if (HRStringUtils.equals(hasModifyPerm, "1") && HRStringUtils.equals(originCreateAdminGrp, "0")) {
            if (HRStringUtils.equals(useScope, "0")) {
                getView().setEnable(true, "createadmingrp");
            } else if (HRStringUtils.equals(useScope, "1")) {
                // With scope "1" the field is editable only while no assign row has an admin
                // group; any other non-"0" scope uses the open-scope rows.
                int assignRows = (int) getModel().getDataEntity(true).getDynamicObjectCollection("assignentryentity").stream().filter(it -> it.getDynamicObject("admingroup1") != null).count();
                getView().setEnable(assignRows <= 0, "createadmingrp");
            } else {
                int openRows = (int) getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").stream().filter(it -> it.getDynamicObject("admingroup") != null).count();
                getView().setEnable(openRows <= 0, "createadmingrp");
            }
        }
    }

    private void adminGroupChanged(PropertyChangedArgs evt) {
        String name = evt.getProperty().getName();
        // Only the first change in the set is handled and its row index is used for the user
        // fields.
        ChangeData changeData = evt.getChangeSet()[0];
        DynamicObject adminGroup = (DynamicObject) changeData.getNewValue();
        int rowIndex = changeData.getRowIndex();
        // Clearing the admin group also clears the row's users; an assign row also resets
        // ismodifiable to "0".
        if (null == adminGroup) {
            if (HRStringUtils.equals(name, "admingroup")) {
                this.getModel().setValue("users", "", rowIndex);
            } else {
                this.getModel().setValue("users1", "", rowIndex);
                this.getModel().setValue("ismodifiable", "0", rowIndex);
            }
            return;
        }

        long adminGroupId = adminGroup.getLong("id");
        boolean noCreateAdminGrp = HRStringUtils.equals(getPageCache().get("originCreateAdminGrp"), "0");
        // The counts already include the row just changed, so selecting a group always gives at
        // least 1 and disables createadmingrp.
        int openRows = (int) getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").stream().filter(it -> it.getDynamicObject("admingroup") != null).count();
        int assignRows = (int) getModel().getDataEntity(true).getDynamicObjectCollection("assignentryentity").stream().filter(it -> it.getDynamicObject("admingroup1") != null).count();
        if (HRStringUtils.equals(name, "admingroup")) {
            this.getModel().setValue("users", HRRolePermHelper.queryAdminGrpUsers(adminGroupId), rowIndex);
            getView().setEnable(openRows <= 0 && noCreateAdminGrp, "createadmingrp");
        } else {
            this.getModel().setValue("users1", HRRolePermHelper.queryAdminGrpUsers(adminGroupId), rowIndex);
            getView().setEnable(assignRows <= 0 && noCreateAdminGrp, "createadmingrp");
        }
    }

    /**
     * 已分配功能权限的应用id
     */
    private Set<String> getAppIds() {
        // Collects appId from every row of the helper's current perm data; repeated app ids
        // collapse into one set entry.
        List<Map<String, String>> dataLists = userFuncPermTreeUtil.getCurPermDataAll();
        return dataLists.stream().map(data -> data.get("appId")).collect(Collectors.toSet());
    }

    /**
     * 离开界面释放互斥锁
     */
    @Override
    public void pageRelease(EventObject evt) {
        // Releases the view's mutex when the page is released, including the lock taken by the
        // modify button.
        super.pageRelease(evt);
        //释放修改角色互斥锁
        MutexHelper.release(this.getView());
    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        // editStatus is set by the node add and remove buttons and cleared by setViewStatus in
        // view mode; when present, closing is cancelled and a Yes/No confirm is shown.
        String editStatus = getPageCache().get("editStatus");
        if (!HRStringUtils.isEmpty(editStatus)) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close",
                    this);
            this.getView()
                    .showConfirm(
                            ResManager.loadKDString("数据已经改变，是否继续退出？", "RoleFuntionAssignEdit_12", "hrmp-hrcs-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                            confirmCallBacks);
            evt.setCancel(true);
        }
        // The page's session entry is removed whether or not closing was cancelled.
        SessionManager.getCurrent().remove(this.getView().getPageId());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Dispatches on the callback id given when the confirm was shown; results other than Yes
        // leave the form open.
        String callBackId = event.getCallBackId();
        int result = event.getResult().getValue();
        IFormView view = this.getView();
        switch (callBackId) {
            case "continue_close": {
                if (MessageBoxResult.Yes.getValue() == result) {
                    SessionManager.getCurrent().remove(this.getView().getPageId());
                    PermFormCommonUtil.closeClientForm(view);
                }
                break;
            }
            case "doNotSave": {
                if (MessageBoxResult.Yes.getValue() == result) {
                    //数据权限页不存储，直接保存
                    permPageCacheUtil.setDoNotSaveDimGrp();
                    SaveRoleServiceHelper.clearDataPermMap(permPageCacheUtil);
                    doSaveRole();

                    String tabKey = permPageCacheUtil.get("tabKey");
                    if (HRStringUtils.isNotEmpty(tabKey)){
                        Tab tabAp = getView().getControl("tabap");
                        tabAp.activeTab(tabKey);
                    }
                }
                break;
            }
            // The property-change confirm is handled by handlePropertyChange, which reverts only
            // on Cancel.
            case "callBackPropertyChange":
                handlePropertyChange(result);
                break;
            default:
                break;
        }
    }

    //保存前校验
    private boolean validateBeforeSave() {
        // 角色类型
        Object value = getModel().getValue("roletype");
        // roletype is stored as a comma-separated string; an unset value fails at once.
        if (value == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("“角色类型”字段请至少选中一种。", "RoleFuntionAssignEdit_20", "hrmp-hrcs-formplugin", new Object[0]));
            return false;
        }
        String[] types = value.toString().split(",");
        // Empty pieces from leading, trailing or doubled commas are not counted; for example
        // ",1,2,3,4,5,6," counts 6 and fails the limit of 5.
        int size = (int)Arrays.stream(types).filter(HRStringUtils::isNotEmpty).count();
        if (size > 5) {
            this.getView().showErrorNotification(ResManager.loadKDString("“角色类型”长度过长，建议勾选不超过5项。", "RoleFuntionAssignEdit_21", "hrmp-hrcs-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Every tab selection is recorded so that later saves and use-scope changes can return to
        // it.
        String tabKey = tabSelectEvent.getTabKey();
        // 记录tab点击顺序
        getPageCache().put("tabKey", tabKey);
        //切换到业务维度tab时，维度值有变化则刷新
        if (HRStringUtils.equals("tabpageap2", tabKey)) {
            //对比是否加载的新的维度值，来决定是否刷新业务维度的值
            Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim = permPageCacheUtil.getAssignedHrBuCaDim();
            Map<String, Map<String, Map<String, Object>>> originalHrBuCaDim = permPageCacheUtil.getOriginalHrBuCaDim();
            // The dimension container is reloaded only when the assigned map differs from the
            // original; the original is then set equal to it, so the next visit without changes
            // skips the reload.
            MapDifference<String, Map<String, Map<String, Object>>> assignDiff = Maps.difference(assignedHrBuCaDim, originalHrBuCaDim);
            if (!assignDiff.areEqual()) {
                RoleServiceHelper.reloadDataPermContainer(this.getView());
                permPageCacheUtil.setOriginalHrBuCaDim(permPageCacheUtil.getAssignedHrBuCaDim());
            }
        }
    }

    private void paintUseScopeTab() {
        // The useScopeLoaded flag makes this run once per page, so later calls keep any rows the
        // user has edited.
        String useScopeLoaded=permPageCacheUtil.get("useScopeLoaded");
        if (HRStringUtils.isNotEmpty(useScopeLoaded)){
            return;
        }

        String useScope=(String)getModel().getValue("usescope");
        String roleId = (String)this.getView().getFormShowParameter().getCustomParam(ROLE_ID);
        // Scope "1" reads assign-scope records with their modifiable flag into the assign entry,
        // and scope "2" reads open-scope records into the open entry; scope "0" loads no rows.
        if (HRStringUtils.equals("1",useScope)){
            HRBaseServiceHelper serviceHelper=new HRBaseServiceHelper("hrcs_roleassignscope");
            DynamicObject[] dynamicObjects=serviceHelper.query("admingroup,ismodifiable",new QFilter[]{new QFilter("roleid","=",roleId)});
            getModel().beginInit();
            // The entry is assumed empty, so each new row's index matches the index of its query
            // result.
            for (int index=0;index<dynamicObjects.length;index++){
                getModel().createNewEntryRow("assignentryentity");
                long adminGroupId=dynamicObjects[index].getLong("admingroup.id");
                getModel().setValue("admingroup1",adminGroupId,index);
                // Users are filled directly here, inside beginInit and endInit, instead of through
                // adminGroupChanged.
                getModel().setValue("users1",HRRolePermHelper.queryAdminGrpUsers(adminGroupId),index);
                getModel().setValue("ismodifiable",dynamicObjects[index].getString("ismodifiable"),index);
            }
            getView().updateView("assignentryentity");
            getModel().endInit();

        }else if (HRStringUtils.equals("2",useScope)){
            HRBaseServiceHelper serviceHelper=new HRBaseServiceHelper("hrcs_roleopenscope");
            DynamicObject[] dynamicObjects=serviceHelper.query("admingroup",new QFilter[]{new QFilter("roleid","=",roleId)});
            getModel().beginInit();
            for (int index=0;index<dynamicObjects.length;index++){
                getModel().createNewEntryRow("entryentity");
                long adminGroupId=dynamicObjects[index].getLong("admingroup.id");
                getModel().setValue("admingroup",adminGroupId,index);
                getModel().setValue("users",HRRolePermHelper.queryAdminGrpUsers(adminGroupId),index);
            }
            getView().updateView("entryentity");
            getModel().endInit();

        }
        permPageCacheUtil.put("useScopeLoaded", "1");
    }

    private void handlePropertyChange(int result) {
        // On Cancel the old property value is written back, and the REVERT flag tells
        // rolePropertyChanged to treat that change as a restore.
        HRPageCache cache = new HRPageCache(this.getView());
        // 在提示框点击取消时，将角色基本属性改回原值
        if(result == MessageBoxResult.Cancel.getValue()) {
            String property = cache.get(ROLE_PROPERTY_OLD_VALUE, String.class);
            cache.put(REVERT, "true");
            this.getModel().setValue("roleproperty", property);
        }
    }

    private void rolePropertyChanged(PropertyChangedArgs e) {
        // 存在editFlag标记时忽略角色基本属性的变更
        Object editFlag = this.getView().getFormShowParameter().getCustomParam("editFlag");
        if (Objects.nonNull(editFlag)) {
            return;
        }
        ChangeData changeData = e.getChangeSet()[0];
        String oldValueTmp = changeData.getOldValue().toString();
        String newValueTmp = changeData.getNewValue().toString();
        HRPageCache cache = new HRPageCache(this.getView());

        String oldValue = cache.get(ROLE_PROPERTY_OLD_VALUE, String.class);
        String revert = cache.get(REVERT, String.class);
        // A change back to the saved old value while REVERT is set is the undo from
        // handlePropertyChange; both cache keys are cleared and nothing else happens.
        if (HRStringUtils.equals(newValueTmp, oldValue) && HRStringUtils.isNotEmpty(revert)) {
            cache.remove(ROLE_PROPERTY_OLD_VALUE);
            cache.remove(REVERT);
            return;
        }
        cache.put(ROLE_PROPERTY_OLD_VALUE, oldValueTmp);
        // Moving to property "0" is refused when any member of the role has customenable 1; the
        // property is set back to "1" after editFlag is set, so that reset returns early above.
        if (HRStringUtils.equals(newValueTmp, "0")) {
            String roleId = (String)this.getView().getFormShowParameter().getCustomParam(ROLE_ID);
            DynamicObject[] userInfoByRole = RoleMemberAssignServiceHelper.getUserInfoByRole(roleId);
            for (DynamicObject dynamicObject : userInfoByRole) {
                if (1 == dynamicObject.getInt("customenable")) {
                    this.getView()
                            .showTipNotification( ResManager.loadKDString("角色存在自定义数据范围的成员数据，不允许修改", "RoleModifyEdit_9", "hrmp-hrcs-formplugin", new Object[0]));
                    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                    formShowParameter.setCustomParam("editFlag", false);
                    this.getModel().setValue("roleproperty", "1");
                    return;
                }
            }
            // 隐藏多维度条件界面，并重置维度值关系
            this.getView().setVisible(Boolean.FALSE, "rolecbisintersection");
            this.getModel().setValue("rolecbisintersection", "0");
            
        }else {
            this.getView().setVisible(Boolean.TRUE, "rolecbisintersection");
            this.getModel().setValue("rolecbisintersection", "0");
        }
    }

    private void nameChanged(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        // The current language's name is found by its localeid in the old collection, and the new
        // value is taken from the same index in the new collection.
        String local = RequestContext.get().getLang().name();
        LocaleDynamicObjectCollection oldValuesTmp = (LocaleDynamicObjectCollection)changeData.getOldValue();
        LocaleDynamicObjectCollection newValuesTmp = (LocaleDynamicObjectCollection)changeData.getNewValue();
        String oldValue = null;
        String newValue = null;
        for (int i = 0; i < oldValuesTmp.size(); i++) {
            DynamicObject tempOld = oldValuesTmp.get(i);
            if (HRStringUtils.equals(tempOld.getString("localeid"), local)) {
                DynamicObject tempNew = newValuesTmp.get(i);
                oldValue = tempOld.getString("rolename");
                newValue = tempNew.getString("rolename");
                break;
            }
        }

        // When the current language's name is unchanged, other languages' edits are neither
        // trimmed nor checked.
        if (HRStringUtils.equals(oldValue, newValue)) {
            return;
        }

        // Writes the trimmed name back before checking it, so surrounding spaces are not part of
        // the stored name.
        this.getModel().setValue("rolename", this.getModel().getValue("rolename").toString().trim());
        handleNameChanged();
    }

    /**
     * 角色名称校验不能重复
     */
    private void handleNameChanged() {
        // The code treats a true result from checkNameExist as passing; an empty name or a false
        // result writes validateStatus "0", which blocks saving.
        OrmLocaleValue name = (OrmLocaleValue)this.getModel().getValue("rolename");
        String roleId = (String)this.getView().getFormShowParameter().getCustomParam(ROLE_ID);
        String msg = ResManager.loadKDString("角色名称已存在", "RoleModifyEdit_7", "hrmp-hrcs-formplugin", new Object[0]);
        FieldTip tip;
        if (HRStringUtils.isEmpty(name.getLocaleValue())) {
            msg = getRoleNameEmptyMsg();
            tip = showValidateTip(false, msg, "rolename");
            getPageCache().put(VALIDATE_STATUS,"0");
        } else if (RoleServiceHelper.checkNameExist(roleId, name.getLocaleValue())) {
            //修改角色或者新增并保存后，修改此字段都会走此流程
            tip = showValidateTip(true, null, "rolename");
            getPageCache().put(VALIDATE_STATUS,"1");
        } else {
            tip = showValidateTip(false, msg, "rolename");
            getPageCache().put(VALIDATE_STATUS,"0");
        }
        getView().showFieldTip(tip);
    }

    /**
     * 构造字段校验提示，校验失败时同时弹出提示信息
     */
    private FieldTip showValidateTip(boolean isHide, String msg, String field) {
        // A successful tip carries no message; a failed tip carries the message and also shows it
        // as a notification.
        FieldTip fieldTip = new FieldTip();
        fieldTip.setSuccess(isHide);
        fieldTip.setFieldKey(field);
        if (!isHide) {
            fieldTip.setTip(msg);
            this.getView().showTipNotification(msg);
        }
        return fieldTip;
    }

    /**
     * 添加校验失败的字段提示
     */
    private void addTip(List<FieldTip> list, String msg, String fieldName) {
        // Builds a failed tip, which also shows its message, and adds it to the list shown at once
        // by the caller.
        FieldTip fieldTip = showValidateTip(false, msg, fieldName);
        list.add(fieldTip);
    }

    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        DynamicObject dataEntity = getModel().getDataEntity(true);

        // The role group list is limited to ids found in hrcs_rolegrp.
        if (HRStringUtils.equals(fieldKey, "rolegroup")) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_rolegrp");
            QFilter[] filters = new QFilter[1];
            filters[0] = QFilter.isNotNull("id");
            DynamicObject[] roleGroups = helper.queryOriginalArray("id", filters);
            List<String> idList = Lists.newArrayListWithExpectedSize(roleGroups.length);
            for (DynamicObject roleGroup : roleGroups) {
                idList.add(roleGroup.getString("id"));
            }
            QFilter idFilter = new QFilter("id", "in", idList);
            showParameter.getListFilterParameter().getQFilters().add(idFilter);

        } else if (HRStringUtils.equals(fieldKey, "createadmingrp")) {
            // The create admin group list is limited to the current user's admin groups.
            Set<Long> userAdminGroups = HRRolePermHelper.queryUserAdminGroups(RequestContext.get().getCurrUserId());
            QFilter filter = new QFilter("id", "in", userAdminGroups);
            showParameter.getListFilterParameter().getQFilters().add(filter);

        } else if (HRStringUtils.equals("admingroup", fieldKey)) {
            // Starts from the helper's admin group filter and excludes groups already chosen in
            // other rows of the same entry; for example, rows with groups 10 and 12 hide ids 10
            // and 12.
            QFilter filter = HRRolePermHelper.buildAdminGroupFilter(dataEntity);
            Set<Long> selectedIds = dataEntity.getDynamicObjectCollection("entryentity").stream()
                    .filter(it -> it.getDynamicObject("admingroup") != null)
                    .map(it -> it.getLong("admingroup.id")).collect(Collectors.toSet());
            if (selectedIds.size() > 0) {
                filter.and("id", "not in", selectedIds);
            }
            // setFilter is used here, while the two branches above add filters to the existing
            // list.
            showParameter.getListFilterParameter().setFilter(filter);

        } else if (HRStringUtils.equals("admingroup1", fieldKey)) {
            QFilter filter = HRRolePermHelper.buildAdminGroupFilter(dataEntity);
            Set<Long> selectedIds = dataEntity.getDynamicObjectCollection("assignentryentity").stream()
                    .filter(it -> it.getDynamicObject("admingroup1") != null)
                    .map(it -> it.getLong("admingroup1.id")).collect(Collectors.toSet());
            if (selectedIds.size() > 0) {
                filter.and("id", "not in", selectedIds);
            }
            showParameter.getListFilterParameter().setFilter(filter);
        }
    }

    /**
     * 判断角色是否被禁用
     *
     * @return 是否被禁用
     */
    private boolean checkRoleForBidden() {
        // A role counts as disabled when its perm_role record exists with enable "0"; a missing
        // record returns false.
        String roleId = (String)this.getView().getFormShowParameter().getCustomParam(ROLE_ID);
        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper(ENTITY_PERM_ROLE);
        return roleHelper.isExists(new QFilter("id", "=", roleId).and("enable", "=", "0"));
    }
}
