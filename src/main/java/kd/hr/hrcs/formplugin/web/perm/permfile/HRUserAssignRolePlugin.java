/*
 * Shows one user's permission file: a header (photo, name, number, forbidden flag, file group,
 * business unit, main department) and an entry grid of the roles assigned to that file, and lets
 * the user add, remove and open those assignments. beforeBindData reads the file id from the
 * "permfileId" custom parameter, fills the header and calls fillRoleList, which refresh also calls
 * after every add, delete or detail close. Adding runs through beforeDoOperation("assign"), then
 * the role F7, then closedCallBack; there a role lock is taken and either a direct save happens or
 * a detail page opens. The forbidden flag is cached as the string "true" or "false" in
 * beforeBindData and read back in beforeDoOperation.
 */
package kd.hr.hrcs.formplugin.web.perm.permfile;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.service.perm.RoleService;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignSaveService;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.role.HRRolePermHelper;
import kd.hr.hrcs.bussiness.util.PermRoleUtil;

public class HRUserAssignRolePlugin extends HRDynamicFormBasePlugin {

    /**
     * Key of the role entry grid; the toolbar, hyperlink, selection and row-filling code all
     * address the grid through this key.
     */
    private static final String ROLE_LIST_ENTRY = "rolelist";

    /**
     * Fills the header before binding and loads the role rows; the permission file must exist for
     * the id in the custom parameters, since its fields are read without a null check.
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);

        Long permFileId = getPermFileId();
        DynamicObject permFile = RoleMemberAssignServiceHelper.getPermFileById(permFileId);
        getModel().setValue("picturefield", permFile.get("user.picturefield"));
        Label lblName = (Label) getView().getControl("lblname");
        lblName.setText(permFile.getString("user.name"));

        Label lblNumber = (Label) getView().getControl("lblnumber");
        lblNumber.setText(permFile.getString("user.number"));

        Label lblForbidden = (Label) getView().getControl("isforbidden");
        boolean isForbidden = permFile.getBoolean("user.isforbidden");
        // Cached so that beforeDoOperation can reject "assign" without reloading the file; it
        // stores String.valueOf of the boolean, so the later comparison is against "true".
        getPageCache().put("isForbidden", String.valueOf(isForbidden));
        lblForbidden.setText(isForbidden ? ResManager.loadKDString("是", "HRUserAssignRolePlugin_1",
            "hrmp-hrcs-formplugin", new Object[0]) : ResManager.loadKDString("否",
            "HRUserAssignRolePlugin_4", "hrmp-hrcs-formplugin", new Object[0]));
        DynamicObject group = RoleMemberAssignServiceHelper.getGrpByPermFile(permFileId);
        // A user with no file group has the group area hidden instead of showing an empty field.
        if (Objects.nonNull(group)) {
            getModel().setValue("permfilegrp", Long.valueOf(group.getLong("permfilegrp.id")));
        } else {
            getView().setVisible(Boolean.FALSE, new String[] {"flexgroup", "labelap2"});
        }
        getModel().setValue("hrbu", permFile.get("org.id"));
        getModel().setValue("maindep", Long.valueOf(RoleMemberAssignServiceHelper.getMainDepIdByUser(
            Long.valueOf(permFile.getLong("user.id")))));
        fillRoleList();
        // Called here only for its tip; the returned flag is ignored, so a forbidden user still
        // sees the page and their role list.
        checkRoleForBidden();
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);

        Toolbar roletoolbar = this.getView().getControl("roletoolbar");
        roletoolbar.addItemClickListener(this);
        EntryGrid roleList = this.getControl(ROLE_LIST_ENTRY);
        roleList.addHyperClickListener(getHyperClickListener());
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // Only the add and delete toolbar buttons are guarded; any other item passes through
        // unchecked.
        if ("baradd".equals(itemKey) || "bardel".equals(itemKey)) {
            // The forbidden check comes first, so a disabled user or an inactive file gets its own
            // tip and the permission lookup is skipped.
            if (checkRoleForBidden()) {
                evt.setCancel(true);
                return;
            }
            // 校验用户权限
            boolean hasRight = PermissionServiceHelper.checkPermission(
                RequestContext.get().getCurrUserId(), "hrcs",
                    "hrcs_permfilequery", "80513208000000ac");
            // Cancelling the event stops the button's operation, so beforeDoOperation never runs
            // for that click.
            if (!hasRight) {
                getView().showErrorNotification(
                    ResManager.loadKDString("无“用户权限档案”的“分配”权限，请联系管理员。",
                        "HRUserAssignRolePlugin_9", "hrmp-hrcs-formplugin",
                        new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    // 校验禁用状态
    private boolean checkRoleForBidden() {
        Long permFileId = getPermFileId();
        DynamicObject permFile = RoleMemberAssignServiceHelper.getPermFileById(permFileId);
        if (permFile.getBoolean("user.isforbidden") || HRStringUtils.equals(
            permFile.getString("permfileenable"), "0")) {
            getView().showTipNotification(
                ResManager.loadKDString("该用户为禁用状态或权限档案为失效状态，不允许分配角色",
                    "RoleFuntionAssignEdit_27", "hrmp-hrcs-formplugin", new Object[0]));
            return true;
        }

        return false;
    }

    /**
     * Builds the listener for hyperlinks in the role grid; only the "roleid" column reacts, and
     * other linked columns do nothing.
     */
    private HyperLinkClickListener getHyperClickListener() {
        return event -> {
            String key = event.getFieldName();
            int rowIndex = event.getRowIndex();
            // 行索引
            DynamicObject row = getModel().getEntryRowEntity(ROLE_LIST_ENTRY, rowIndex);
            if (key.equals("roleid")) {
                // 是角色字段超链接
                String roleId = row.getString("bosrole.id");
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("hrcs_modifyrole");
                Map<String, Object> params = new HashMap<>(16);
                params.put("roleId", roleId);

                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_role");
                DynamicObject role = serviceHelper.queryOne(roleId);
                // The key combines file id, role id and this page's id, so each role opened from
                // this page has one tab; the session entry marks that the tab was already opened.
                String newPageId = getPermFileId() + "|" + roleId + "|" + getView().getPageId();
                String pageId = SessionManager.getCurrent().get(newPageId);
                // When the key is already in the session, the existing tab is activated instead of
                // opening a second copy of the role form.
                if (HRStringUtils.isNotEmpty(pageId)) {
                    IClientViewProxy service = getView().getService(IClientViewProxy.class);
                    service.addAction("activate", newPageId);
                } else {
                    showParameter.setCaption(role.getString("name"));
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setCustomParams(params);
                    showParameter.setPageId(newPageId);
                    SessionManager.getCurrent().put(newPageId, newPageId);
                    getView().showForm(showParameter);
                }

            }
        };
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Read once for all operations; it holds "true" or "false" as written in beforeBindData,
        // or null if that step never ran.
        String isForbidden = getPageCache().get("isForbidden");
        switch (operateKey) {
            case "assign":
                // Only a forbidden user is blocked here; an inactive permission file is stopped
                // earlier by beforeItemClick when the add button is clicked.
                if (HRStringUtils.equals(isForbidden, "true")) {
                    getView().showTipNotification(ResManager.loadKDString("当前用户为禁用状态，不允许分配角色",
                        "HRUserAssignRolePlugin_8", "hrmp-hrcs-formplugin", new Object[0]));
                    return;
                }
                Map<String, Object> params = new HashMap<>(16);
                params.put("option", "newrole");
                // Only "option" is set, so inside showAssignForm permfileId is null and roleId
                // becomes an empty string, the existence check is skipped and the role F7 opens
                // directly.
                showAssignForm(params);
                break;
            case "deleteentry":
                // With no rows ticked the operation is cancelled after the tip; otherwise the
                // delete runs here, before the operation itself proceeds.
                if (ifNoOneSelected()) {
                    args.setCancel(true);
                    return;
                } else {
                    boolean result = delRoleData();

                    // Cancelling on a false result keeps the operation from completing, and the
                    // error notification is shown instead.
                    if (!result) {
                        args.setCancel(true);
                        getView().showErrorNotification(ResManager
                            .loadKDString("删除失败！", "HRUserAssignRolePlugin_0", "hrmp-hrcs-formplugin",
                                new Object[0]));
                    }
                }
                break;
            case "donothing_setup":
                // Uses the grid's current row, not the ticked rows, so the setup opens for the
                // single row the focus is on.
                int rowIndex = getModel().getEntryCurrentRowIndex(ROLE_LIST_ENTRY);
                DynamicObject row = getModel().getEntryRowEntity(ROLE_LIST_ENTRY, rowIndex);
                String roleId = row.getString("bosrole.id");
                Long userRoleRelateId =
                    Long.valueOf(row.getString("userrolerelateid"));

                // 校验角色分配记录是否仍存在
                HRBaseServiceHelper relateHelper = new HRBaseServiceHelper(
                    "hrcs_userrolerelat");
                // The assignment may have been removed elsewhere since the grid was filled; the
                // message's confirm callback then refreshes the page instead of opening a detail
                // page for a missing record.
                if (!relateHelper.isExists(userRoleRelateId)) {
                    getView().showMessage(ResManager.loadKDString(
                        "当前分配记录已取消，将刷新当前页面", "RoleMemberAssignNewPlugin_7", "hrmp-hrcs-formplugin",
                        new Object[0]), MessageTypes.Default,
                        new ConfirmCallBackListener("relatNoExistBackId", this));
                    return;
                }

                boolean enableTime = RoleMemberAssignServiceHelper.enablePermValidateTime();
                String property = row.getString("hrrole.property");
                Map<String, Object> paramMap = new HashMap<>(16);
                Map<String, Object> originalCustParams =
                    getView().getFormShowParameter().getCustomParams();
                // The page's own custom parameters are copied first, so the keys put after them
                // override any of the same name, such as "permfileId" and "roleId".
                paramMap.putAll(originalCustParams);
                paramMap.put("permfileId", getPermFileId());
                paramMap.put("property", property);
                // "isUpdate" set to "1" tells the detail page that it is editing the existing
                // assignment given by userRoleRelateId rather than creating one.
                paramMap.put("isUpdate", "1");
                paramMap.put("enableTime", enableTime);
                paramMap.put("roleId", roleId);
                paramMap.put("isforbidden", isForbidden);
                paramMap.put("userRoleRelateId", userRoleRelateId);

                FormShowParameter fsp = new FormShowParameter();
                // Adding the row's create time lets two assignments of the same role open as
                // separate tabs, while reopening the same row reuses its page id.
                String newPageId = getPermFileId() + "|" + roleId + "|" + row.get("createtime")
                    + "|" + getView().getPageId();
                fsp.setPageId(newPageId);

                // The close callback uses the same action id as the new-assignment detail page, so
                // both end in a refresh and a lock release in closedCallBack.
                fsp.setCloseCallBack(new CloseCallBack(this, "hrcs_userassignroledetail"));
                fsp.setCustomParams(paramMap);

                fsp.setFormId("hrcs_userassignroledetail");
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(fsp);
                break;
            default:
                break;
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageboxclosedevent) {
        super.confirmCallBack(messageboxclosedevent);
        // Reached after the "assignment cancelled" message; updateView reloads the form so the
        // stale row disappears.
        if (StringUtils.equals("relatNoExistBackId", messageboxclosedevent.getCallBackId())) {
            this.getView().updateView();
        }
    }

    /**
     * Collects the ticked rows and deletes their assignments in one service call, returning that
     * call's success flag. Role ids go into a set, so two rows of the same role count once; each
     * relation id is mapped to the row's "customenable" value.
     */
    private boolean delRoleData() {
        DynamicObjectCollection coll = getModel().getEntryEntity(ROLE_LIST_ENTRY);
        EntryGrid eg = (EntryGrid) this.getControl(ROLE_LIST_ENTRY);
        int[] selectedRowsIndex = eg.getSelectRows();
        // 角色ids
        Set<String> roleSet = Sets.newHashSetWithExpectedSize(selectedRowsIndex.length);
        // 角色分配数据自定义字典
        Map<Long, String> userRoleRelateIdCustMap =
            Maps.newHashMapWithExpectedSize(selectedRowsIndex.length);
        for (int index : selectedRowsIndex) {
            DynamicObject member = coll.get(index);
            roleSet.add(member.getString("bosrole.id"));

            userRoleRelateIdCustMap.put(member.getLong("userrolerelateid"),
                member.getString("customenable"));
        }
        return RoleMemberAssignSaveService.deleteMemberRole(roleSet.toArray(new String[0]),
            getPermFileId(), userRoleRelateIdCustMap);

    }

    /**
     * Does nothing when the F7 returned no data. Property "1" opens the edit page instead of
     * saving; any other value saves the picked roles at once with a validity running from now for
     * 36 months, for example from the first of a month to the same day three years on.
     */
    private void doSaveRoleOrSkip(Object returnData, String property) {
        if (Objects.isNull(returnData)) {
            return;
        }
        Object[] returnDataIds = ((ListSelectedRowCollection) returnData).getPrimaryKeyValues();
        if ("1".equals(property)) {
            showDynamicForm("hrcs_userassignrole4edit", null,
                new CloseCallBack(this, "hrcs_userassignrole4edit"), ShowType.MainNewTabPage);
        } else {
            Date validStart = new Date();
            Date validEnd = PermRoleUtil.dateIncreaseByMonth(validStart, 12 * 3);
            RoleMemberAssignSaveService.saveUserRole(
                PermRoleUtil.convertArray(String.class, returnDataIds),
                getPermFileId(), validStart, validEnd);
        }
    }

    /**
     * Clears the grid before refilling, because fillRoleList returns early without clearing when
     * the file has no relations; without this, deleted rows would stay visible.
     */
    private void refresh() {
        getModel().deleteEntryData(ROLE_LIST_ENTRY);
        fillRoleList();
    }

    /**
     * When a role id is given and the member is no longer on that role, it shows an error and
     * refreshes instead of opening the F7; an empty role id goes straight to the F7.
     */
    private void showAssignForm(Map<String, Object> params) {
        Long permfileId = (Long) params.get("permfileId");
        Object roleIdInParam = params.get("roleId");
        String roleId = Objects.nonNull(roleIdInParam) ? roleIdInParam.toString() : "";
        if (HRStringUtils.isNotEmpty(roleId) && !RoleServiceHelper
            .checkRoleMemberExist(permfileId, roleId)) {
            getView().showErrorNotification(ResManager
                .loadKDString("数据已被删除！", "HRUserAssignRolePlugin_2", "hrmp-hrcs-formplugin",
                    new Object[0]));
            refresh();
            return;
        }
        showRoleF7();
    }

    /**
     * Opens the role list as a modal single-select F7; the filter limits rows to enabled roles
     * that the current user is allowed to view. Its close lands in closedCallBack under the action
     * id "showRoleF7".
     */
    private void showRoleF7() {
        // 角色F7列表页面
        String entityName = "hrcs_rolelist";
        ListShowParameter fsp = ShowFormHelper.createShowListForm(entityName, true, 0, true);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setMultiSelect(false);
        // 管级校验
        Set<String> roleIds = HRRolePermHelper.queryViewableRoles(RequestContext.get().getCurrUserId());
        fsp.getListFilterParameter().setFilter(new QFilter("perm_role.enable", "=", "1")
            .and("id", "in", roleIds));
        fsp.setFormId("hrcs_roletreelistf7");
        fsp.setShowTitle(false);
        fsp.setHasRight(true);
        fsp.setCaption(ResManager.loadKDString("请选择角色",
            "HRUserAssignRolePlugin_7", "hrmp-hrcs-formplugin", new Object[0]));
        fsp.setCloseCallBack(new CloseCallBack(this, "showRoleF7"));
        getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // 弹窗关闭回调处理
        String actionId = evt.getActionId();
        // Read on every close so that the branch choice follows the current validity-time setting
        // rather than a value fixed when the page loaded.
        boolean enableTime = RoleMemberAssignServiceHelper.enablePermValidateTime();
        if (HRStringUtils.equals(actionId, "showRoleF7")) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
            // An empty return means the F7 was closed without a choice; then no lock is taken and
            // only the log below is written.
            if (!ObjectUtils.isEmpty(returnData)) {
                String roleId = returnData.get(0).getPrimaryKeyValue().toString();

                boolean isLock = RoleServiceHelper.handleLock(roleId, "perm_role", getView(), "modify",
                        ResManager.loadKDString("当前角色在修改中，不允许分配成员",
                                "HRUserAssignRolePlugin_6", "hrmp-hrcs-formplugin", new Object[0]));
                // When the lock cannot be taken, the method returns at once, so neither the
                // selection log nor the release at the end runs.
                if (!isLock) {
                    return;
                }

                // 查询成员范围字典
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(
                    "hrcs_role");
                DynamicObject hrcsRole = serviceHelper.queryOne("id,property", new QFilter("id", "=",
                    roleId));
                String property = hrcsRole.getString("property");
                // 不启用时效且成员范围属性为"0"时直接分配
                if (!enableTime && HRStringUtils.equals(property, "0")) {
                    doSaveRoleOrSkip(evt.getReturnData(), property);
                    refresh();
                    RoleServiceHelper.releaseLock(getView());
                } else {
                    // Otherwise a detail page collects the remaining settings, and the lock stays
                    // held until that page closes and comes back here under
                    // "hrcs_userassignroledetail".
                    Map<String, Object> params = new HashMap<>(16);
                    params.put("permfileId", getPermFileId());
                    params.put("property", property);
                    params.put("roleId", roleId);
                    params.put("enableTime", enableTime);
                    FormShowParameter fsp = new FormShowParameter();
                    fsp.setCustomParams(params);
                    fsp.setCloseCallBack(new CloseCallBack(this, "hrcs_userassignroledetail"));
                    fsp.setFormId("hrcs_userassignroledetail");
                    fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    getView().showForm(fsp);
                }
            }
            // 写角色选择日志
            RoleService.commonWriteLog4Success(
                ResManager.loadKDString("确定", "HRUserAssignRolePlugin_10", "hrmp-hrcs-formplugin", new Object[0]),
                "hrcs_rolelist", "15NPDX/GJFOO");
        } else if (HRStringUtils.equals(actionId, "hrcs_userassignrole4edit")) {
            refresh();
        } else if (HRStringUtils.equals(actionId, "hrcs_userassignroledetail")) {
            refresh();
        }

        // A lock taken when a role was picked is kept while the detail page it opens is open, and
        // released once the detail or edit page closes or a direct save is done.
        if (!HRStringUtils.equals(actionId, "showRoleF7")) {
            RoleServiceHelper.releaseLock(getView());
        }
    }

    /**
     * Opens a plain form through RoleServiceHelper with a fresh show parameter and this view.
     */
    private void showDynamicForm(String formId, Map<String, Object> params,
                                 CloseCallBack closeCallBack, ShowType showType) {
        FormShowParameter fsp = new FormShowParameter();
        RoleServiceHelper.showForm(formId, params, closeCallBack, showType, fsp, getView());
    }

    /**
     * Returns true, after showing a tip, when no grid rows are ticked; callers cancel their
     * operation on true.
     */
    private boolean ifNoOneSelected() {
        EntryGrid roleList = this.getControl(ROLE_LIST_ENTRY);
        int[] rows = roleList.getSelectRows();
        boolean result = false;
        if (rows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据",
                "HRUserAssignRolePlugin_3", "hrmp-hrcs-formplugin", new Object[0]));
            result = true;
        }
        return result;
    }

    /**
     * Reloads the current assignments of the permission file into the grid and shows the validity
     * columns only when validity times are enabled. With no relations it returns before clearing,
     * so callers needing an empty grid clear it first, as refresh does.
     */
    private void fillRoleList() {

        boolean enableTime = RoleMemberAssignServiceHelper.enablePermValidateTime();
        if (!enableTime) {
            getView().setVisible(Boolean.FALSE,
                new String[] {"validstart",
                    "validend"});
        } else {
            getView().setVisible(Boolean.TRUE,
                new String[] {"validstart",
                    "validend"});
        }
        List<Map<String, Object>> relations =
            RoleMemberAssignServiceHelper.getRelationGroupByPermFile(getPermFileId());

        if (CollectionUtils.isEmpty(relations)) {
            return;
        }

        getModel().deleteEntryData(ROLE_LIST_ENTRY);
        // Rows are created up front so that each relation at position index maps to grid row index
        // in the loop below.
        getModel().batchCreateNewEntryRow(ROLE_LIST_ENTRY, relations.size());
        String roleId;
        for (int index = 0; index < relations.size(); index++) {
            Map<String, Object> userRole = relations.get(index);
            roleId = userRole.get("role").toString();
            // The same role id fills three role fields, so each row can show data from each of the
            // three role entities.
            getModel().setValue("bosrole", roleId, index);
            getModel().setValue("hrrole", roleId, index);
            getModel().setValue("permrole", roleId, index);
            // 自定义角色启用时效
            getModel().setValue("customenable", userRole.get("customenable"),
                index);
            getModel().setValue("userrolerelateid", userRole.get("userrolerelateid"), index);
            // Validity dates are copied only when validity times are on, matching the columns
            // shown above; otherwise those cells stay empty.
            if (enableTime) {
                getModel().setValue("validstart",
                    userRole.get("validstart"), index);
                getModel().setValue("validend",
                    userRole.get("validend"), index);
            }
            getModel().setValue("createtime",
                PermRoleUtil.date2LocalTime((Date) userRole.get("createtime")), index);
            getModel().setValue("creator", userRole.get("creator"), index);
        }
    }

    /**
     * Returns the id passed in by the opener; every lookup and save on this page depends on it,
     * and a missing parameter yields null.
     */
    private Long getPermFileId() {
        return (Long) getView().getFormShowParameter().getCustomParams().get("permfileId");
    }

    /**
     * Frees any mutex still held by this view when the page closes, covering locks that
     * closedCallBack never released.
     */
    @Override
    public void pageRelease(EventObject eventObject) {
        super.pageRelease(eventObject);
        MutexHelper.release(this.getView());
    }
}
