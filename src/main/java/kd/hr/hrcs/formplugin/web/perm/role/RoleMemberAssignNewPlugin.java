/*
 * Lists the members assigned to one role and lets the user add, remove and set them up; the role
 * comes from the "roleId" custom parameter, and "roleProperty" and "viewStatus" shape the view.
 * Before binding, showMember rebuilds the member entry from the user-role relations. Adding passes
 * the checks in beforeItemClick, opens the permission-file list in itemClick, and handles the
 * selection in closedCallBack. That selection is saved at once or sent to a detail form. Forms
 * opened here close with the "assigndetail" callback, which calls showMember again, so the grid is
 * rebuilt after every change made elsewhere.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.service.perm.RoleService;
import kd.hr.hrcs.bussiness.servicehelper.PermFilesServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRPermServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignSaveService;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.util.PermRoleUtil;

/**
 * 角色成员分配插件类
 */
public class RoleMemberAssignNewPlugin extends HRDynamicFormBasePlugin {

    // 成员分录
    private static final String MEMBERENTRY = "memberentry";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the advcontoolbarap toolbar is registered, so its buttons are the only items that
        // reach beforeItemClick and itemClick.
        super.addItemClickListeners(new String[] {"advcontoolbarap"});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 支持有效期
        boolean enableTime = RoleMemberAssignServiceHelper.enablePermValidateTime();
        // 启用自定义属性
        String customEnable = (String) this.getView().getFormShowParameter().getCustomParam("roleProperty");
        String viewStatus = (String) getView().getFormShowParameter().getCustomParam("viewStatus");
        // Only the exact string "1" enables the toolbar; a missing parameter gives false and hides
        // it.
        Boolean viewEnable = HRStringUtils.equals("1", viewStatus);
        // viewStatus 为 1 时才显示工具栏
        getView().setVisible(viewEnable, new String[] {"advcontoolbarap"});
        // Validity columns follow the global setting, while the custom-property column needs
        // roleProperty to be exactly "1".
        this.showMember(enableTime, "1".equals(customEnable));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // The deleted member rows are removed on the server before the entry rows leave the grid,
        // so a failed delete keeps them visible.
        if ("deleteentry".equals(operateKey)) {
            DynamicObjectCollection coll = this.getModel().getEntryEntity(MEMBERENTRY);
            EntryGrid eg = (EntryGrid) this.getControl(MEMBERENTRY);
            int[] selectRows = eg.getSelectRows();
            // Each selected row adds its permission file id to a set, so repeated files collapse.
            // It also maps its relation id to its dataproperty value, letting the service handle
            // each relation with its own custom setting.
            Map<Long, String> relationAndCustom = Maps.newHashMapWithExpectedSize(selectRows.length);
            Set<Long> permFileIds = Sets.newHashSetWithExpectedSize(selectRows.length);
            for (int index : selectRows) {
                DynamicObject member = coll.get(index);
                permFileIds.add(member.getLong("permfileid"));
                relationAndCustom.put(member.getLong("userrolerelateid"), member.getString("dataproperty"));
            }
            boolean result = RoleMemberAssignSaveService.deleteRoleMember(this.getRoleId(), permFileIds, relationAndCustom);
            // A false result cancels the operation, so the grid keeps the rows the server did not
            // delete.
            if (!result) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("删除失败！", "RoleMemberAssignNewPlugin_0",
                    "hrmp-hrcs-formplugin", new Object[0]));
            }
        } else if ("donothing_setup".equals(operateKey)) {
            // 获取当前行的记录
            int rowIndex = this.getModel().getEntryCurrentRowIndex(MEMBERENTRY);
            DynamicObject dy = getModel().getEntryRowEntity(MEMBERENTRY, rowIndex);
            FormShowParameter fsp = new FormShowParameter();
            Long userRoleRelateId = dy.getLong("userrolerelateid");
            HRBaseServiceHelper relateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
            // The relation may have been removed since the grid was filled. The message is tied to
            // the "relatNoExistBackId" callback, and confirmCallBack then refreshes the whole
            // view.
            if (!relateHelper.isExists(userRoleRelateId)) {
                this.getView().showMessage(ResManager.loadKDString("当前分配记录已取消，将刷新当前页面", "RoleMemberAssignNewPlugin_7",
                    "hrmp-hrcs-formplugin", new Object[0]), MessageTypes.Default,new ConfirmCallBackListener("relatNoExistBackId", this));
                return;
            }
            Map<String, Object> params = new HashMap(16);
            params.put("roleId", this.getRoleId());
            params.put("roleProperty", this.getView().getFormShowParameter().getCustomParam("roleProperty"));
            params.put("isUpdate", "1");
            params.put("relationId", userRoleRelateId);
            params.put("isforbidden", dy.get("isforbidden"));
            // 本人设置
            Long userId = PermFilesServiceHelper.getUserIdByPermFile(dy.getLong("permfileid"));
            // When the row's permission file belongs to the current user, the detail form is told
            // this is the user's own setup.
            if (RequestContext.get().getCurrUserId() == userId) {
                params.put("setupMyself", "true");
            }
            // 合并原页面的自定义参数
            Map<String, Object> originalCustParams = this.getView().getFormShowParameter().getCustomParams();
            // The original custom parameters are added last, so any key they share with the ones
            // set above, such as isUpdate or relationId, takes the original value.
            params.putAll(originalCustParams);
            fsp.setCustomParams(params);
            fsp.setFormId("hrcs_rolememassigndetail");
            // The page id joins role id, relation id, row creation time and this page's id with
            // "|", for example "R|42|time|P", so each assignment row gets its own detail page id.
            String newPageId = this.getRoleId() + "|" + userRoleRelateId + "|" + dy.get("createtime") + "|" + this.getView().getPageId();
            fsp.setPageId(newPageId);
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Closing the detail form returns with "assigndetail", which rebuilds the member grid.
            fsp.setCloseCallBack(new CloseCallBack(this, "assigndetail"));
            this.getView().showForm(fsp);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the callback raised for a missing relation refreshes the view.
        if(StringUtils.equals("relatNoExistBackId", messageBoxClosedEvent.getCallBackId())) {
            this.getView().updateView();
        }
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // The disabled-role check runs first and stops every toolbar item, not only add and
        // delete.
        if (this.checkRoleForBidden()) {
            this.getView().showTipNotification(ResManager.loadKDString("该角色为禁用状态，不允许修改角色",
                "RoleMemberAssignNewPlugin_5", "hrmp-hrcs-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        if ("add".equals(itemKey)) {
            // 角色详情分配成员加锁
            RoleMemberAssignServiceHelper.roleAssignMembHandleLock(this.getView());
            boolean roleModifyDataLock = RoleMemberAssignServiceHelper.isMutexDataLock(RoleServiceHelper.getRoleId(this.getView()),
                    "perm_role", "modify");
            // This branch cancels the click but does not return, so the permission check below
            // still runs and can show a second message.
            if(roleModifyDataLock) {
                this.getView().showTipNotification(ResManager.loadKDString("当前角色在修改中，不允许分配成员",
                    "RoleMemberAssignNewPlugin_1", "hrmp-hrcs-formplugin", new Object[0]));
                evt.setCancel(true);
            }
            // 校验当前用户的分配功能权限
            boolean hasRight = PermissionServiceHelper.checkPermission(RequestContext.get()
                .getCurrUserId(), "hrcs", "hrcs_rolequery", "80513208000000ac");
            if (!hasRight) {
                this.getView().showErrorNotification(ResManager.loadKDString("您没有通用角色“分配”操作的功能权限。",
                    "RoleMemberAssignNewPlugin_3", "hrmp-hrcs-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        } else if ("delete".equals(itemKey)) {
            //当前用户
            boolean hasRight = PermissionServiceHelper.checkPermission(RequestContext.get()
                .getCurrUserId(), "hrcs", "hrcs_rolequery", "80513208000000ac");
            if (!hasRight) {
                this.getView().showErrorNotification(ResManager.loadKDString("您没有通用角色“分配”操作的功能权限。",
                    "RoleMemberAssignNewPlugin_3", "hrmp-hrcs-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // The list opens only for add, after beforeItemClick has let the click through.
        if ("add".equals(itemKey)) {
            this.openPermFileF7();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // 支持有效期
        boolean enableTime = RoleMemberAssignServiceHelper.enablePermValidateTime();
        // 启用自定义属性
        String customEnable = (String) this.getView().getFormShowParameter().getCustomParam("roleProperty");
        // 选择框基础资料返回
        if ("permFileF7".equals(actionId)) {
            // 释放当前角色的锁
            RoleServiceHelper.releaseLock(this.getView());
            ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if (!ObjectUtils.isEmpty(returnData)) {
                // 选中的权限档案Id
                Object[] keys = returnData.getPrimaryKeyValues();
                // The selected primary keys are converted to Long permission file ids for the
                // detail forms below.
                List<Long> permFileIds = Arrays.asList(PermRoleUtil.convertArray(Long.class, keys));
                // With custom properties off and no validity periods, members are saved here
                // without a form. The start is now and the end is 36 months later, so a member
                // assigned today stays valid for three years.
                if (!"1".equals(customEnable) && !enableTime) {
                    // 分配人员
                    Date date = new Date();
                    // 将当前时间向后递增三年，作为分配人员的有效期
                    Date endDate = PermRoleUtil.dateIncreaseByMonth(date, 36);
                    RoleMemberAssignSaveService.saveRoleMember(PermRoleUtil.convertArray(Long.class, keys), this.getRoleId(), date, endDate);
                    this.showMember(false, false);
                } else {
                    // Otherwise the choice is finished on another form, and its close callback
                    // refreshes the grid.
                    Map<String, Object> params = new HashMap(16);
                    params.put("roleId", this.getRoleId());
                    params.put("roleProperty", customEnable);
                    params.put("permFileIds", permFileIds);
                    FormShowParameter fsp = new FormShowParameter();
                    Map<String, Object> originalCustParams = this.getView().getFormShowParameter().getCustomParams();
                    fsp.setCloseCallBack(new CloseCallBack(this, "assigndetail"));
                    // As in setup, the original custom parameters are added after the new ones and
                    // win on shared keys.
                    params.putAll(originalCustParams);
                    fsp.setCustomParams(params);
                    // Validity only, with custom properties off, opens the batch validity form;
                    // any case with custom properties on opens the assignment detail form.
                    if (!"1".equals(customEnable) && enableTime) {
                        fsp.setFormId("hrcs_batchsetvalidity");
                    } else {
                        fsp.setFormId("hrcs_rolememassigndetail");
                    }
                    fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(fsp);
                }
                // A success log entry is written once per non-empty selection, in both the
                // direct-save and form branches.
                RoleService.commonWriteLog4Success(ResManager.loadKDString("确定", "RoleMemberAssignNewPlugin_4",
                    "hrmp-hrcs-formplugin", new Object[0]), "hrcs_userpermfile", "15NPDX/GJFOO");
            }
        } else if ("assigndetail".equals(actionId)) {
            // A return from either detail form rebuilds the grid with the current settings.
            this.showMember(enableTime, "1".equals(customEnable));
        }
    }

    // ----------------------------------------------------- private method -----------------------------------------------------

    /**
     * 成员信息展示
     */
    private void showMember(boolean enableTime, boolean custom) {
        // 获取角色Id
        String roleId = this.getRoleId();
        // Without a role id nothing is shown, and the column visibility below is left unchanged.
        if (HRStringUtils.isEmpty(roleId)) {
            return;
        }
        // 不考虑有效期
        if (!enableTime) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"validstart", "validend"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] {"validstart", "validend"});
        }
        // 不考虑自定义属性
        if (!custom) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"dataproperty"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] {"dataproperty"});
        }
        // 查询用户角色关系记录
        DynamicObject[] relations = RoleMemberAssignServiceHelper.getUserInfoByRole(roleId);
        HRBaseServiceHelper userServiceHelper = new HRBaseServiceHelper("bos_user");
        if (!ObjectUtils.isEmpty(relations)) {
            EntryGrid eg = (EntryGrid) this.getControl(MEMBERENTRY);
            // Any previous selection is dropped before the rows are rebuilt, so old row indexes do
            // not carry over to the new rows.
            eg.selectRows(-1);
            // The entry is emptied and recreated with one row per relation. The rows are filled
            // between beginInit and endInit, and then only the member entry is refreshed in the
            // view.
            this.getModel().beginInit();
            this.getModel().deleteEntryData(MEMBERENTRY);
            this.getModel().batchCreateNewEntryRow(MEMBERENTRY, relations.length);
            for (int index = 0; index < relations.length; index++) {
                DynamicObject relation = relations[index];
                // A relation without a user gets an empty bos_user object, so the name, number and
                // picture reads below do not fail on null; the permission file is read without
                // such a guard.
                DynamicObject tempUserDynamicObject = Optional.ofNullable(relation.getDynamicObject("user"))
                                               .orElseGet(userServiceHelper::generateEmptyDynamicObject);
                DynamicObject tempPermDynamicObject = relation.getDynamicObject("permfile");
                this.getModel().setValue("picturefield", tempUserDynamicObject.getString("picturefield"), index);
                this.getModel().setValue("membername", tempUserDynamicObject.getLocaleString("name"), index);
                this.getModel().setValue("membernumber", tempUserDynamicObject.getString("number"), index);
                this.getModel().setValue("isforbidden", tempUserDynamicObject.getString("isforbidden"), index);
                this.getModel().setValue("userrolerelateid", relation.getLong("id"), index);
                this.getModel().setValue("permfileid", tempPermDynamicObject.getLong("id"), index);
                this.getModel().setValue("hrbu", tempPermDynamicObject.getLocaleString("org.name"), index);
                this.getModel().setValue("dataproperty", relation.getString("customenable"), index);
                this.getModel().setValue("createtime", PermRoleUtil.date2LocalTime(relation.getDate("createtime")), index);
                this.getModel().setValue("creatorname", relation.getLocaleString("creator.name"), index);
                // Validity dates are copied only when the columns are visible; otherwise those
                // cells stay empty.
                if (enableTime) {
                    this.getModel().setValue("validstart", relation.getDate("validstart"), index);
                    this.getModel().setValue("validend", relation.getDate("validend"), index);
                }
            }
            this.getModel().endInit();
            this.getView().updateView(MEMBERENTRY);
        }
    }

    /**
     * 获取roleId
     */
    private String getRoleId() {
        String roleId = (String) this.getView().getFormShowParameter().getCustomParam("roleId");
        // Null or empty when the "roleId" custom param is missing; showMember then shows nothing.
        return roleId;
    }

    /**
     * 判断当前角色是否为禁用状态
     */
    private boolean checkRoleForBidden () {
        // 角色id
        String roleId = (String) this.getView().getFormShowParameter().getCustomParam("roleId");
        // Unlike getRoleId, this reads the role id directly and queries perm_role on every toolbar
        // click.
        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("perm_role");
        // True only when a role with this id exists and has enable "0". A missing or unknown id
        // gives false.
        return roleHelper.isExists(new QFilter("id", "=", roleId).and("enable", "=", "0"));
    }

    /**
     * 打开权限档案F7列表
     */
    private void openPermFileF7() {
        // 打开一个浮层
        ListShowParameter listShowParameter = new ListShowParameter();
        String customEnable = (String) this.getView().getFormShowParameter().getCustomParam("roleProperty");
        // Multiple selection is allowed only when roleProperty is exactly "0"; "1" or a missing
        // value limits the list to one file.
        listShowParameter.setMultiSelect("0".equals(customEnable));
        // 权限档案
        listShowParameter.setBillFormId("hrcs_userpermfile");
        listShowParameter.setFormId("bos_listf7");
        // 设置弹窗大小
        OpenStyle style = new OpenStyle();
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("900px");
        cssValue.setHeight("600px");
        style.setInlineStyleCss(cssValue);
        style.setShowType(ShowType.Modal);
        listShowParameter.setOpenStyle(style);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setLookUp(true);
        listShowParameter.setShowTitle(false);
        listShowParameter.setCaption(ResManager.loadKDString("权限档案", "RoleMemberAssignNewPlugin_2",
            "hrmp-hrcs-formplugin", new Object[0]));
        // The "permFileF7" callback sends the selection to closedCallBack.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "permFileF7"));
        // 排除当前用户和已禁用的用户
        listShowParameter.getListFilterParameter().getQFilters()
                         .add(new QFilter("user", "!=", RequestContext.get().getCurrUserId()));
        listShowParameter.getListFilterParameter().getQFilters()
                         .add(new QFilter("user.isforbidden", "=", "0"));
        // 权限限制
        long level = HRPermServiceHelper.getUserGroupMinLevel();
        // A minimum group level of -1 or above 2 limits the list to the organizations from the
        // user's permission files, while levels 1 and 2 keep every organization; a level of 3, for
        // example, is limited.
        if (-1L == level || level > 2L) {
            List<Long> userOrg = HRPermServiceHelper.getUserPermFile();
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("org.id", "in", userOrg));
        }
        this.getView().showForm(listShowParameter);
    }
}
