/*
 * Backs a form for editing a role's function permissions, with a left tree of all functions, a
 * right-hand assigned-function tree with data-rule, field and view trees, and two admin-group
 * entry grids. initialize creates the two tree helpers and the page-cache wrapper before
 * addListener wires controls to them, and afterCreateNewData then fills the trees and defaults the
 * creating admin group. Adding or deleting nodes runs a similar refresh: cache the current
 * permission rows and app ids, set assigned app entities, rebuild the cloud and dimension cards,
 * reload the data-permission container and mark the function as changed. Deletion first prunes
 * field-permission and data-rule page-cache entries for the checked nodes. Saving goes through
 * SaveRoleServiceHelper.newRole, and closing with pending changes asks for confirmation.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.service.perm.RoleService;
import kd.hr.hrcs.bussiness.servicehelper.HRCloudServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRRoleFunctionPermHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.NewRoleWizardHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.SaveRoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.role.HRRolePermHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.bussiness.util.PermRoleDuplicateCodeUtil;

/**
 * 角色功能授权 修改界面插件
 */
public class RoleFuntionNewAssignEdit extends HRDynamicFormBasePlugin implements BeforeF7SelectListener {
	private static final Log LOGGER = LogFactory.getLog(RoleFuntionNewAssignEdit.class);
	private static final String TREE_DATARULE = "tree_datarule";
	private static final String TREE_FIELD = "tree_fieldperm";
	/**
	 * Page-cache key of the JSON data-rule map; getDataRuleInfoFromCache reads it straight from
	 * the page cache, while clearCache writes it back through permPageCacheUtil.
	 */
	private static final String DATA_RULE_CACHE = "dataRuleCache";
	/**
	 * 左侧功能权限
	 */
	private AllFuncPermTreeUtil allFuncPermTreeUtil = null;
	/**
	 * 右侧功能权限
	 */
	private UserFuncPermTreeUtil userFuncPermTreeUtil = null;

	private TreeView allFuncPermTreeView = null;
	private TreeView funcPermTreeView = null;
	private TreeView dataPermTreeView = null;
	private TreeView fieldPermTreeView = null;
	/**
	 * Wraps this form's page cache and holds the search-mode flag, the field-permission JSON, the
	 * data-rule JSON and the function-permission rows shared by the handlers below.
	 */
	private PermPageCacheUtil permPageCacheUtil = null;

	@Override
	public void registerListener(EventObject event) {
		super.registerListener(event);
		this.addClickListeners("btnsave");
		Button checkRelate = this.getView().getControl("checkrelate");
		checkRelate.addClickListener(this);
		// Item clicks on both toolbars reach beforeItemClick, which refuses new grid rows until a
		// creating admin group is chosen.
		Toolbar openToolbar = (Toolbar)this.getControl("advcontoolbarap");
		openToolbar.addItemClickListener(this);
		Toolbar assignToolbar = (Toolbar)this.getControl("advcontoolbarapassign");
		assignToolbar.addItemClickListener(this);



	}

	@Override
	public void propertyChanged(PropertyChangedArgs evt){
		super.propertyChanged(evt);
		String fieldKey = evt.getProperty().getName();
		if (HRStringUtils.equals("fieldshowsetup", fieldKey) || HRStringUtils.equals("fieldshowrelated", fieldKey)) {
			userFuncPermTreeUtil.fieldTreeShowSetUp(this.getView());
		} else if(HRStringUtils.equals("admingroup", fieldKey)) {
			// Only the first change entry is read, so the row index and new value come from that
			// single change.
			ChangeData changeData = evt.getChangeSet()[0];
			DynamicObject adminGroup = (DynamicObject)  changeData.getNewValue();
			int rowIndex = changeData.getRowIndex();
			// Clearing the admin group blanks the users shown in the same row; choosing one fills
			// them from that group's id.
			if(null == adminGroup){
				this.getModel().setValue("users", "", rowIndex);
			}else{
				long adminGroupId = adminGroup.getLong("id");
				this.getModel().setValue("users", HRRolePermHelper.queryAdminGrpUsers(adminGroupId), rowIndex);
			}
		} else if(HRStringUtils.equals("admingroup1", fieldKey)) {
			ChangeData changeData = evt.getChangeSet()[0];
			DynamicObject adminGroup = (DynamicObject)  changeData.getNewValue();
			int rowIndex = changeData.getRowIndex();
			if(null == adminGroup){
				this.getModel().setValue("users1", "", rowIndex);
				// In the assign grid, clearing the group also resets ismodifiable to "0", which
				// the first grid has no counterpart for.
				this.getModel().setValue("ismodifiable", "0", rowIndex);
			}else{
				long adminGroupId = adminGroup.getLong("id");
				this.getModel().setValue("users1", HRRolePermHelper.queryAdminGrpUsers(adminGroupId), rowIndex);
			}
		}
	}

	@Override
	public void initialize() {
		super.initialize();
		allFuncPermTreeView = this.getControl("tree_allfunctionperm");
		funcPermTreeView = this.getControl("tree_funcperm");
		dataPermTreeView = this.getControl(TREE_DATARULE);
		fieldPermTreeView = this.getControl(TREE_FIELD);
		TreeView viewFuncPermTreeView = this.getControl("tree_funcperm_view");

		// Both helpers share the left tree view, and the user helper also takes the function,
		// field, data-rule and view trees; they must exist before addListener, whose listeners
		// call them.
		allFuncPermTreeUtil = new AllFuncPermTreeUtil(allFuncPermTreeView,null,null);
		userFuncPermTreeUtil = new UserFuncPermTreeUtil(allFuncPermTreeView,
				new TreeView[]{funcPermTreeView,fieldPermTreeView,dataPermTreeView,viewFuncPermTreeView},null,null,null,-1L);
		permPageCacheUtil = new PermPageCacheUtil(this.getPageCache());
		addListener();
	}

	/**
	 * Only refreshes the assigned app id set in the page cache.
	 */
	private void updateBuCaFuncToCache() {
		updateAppIds();
	}

	@Override
	public void beforeClosed(BeforeClosedEvent event) {
		IDataModel model = this.getModel();
		// Counts as changed when the framework asks for a data check and the model is dirty, or
		// when any value is cached under the custom changed flag, which covers tree edits the
		// model does not track.
		boolean ifChanged = (event.isCheckDataChange() && model.getDataChanged()) ||
				(this.permPageCacheUtil.get("pgCache_custom_dataChanged") != null);
		if (ifChanged) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", this);
			this.getView().showConfirm(ResManager.loadKDString("数据已经改变，是否继续退出？", "RoleFuntionNewAssignEdit_0", "hrmp-hrcs-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
			// The close is cancelled here; the confirm box reports back to confirmCallBack under
			// the id "continue_close".
			event.setCancel(true);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		// Every result is first handed to PermRoleDuplicateCodeUtil; only a Yes on the "doNotSave"
		// callback clears the cached data-permission map and runs the save again.
		PermRoleDuplicateCodeUtil.confirmCallBack(event,this.getView());
		String callBackId = event.getCallBackId();
		if (event.getResult() == MessageBoxResult.Yes && callBackId.equals("doNotSave")) {
			SaveRoleServiceHelper.clearDataPermMap(permPageCacheUtil);
			SaveRoleServiceHelper.newRole(this.getView(),this);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if("btnsave".equals(key)){
			SaveRoleServiceHelper.newRole(this.getView(),this);
		}else if (HRStringUtils.equals(key, "checkrelate")) {
			userFuncPermTreeUtil.checkRelatePerms();
		}
	}

	private void addListener() {
		allFuncPermTreeUtil.initListener();
		userFuncPermTreeUtil.initListener();

		Button btnAddNode = this.getControl("btn_addnode");
		// After the node is added, updatePermDataList must run before showCloudEntryCard, because
		// that card reads the cached function-permission rows to add related nodes.
		btnAddNode.addClickListener(new ClickListener() {
			@Override
			public void click(EventObject event) {
				userFuncPermTreeUtil.addFuncPermNode(null);
				updatePermDataList();
				updateBuCaFuncToCache();
				RoleServiceHelper.setAssignedAppEntity(getAppIds(),
						userFuncPermTreeUtil.getNodeMap(), permPageCacheUtil);
				showCloudEntryCard();
				NewRoleWizardHelper.showDimEntryCard(getView(), true, permPageCacheUtil);
				RoleServiceHelper.reloadDataPermContainer(getView());
				RoleServiceHelper.markFunctionChanged(getView());
			}
		});
		Button btnDelNode = this.getControl("btn_delnode");
		btnDelNode.addClickListener(getDeleteListener());

		Search search = this.getControl("searchap");
		// Empty search text rebuilds the full left tree and drops the search-mode flag; otherwise
		// the flag is set and the text is searched across every HR cloud id.
		search.addEnterListener(see -> {
			String searchText = see.getText();
			if (StringUtils.isEmpty(searchText)) {
				refreshLeftTree();
				permPageCacheUtil.remove("isSearchMode");
				this.getView().updateView("tree_allfunctionperm");
				return;
			} else {
				permPageCacheUtil.put("isSearchMode", "true");
				List<String> cloudIds = new ArrayList<>(HRCloudServiceHelper.getAllHRCloudId());
				allFuncPermTreeUtil.searchAllFuncPermTreeByText(searchText, "", cloudIds);
			}
		});

		userFuncPermTreeUtil.initTreeViewCtrl(this.getView(),this.permPageCacheUtil,funcPermTreeView);

		// All three admin-group lookups share beforeF7Select, which filters each by field name.
		BasedataEdit createAdminGrp = this.getView().getControl("createadmingrp");
		createAdminGrp.addBeforeF7SelectListener(this);
		BasedataEdit openAdminGrp = this.getView().getControl("admingroup");
		openAdminGrp.addBeforeF7SelectListener(this);
		BasedataEdit assignAdminGrp = this.getView().getControl("admingroup1");
		assignAdminGrp.addBeforeF7SelectListener(this);
	}
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt){
		String itemKey = evt.getItemKey();
		// Both grids' new-row buttons are cancelled with a tip while the creating admin group is
		// empty.
		if(HRStringUtils.equals("newentry", itemKey) || HRStringUtils.equals("newassignentry", itemKey)){
			DynamicObject createAdminGrp = this.getModel().getDataEntity().getDynamicObject("createadmingrp");
			if(null == createAdminGrp){
				// 请先选择角色所属管理员组
				this.getView().showTipNotification(ResManager.loadKDString("请选择所属管理员组",
						"RoleFuntionNewAssignEdit_19", "hrmp-hrcs-formplugin", new Object[0]), 3000);
				evt.setCancel(true);
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt){
		String name = evt.getProperty().getName();
		ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		if(HRStringUtils.equals("createadmingrp", name)){
			// The creating group may only be one of the current user's admin groups.
			Set<Long> userAdminGroups = HRRolePermHelper.queryUserAdminGroups(RequestContext.get().getCurrUserId());
			QFilter filter = new QFilter("id", "in", userAdminGroups);
			listShowParameter.getListFilterParameter().setFilter(filter);
		}else if(HRStringUtils.equals("admingroup", name)){
			QFilter filter = HRRolePermHelper.buildAdminGroupFilter(dataEntity);
			// Groups already chosen in any row of this grid, the current row included, are
			// excluded so a group appears once; rows holding groups 10 and 20 add "id not in {10,
			// 20}". The size check avoids adding an empty "not in".
			Set<Long> selectedIds = dataEntity.getDynamicObjectCollection("entryentity")
					.stream()
					.filter(it -> it.getDynamicObject("admingroup") != null)
					.map(it -> it.getLong("admingroup.id") )
					.collect(Collectors.toSet());
			if(selectedIds.size()>0){
				filter.and(new QFilter("id","not in", selectedIds));
			}
			listShowParameter.getListFilterParameter().setFilter(filter);
		}else if(HRStringUtils.equals("admingroup1", name)){
			QFilter filter = HRRolePermHelper.buildAdminGroupFilter(dataEntity);
			// Same exclusion as above, applied to the assign grid and its own admin group column.
			Set<Long> selectedIds = dataEntity.getDynamicObjectCollection("assignentryentity")
					.stream()
					.filter(it -> it.getDynamicObject("admingroup1") != null)
					.map(it -> it.getLong("admingroup1.id") )
					.collect(Collectors.toSet());
			if(selectedIds.size()>0){
				filter.and(new QFilter("id","not in", selectedIds));
			}
			listShowParameter.getListFilterParameter().setFilter(filter);
		}
	}

	private void showCloudEntryCard() {
		// Adds related nodes into the node map from the cached function-permission rows, then
		// derives the assigned cloud, business-unit and function sets from the node and parent
		// maps, draws the cloud cards and caches those sets.
		Map<String, Map<String, String>> parentMap = this.userFuncPermTreeUtil.getParentMap();
		Map<String, Map<String, String>> nodeMap = this.userFuncPermTreeUtil.getNodeMap();
		NewRoleWizardHelper.addRelatedNodeMap(nodeMap, parentMap, permPageCacheUtil.getFuncPermDataList());
		// 获取所有已分配行政业务单元地点功能权限
		Map<String, Set<String>> assignedCloudBuCaFunc = HRRoleFunctionPermHelper.reloadAssignedBuCaFunc(nodeMap, parentMap, this.permPageCacheUtil);
		// 初始化云卡片节点
		RoleServiceHelper.fillCloudEntryCard(this.getView(), assignedCloudBuCaFunc, permPageCacheUtil, parentMap);

		// 重新缓存所有权限数据
		this.permPageCacheUtil.updateAssignedBuCaFunc(assignedCloudBuCaFunc);
	}

	private void updateAppIds() {
		Set<String> appSet = getAppIds();
		// Stored through HRPageCache rather than permPageCacheUtil, under "assignedAppIds".
		HRPageCache pageCache = new HRPageCache(this.getView());
		pageCache.put("assignedAppIds", appSet);
	}

	private ClickListener getDeleteListener() {
		return new ClickListener() {
			@Override
			public void click(EventObject event) {
				LOGGER.info("Start delete tree node.");
				// Only checked nodes of the assigned-function tree are deleted; with none checked
				// the handler returns and nothing changes.
				List<Map<String, Object>> ids = funcPermTreeView.getTreeState().getCheckedNodes();
				if (CollectionUtils.isEmpty(ids)) {
					LOGGER.info("Checked nodes is empty.");
					return;
				}
				//清除缓存的功能权限数据
				clearCache(ids);

				userFuncPermTreeUtil.removeFuncPermNode(permPageCacheUtil,ids);
				updateBuCaFuncToCache();
				RoleServiceHelper.markFunctionChanged(getView());

				Set<String> appIds = getAppIds();
				LOGGER.info("Got app ids: {}.", appIds);
				RoleServiceHelper.setAssignedAppEntity(appIds,
						userFuncPermTreeUtil.getNodeMap(), permPageCacheUtil);
				// Refreshed after removal and before showCloudEntryCard, which depends on these
				// cached rows.
				updatePermDataList();
				showCloudEntryCard();
				NewRoleWizardHelper.showDimEntryCard(getView(), true, permPageCacheUtil);
				RoleServiceHelper.reloadDataPermContainer(getView());
				LOGGER.info("Finish delete tree node.");
			}
		};
	}

	/**
	 * @return 从缓存中获取的字段权限列表
	 */
	private Map getFieldPermInfoFromCache() {
		String jsonStr = permPageCacheUtil.get("fieldPermCache");
		// An empty cache yields a fresh empty map, so callers can always remove from the result.
		return HRStringUtils.isEmpty(jsonStr) ? Maps.newHashMapWithExpectedSize(16) :
				SerializationUtils.fromJsonString(jsonStr, Map.class);
	}

	/**
	 * 删除缓存中字段权限 数据权限信息
	 * @param ids 节点list
	 */
	private void clearCache(List<Map<String, Object>> ids) {
		Map fieldPermMap = getFieldPermInfoFromCache();
		Map<String, String> dataRuleMap = getDataRuleInfoFromCache();
		// With nothing cached in either map there is nothing to prune, and neither tree nor cache
		// is touched.
		if (CollectionUtils.isEmpty(fieldPermMap) && CollectionUtils.isEmpty(dataRuleMap)) {
			return;
		}
		for (Map<String, Object> map : ids) {
			String nodeId = (String) map.get("id");
			// 全选本级删除 直接置为空
			if (nodeId.equals("root#FIRST")) {
				fieldPermMap = new HashMap<>(16);
				dataRuleMap = new HashMap<>(16);
				continue;
			}
			handleNodeType(nodeId, fieldPermMap, dataRuleMap);
		}
		// 用于对数据权限和字段权限的树刷新
		TreeNode rootNode = new TreeNode("", "root#FIRST", "");
		// Focusing the root of the data-rule and field trees refreshes them after pruning, and the
		// field list is cleared.
		dataPermTreeView.focusNode(rootNode);
		fieldPermTreeView.focusNode(rootNode);
		// 清空列表
		this.getModel().deleteEntryData("list_fieldperm");
		// Both maps are written back even when no key was removed.
		permPageCacheUtil.put("fieldPermCache",SerializationUtils.toJsonString(fieldPermMap));
		permPageCacheUtil.put(DATA_RULE_CACHE,SerializationUtils.toJsonString(dataRuleMap));
	}

	/**
	 * 从页面缓存中获取数据规则，缓存为空时写入空对象并返回null
	 */
	private Map<String, String> getDataRuleInfoFromCache(){
		String allDataRuleJsonStr =this.getPageCache().get(DATA_RULE_CACHE);

		// An empty cache is seeded with "{}" and null is returned, so callers see null rather than
		// an empty map on that first read.
		if(StringUtils.isEmpty(allDataRuleJsonStr)) {
			this.getPageCache().put(DATA_RULE_CACHE,"{}");
			return null;
		}
		return SerializationUtils.fromJsonString(allDataRuleJsonStr,Map.class);
	}

	/**
	 * 区分节点类型
	 * @param nodeId 节点ID
	 * @param fieldPermMap 字段权限缓存列表
	 * @param dataPermMap 数据权限缓存列表
	 */
	private void handleNodeType(String nodeId, Map fieldPermMap, Map<String, String> dataPermMap) {
		Map<String, Map<String, String>> nodeMap = userFuncPermTreeUtil.getNodeMap();

		// The type is the suffix from the first '#', so an id "x#app" gives "#app"; unmatched
		// suffixes fall to the default branch and change nothing.
		String nodeType = nodeId.substring(nodeId.indexOf('#'));
			// entity是叶子节点，按照信息移除即可
		switch (nodeType) {
			case "#entity":
				removeEntityCache(fieldPermMap, dataPermMap, nodeId);
				break;
			case "#app":
				removeAppCache(fieldPermMap, dataPermMap, nodeId, nodeMap);
				break;
			case "#cloud":
				removeCloudCache(fieldPermMap, dataPermMap, nodeId, nodeMap);
				break;
			default:
				// ROOT节点已经前置处理
		}
	}

	/**
	 * 按照节点ID 移除实体级缓存
	 * @param fieldPermMap 字段权限缓存列表
	 * @param dataPermMap 数据权限缓存列表
	 * @param nodeId 节点ID
	 */
	private void removeEntityCache(Map fieldPermMap, Map<String, String> dataPermMap, String nodeId) {
		// The key is the text between '|' and '#'; for an id "x|A@B#entity" it is "A@B", so the
		// field-permission entry "B@A" and the data-rule entry "A@B" are removed.
		String cacheKey = nodeId.substring(nodeId.indexOf('|') + 1, nodeId.indexOf('#'));
		// 编码@应用 —— 字段权限缓存
		// 应用|编码 —— 数据权限缓存
		if (!CollectionUtils.isEmpty(fieldPermMap)) {
			String[] tempArr = cacheKey.split("@");
			fieldPermMap.remove(tempArr[1]+ '@' + tempArr[0]);
		}
		if (!CollectionUtils.isEmpty(dataPermMap)) {
			dataPermMap.remove(cacheKey);
		}
	}

	/**
	 * 移除应用级缓存
	 * @param fieldPermMap 字段权限缓存列表
	 * @param dataPermMap 数据权限缓存列表
	 * @param nodeId 节点ID
	 */
	private void removeAppCache(Map fieldPermMap, Map<String, String> dataPermMap, String nodeId, Map<String, Map<String, String>> nodeMap) {
		if (CollectionUtils.isEmpty(nodeMap)) {
			return;
		}
		// An app node's entry in the node map lists its children, each treated as an entity node
		// id; an app with no entry removes nothing.
		Optional.ofNullable(nodeMap.get(nodeId)).ifPresent(childMap ->
				childMap.keySet().forEach(key -> removeEntityCache(fieldPermMap, dataPermMap, key)));
	}

	/**
	 * 移除云级缓存
	 * @param fieldPermMap 字段权限缓存列表
	 * @param dataPermMap 数据权限缓存列表
	 * @param nodeId 节点ID
	 */
	private void removeCloudCache(Map fieldPermMap, Map<String, String> dataPermMap, String nodeId, Map<String, Map<String, String>> nodeMap) {
		if (CollectionUtils.isEmpty(nodeMap)) {
			return;
		}
		// A cloud maps to app node ids, and each app maps to entity node ids, so pruning walks two
		// levels down to the entities.
		Map<String, String> appMap = nodeMap.get(nodeId);
		if (CollectionUtils.isEmpty(appMap)) {
			return;
		}
		for (String appNodeId : appMap.keySet()) {
			Optional.ofNullable(nodeMap.get(appNodeId)).ifPresent(entity -> entity.keySet().forEach(key ->
					// 一个entity 一个字段权限 一个数据权限
					removeEntityCache(fieldPermMap, dataPermMap, key)));
		}
	}

	@Override
	public void afterCreateNewData(EventObject evt) {
		// 获取权限维度
		RoleService.getOrgDimension(this.getView());
		// 刷新权限树
		refreshLeftTree();
		// The right tree is initialised after the left tree is rebuilt.
		userFuncPermTreeUtil.initRightTree();
		Set<Long> userAdminGroups = HRRolePermHelper.queryUserAdminGroups(RequestContext.get().getCurrUserId());
		// The creating group defaults to the first id the set's iterator returns; with no groups
		// it stays empty.
		if(userAdminGroups.size()>0){
			this.getModel().setValue("createadmingrp", userAdminGroups.iterator().next());
		}
	}


	/**
	 * 新增刷新左侧树
	 */
	private void refreshLeftTree(){
		this.refreshAllFuncTreeView();
	}
	/**
	 * 刷新所有菜单 选择权限树
	 */
	private void refreshAllFuncTreeView() {
		// 清空所有节点
		allFuncPermTreeView.deleteAllNodes();
		// 根据设置条件刷新数据
		allFuncPermTreeUtil.initTree(true);
	}

	private Set<String> getAppIds() {
		List<Map<String, String>> dataLists = userFuncPermTreeUtil.getCurPermDataAll();
		// Collects the distinct appId of each current permission row; a row without appId puts
		// null into the set.
		Set<String> appIds = dataLists.stream().map(data -> data.get("appId")).collect(Collectors.toSet());
		return appIds;
	}

	private void updatePermDataList(){
		// Copies the helper's current rows into the page cache, where showCloudEntryCard reads
		// them.
		List<Map<String, String>> funcPermDataList = userFuncPermTreeUtil.getCurPermDataAll();
		permPageCacheUtil.updateFuncPermDataList(funcPermDataList);
	}
}
