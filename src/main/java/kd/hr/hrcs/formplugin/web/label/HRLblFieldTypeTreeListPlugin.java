/*
 * A tree list page manages the factor categories of one label object. The left tree has a root
 * node "-1" named after the object and one child per category, and the list shows that object's
 * non-default factors, narrowed by the focused node. The page cache links the steps:
 * initializeTree stores label_object_id, treeRootId and label_object_name, and initTypeTree stores
 * treeNodeInfos. The search box, the filters, validation and the dialogs read those keys, so
 * initializeTree must succeed first. New and edit open hrcs_lblfieldtype, delete runs the platform
 * delete operation, and assigntype opens hrcs_lblassignfieldtype. Their close callbacks either
 * rebuild the tree or re-click the focused node.
 */
package kd.hr.hrcs.formplugin.web.label;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.constants.label.LabelConstants;

/**
 * 打标实体因子分类树形列表插件<br/>
 **/
public class HRLblFieldTypeTreeListPlugin extends AbstractTreeListPlugin {

	private static final Log LOGGER = LogFactory.getLog(HRLblFieldTypeTreeListPlugin.class);

	private static final String HR_HRCS_FORMPLUGIN = "hrmp-hrcs-formplugin";

	/**
	 * Operation key whose completion opens the assignment dialog for the ticked factors.
	 */
	private static final String OP_ASSIGN_TYPE = "assigntype";

	/**
	 * Toolbar item that rebuilds the category tree on click.
	 */
	private static final String BAR_REFRESH = "bar_refresh";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// In lookup mode only the base listeners are registered, so the buttons and search below
		// stay inactive.
		if (this.isLookup()) {
			return;
		}
		this.addClickListeners("btndel", "btnedit", "btnnew", "searchap");
		this.addItemClickListeners("tbmain");

		Search search = this.getControl("searchap");
		// The search does a substring match over the cached node list and focuses the first hit.
		// For example, with cached entries ["-1","Obj",""] and ["101","Basic","-1"], the text
		// "Bas" focuses node 101.
		search.addEnterListener(enterEvent -> {
			IPageCache pageCache = this.getView().getPageCache();
			TreeView tv = this.getView().getControl("treeview");
			String searchText = enterEvent.getText();
			LOGGER.info(String.format(
					ResManager.loadKDString("快速定位因子分类 ,文本[%s]", "HRLblFieldTypeTreeListPlugin_8", HR_HRCS_FORMPLUGIN,
							new Object[0]),
					searchText));

			if (StringUtils.isEmpty(searchText)) {
				return;
			}
			// Written by initTypeTree. Each entry is [id, text, parentid].
			List<String[]> treeNodeInfos = SerializationUtils.fromJsonStringToList(pageCache.get("treeNodeInfos"),
					String[].class);

			List<String[]> searchResult = new ArrayList<>(treeNodeInfos.size());
			for (String[] treeNodeInfo : treeNodeInfos) {
				// A case-sensitive String.contains on the node text, so the root's label object
				// name can match as well.
				if (treeNodeInfo[1].contains(searchText)) {
					searchResult.add(treeNodeInfo);
				}
			}
			if (CollectionUtils.isEmpty(searchResult)) {
				this.getView().showTipNotification(ResManager.loadKDString("找不到对应查询结果。",
						"HRLblFieldTypeTreeListPlugin_0", HR_HRCS_FORMPLUGIN, new Object[0]));
			} else {
				// Only the first match is used. The cache order is the root, then the categories
				// by id descending.
				String[] searchInfo = searchResult.get(0);
				TreeNode treeNode = new TreeNode();
				treeNode.setId(searchInfo[0]);
				pageCache.put("searchIndex", "1");
				// 聚焦后再触发一次树节点点击，展开到该节点位置
				tv.focusNode(treeNode);
				tv.treeNodeClick(treeNode.getParentid(), treeNode.getId());
			}
		});
	}

	/**
	 * 树形列表控件初始化
	 */
	@Override
	public void initializeTree(EventObject e) {
		super.initializeTree(e);
		if (this.isLookup()) {
			return;
		}
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		// The id must arrive as a Long. If it is missing, the method logs and leaves the tree
		// empty.
		Long labelObjectId = (Long) showParameter.getCustomParam("labelObjectId");
		if (labelObjectId == null) {
			LOGGER.error(ResManager.loadKDString("上送的打标实体id为空", "HRLblFieldTypeTreeListPlugin_9",
					HR_HRCS_FORMPLUGIN, new Object[0]));
			return;
		}
		LOGGER.info(String.format(ResManager.loadKDString("开始打标实体因子分类管理 - [%s]",
				"HRLblFieldTypeTreeListPlugin_10", HR_HRCS_FORMPLUGIN, new Object[0]), labelObjectId));

		HRBaseServiceHelper labelObjectHelper = new HRBaseServiceHelper("hrcs_labelobject");
		final QFilter[] filter = {
				new QFilter("id", "=", labelObjectId)
		};
		DynamicObject labelObject = labelObjectHelper.queryOne(filter);
		// Returning here leaves the cache unfilled. initTypeTree then yields a bare root, and
		// validateDeleteAndEditType rejects every edit and delete because treeRootId is null.
		if (null == labelObject || null == labelObject.getPkValue()) {
			LOGGER.error(String.format(
					ResManager.loadKDString("查询打标实体信息出错， 查询id [%s]", "HRLblFieldTypeTreeListPlugin_11",
							HR_HRCS_FORMPLUGIN, new Object[0]),
					labelObjectId));
			return;
		}
		String labelObjectName = labelObject.getString("name");

		// label_object_id and treeRootId hold the same value. The first feeds the tree and list
		// filters; the second feeds the dialogs and validation.
		this.getPageCache().put("label_object_id", String.valueOf(labelObjectId));
		this.getPageCache().put("treeRootId", String.valueOf(labelObjectId));
		this.getPageCache().put("label_object_name", labelObjectName);

		TreeNode root = this.initTypeTree();
		this.getTreeModel().setRoot(root);
		this.getTreeModel().setCurrentNodeId(root.getId());
		this.getView().setVisible(Boolean.FALSE, "cardview");
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		// The selection is read for every operation, but only assigntype uses it.
		IListView listView = (IListView) this.getView();
		ListSelectedRowCollection selectedFactors = listView.getSelectedRows();
		String operateKey = evt.getOperateKey();
		if (OP_ASSIGN_TYPE.equals(operateKey)) {
			this.popAssignForm(selectedFactors);
		}
	}

	/**
	 * Refresh rebuilds the tree. The focused node is restored inside initTypeTree.
	 */
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String key = evt.getItemKey();
		if (BAR_REFRESH.equals(key)) {
			initTypeTree();
		}
	}

	@Override
	public void click(EventObject evt) {
		TreeView tv = this.getControl("treeview");
		// Edit uses the tree model's current node id, while delete reads the focus node from the
		// tree state.
		String currentNodeId = (String) this.getTreeModel().getCurrentNodeId();
		String btnKey = ((Control) evt.getSource()).getKey();
		switch (btnKey) {
			case "btndel":
				deleteFactorType(tv);
				break;
			case "btnedit":
				editAction(currentNodeId);
				break;
			case "btnnew":
				createFactorType();
				break;
			default:
				break;
		}
	}

	private void popAssignForm(ListSelectedRowCollection selectedFactors) {
		// Guards the assignment dialog, which would otherwise receive an empty id list.
		if (selectedFactors.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请先勾选需要归置的因子",
					"HRLblFieldTypeTreeListPlugin_1", HR_HRCS_FORMPLUGIN, new Object[0]));
			return;
		}
		List<Long> factorIds = new ArrayList<>(selectedFactors.size());
		for (ListSelectedRow item : selectedFactors) {
			// Keys are cast to Long, because the dialog filters hrcs_lblobjectfield with "id in"
			// this list.
			factorIds.add((Long) item.getPrimaryKeyValue());
		}
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("hrcs_lblassignfieldtype");
		// Passed as the cached String. The dialog casts it to String and parses it itself.
		fsp.setCustomParam("label_object_id", this.getPageCache().get("treeRootId"));
		fsp.setCustomParam("field_id_list", factorIds);
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		// This action id is matched in closedCallBack to re-click the focused node afterwards.
		CloseCallBack closeCallBack = new CloseCallBack(this, "ASSIGN_FIELD_TYPE_CALLBACK");
		fsp.setCloseCallBack(closeCallBack);
		this.getView().showForm(fsp);
	}

	/**
	 * 编辑-主入口
	 */
	private void editAction(String currentNodeId) {
		if (!this.validateDeleteAndEditType(currentNodeId)) {
			return;
		}
		BillShowParameter formShowParameter = this.createFormShowParameter(currentNodeId);
		// Opens the existing category record whose primary key is the current tree node.
		formShowParameter.setPkId(this.getTreeModel().getCurrentNodeId());
		formShowParameter.setStatus(OperationStatus.EDIT);
		formShowParameter.setCustomParam("operate", "edit");

		// The current node id is wrapped as {"value": id} under tree_curr_id.
		Map<String, Object> parentInfo = new HashMap<>(16);
		parentInfo.put("value", currentNodeId);
		formShowParameter.setCustomParam("tree_curr_id", parentInfo);
		this.getView().showForm(formShowParameter);
	}

	protected BaseShowParameter createFormShowParameter(String currentNodeId) {
		BaseShowParameter formShowParameter = new BaseShowParameter();
		// New and edit share this form. When it opens in ADDNEW status, HRLblFieldTypePlugin reads
		// treeRootId from these parameters to preset labelobjectid.
		formShowParameter.setFormId("hrcs_lblfieldtype");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.getCustomParams().put("treeRootId", this.getPageCache().get("treeRootId"));
		// Closing this form triggers a full tree rebuild through closedCallBack, so added or
		// renamed categories appear.
		CloseCallBack closeCallBack = new CloseCallBack(this, "CHG_FIELD_TYPE_CALLBACK");
		formShowParameter.setCloseCallBack(closeCallBack);
		formShowParameter.setCustomParam("id", currentNodeId);
		return formShowParameter;
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// The list shows the most recently created factors first.
		e.setOrderBy("createtime desc");
	}

	/**
	 * 切换树节点时改变查询的数据
	 */
	protected QFilter nodeClickFilter() {
		// Lookup mode adds no filter here.
		if (this.isLookup()) {
			return null;
		}
		String labelObjectIdStr = this.getPageCache().get("label_object_id");
		TreeView tv = this.getControl("treeview");
		// This relies on initializeTree having cached label_object_id.
		QFilter filter = new QFilter("labelobjectid", "=", Long.parseLong(labelObjectIdStr));
		// 不是基准因子
		filter = filter.and("isdefaultfield", "=", "0");
		String focusNodeId = tv.getTreeState().getFocusNodeId();
		// The root "-1" or no focus shows all of the object's factors; a category node narrows
		// them. For example, focus 101 gives labelobjectid = X, isdefaultfield = "0" and
		// fieldtypeid = 101.
		if (focusNodeId != null && !"-1".equals(focusNodeId)) {
			filter.and("fieldtypeid", "=", Long.parseLong(focusNodeId));
		}
		return filter;
	}

	private boolean isLookup() {
		boolean isLookup = false;
		// Only a list show parameter carries the lookup flag. Any other parameter counts as not
		// lookup.
		if (this.getView().getFormShowParameter() instanceof ListShowParameter) {
			ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
			isLookup = listShowParameter.isLookUp();
		}
		return isLookup;
	}

	/**
	 * 新建-主入口
	 */
	private void createFactorType() {
		// A null id means the form opens for a new category.
		BaseShowParameter fsp = this.createFormShowParameter(null);
		this.getView().showForm(fsp);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String callbackKey = e.getActionId();
		switch (callbackKey) {
			// A new or edited category changes the tree itself, so the tree is rebuilt.
			case "CHG_FIELD_TYPE_CALLBACK": {
				this.initTypeTree();
				break;
			}
			// Assignment changes only which factors sit under a node, so re-clicking the focused
			// node is enough to reload the list.
			case "ASSIGN_FIELD_TYPE_CALLBACK":
				clickFocusNode();
				break;
			default:
				break;
		}
	}

	/**
	 * 删除-主入口
	 */
	private void deleteFactorType(TreeView tv) {
		// The focused node id is a category's primary key as a String.
		String focusNodeId = tv.getTreeState().getFocusNodeId();
		if (!this.validateDeleteAndEditType(focusNodeId)) {
			return;
		}
		LOGGER.info(String.format(
				ResManager.loadKDString("删除因子分类:%s", "HRLblFieldTypeTreeListPlugin_14", HR_HRCS_FORMPLUGIN, new Object[0]),
				focusNodeId));
		// 查询下面可能挂的因子
		final QFilter[] filters = {
				new QFilter("fieldtypeid", "=", Long.valueOf(focusNodeId))
		};
		HRBaseServiceHelper objectFieldServiceHelper = new HRBaseServiceHelper("hrcs_lblobjectfield");
		// Any factor still pointing at this category blocks deletion.
		if (objectFieldServiceHelper.isExists(filters)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("当前分类下存在因子，无法删除", "HRLblFieldTypeTreeListPlugin_6", HR_HRCS_FORMPLUGIN,
							new Object[0]));
			return;
		}
		try {
			OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "hrcs_lblfieldtype",
					new Long[] {
							Long.valueOf(focusNodeId)
					},
					OperateOption.create());
			LogServiceHelper.addLog(this.getView(), "field Type delete",
					String.format("delete field type,==> filedTypeId [%s] success", focusNodeId));
			// A failed delete shows only the first message of the first validation error.
			if (!operationResult.isSuccess()) {
				this.getView().showErrorNotification(
						operationResult.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0)
								.getMessage());
			}
		} catch (Exception e) {
			// Errors are logged and shown. The tree is refreshed either way.
			String errorMsg = String.format(ResManager.loadKDString("删除因子分类出错:%s", "HRLblFieldTypeTreeListPlugin_12",
							HR_HRCS_FORMPLUGIN, new Object[0]), focusNodeId);
			LOGGER.error(
					errorMsg,
					e);
			this.getView().showErrorNotification(errorMsg);
		}
		this.initTypeTree();
	}

	/**
	 * Checks run in order: missing root id, empty id, the unclassified node, then the root "-1".
	 * Only a real category id passes, for example "101".
	 */
	private boolean validateDeleteAndEditType(String focusNodeId) {
		if (this.getPageCache().get("treeRootId") == null) {
			this.getView().showTipNotification(ResManager.loadKDString("系统异常，外层没选打标实体",
					"HRLblFieldTypeTreeListPlugin_5", HR_HRCS_FORMPLUGIN, new Object[0]));
			return false;
		}
		if (StringUtils.isEmpty(focusNodeId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择有效的分类节点",
					"HRLblFieldTypeTreeListPlugin_2", HR_HRCS_FORMPLUGIN, new Object[0]));
			return false;
		}
		// The node id from LabelConstants.VAL_DEFAULT_NODE_ID is the unclassified node, which
		// cannot be edited or deleted.
		if (String.valueOf(LabelConstants.VAL_DEFAULT_NODE_ID).equals(focusNodeId)) {
			this.getView().showTipNotification(ResManager.loadKDString("不允许改变未分类节点",
					"HRLblFieldTypeTreeListPlugin_4", HR_HRCS_FORMPLUGIN, new Object[0]));
			return false;
		}
		if ("-1".equals(focusNodeId)) {
			this.getView().showTipNotification(ResManager.loadKDString("不允许改变根节点",
					"HRLblFieldTypeTreeListPlugin_3", HR_HRCS_FORMPLUGIN, new Object[0]));
			return false;
		}
		return true;
	}

	// 初始化打标分类树
	private TreeNode initTypeTree() {
		TreeNode root = new TreeNode();
		String labelObjectName = this.getPageCache().get("label_object_name");
		String labelObjectIdStr = this.getPageCache().get("label_object_id");
		// With no cached id, a bare root is returned without touching the tree view.
		if (StringUtils.isEmpty(labelObjectIdStr)) {
			return root;
		}
		List<String[]> treeNodeInfos = new ArrayList<>(8);
		TreeView tv = this.getControl("treeview");
		// Focus is captured before deleteAllNodes, so it can be restored after the rebuild.
		Map<String, Object> focusNodeMap = tv.getTreeState().getFocusNode();
		tv.deleteAllNodes();
		root = new TreeNode("", "-1", labelObjectName);
		root.setIsOpened(true);
		tv.addNode(root);
		String[] rootInfo = {
				root.getId(), root.getText(), root.getParentid()
		};
		treeNodeInfos.add(rootInfo);
		List<Long> idList = new ArrayList<>(10);
		idList.add(Long.parseLong(labelObjectIdStr));
		// Categories stored with label object id 0 are listed alongside this object's own
		// categories.
		idList.add(0L);
		LOGGER.info(ResManager.loadKDString("设置因子分类的子节点", "HRLblFieldTypeTreeListPlugin_13", HR_HRCS_FORMPLUGIN,
				new Object[0]));
		final QFilter[] factorTypeFilters = {
				new QFilter("labelobjectid", "in", idList)
		};
		DynamicObjectCollection factorTypeCollection = QueryServiceHelper.query("hrcs_lblfieldtype",
				"id,name,number", factorTypeFilters, "id desc");
		List<TreeNode> subnodeList = new ArrayList<>(10);
		if (factorTypeCollection != null && factorTypeCollection.size() > 0) {
			for (DynamicObject factorType : factorTypeCollection) {
				// Every category hangs directly under the root "-1", with its primary key as the
				// node id.
				TreeNode node = new TreeNode("-1", factorType.get("id").toString(),
						factorType.getString("name"));
				node.setIsOpened(false);
				tv.addNode(node);
				subnodeList.add(node);
				String[] nodeInfo = {
						node.getId(), node.getText(), node.getParentid()
				};
				treeNodeInfos.add(nodeInfo);
			}
		}
		root.setChildren(subnodeList);

		// The cache is rewritten on every rebuild, so search sees the current category names.
		if (!CollectionUtils.isEmpty(treeNodeInfos)) {
			this.getPageCache().put("treeNodeInfos", SerializationUtils.toJsonString(treeNodeInfos));
		}

		// The previous focus is restored by id and clicked, so the list follows that node again.
		// Without a previous focus, the root is chosen.
		if (!CollectionUtils.isEmpty(focusNodeMap)) {
			TreeNode focusNode = new TreeNode();
			String id = (String) focusNodeMap.get("id");
			String parentid = (String) focusNodeMap.get("parentid");
			focusNode.setParentid(parentid);
			focusNode.setId(id);
			tv.focusNode(focusNode);
			tv.treeNodeClick(focusNode.getParentid(), focusNode.getId());
		} else {
			tv.focusNode(root);
			tv.treeNodeClick(root.getParentid(), root.getId());
		}
		return root;
	}

	/**
	 * 重新选中当前聚焦节点，没有聚焦节点时选中根节点
	 */
	private void clickFocusNode() {
		// Repeats the focus-and-click tail of initTypeTree without rebuilding the nodes.
		TreeView tv = this.getControl("treeview");
		Map<String, Object> focusNodeMap = tv.getTreeState().getFocusNode();
		if (!CollectionUtils.isEmpty(focusNodeMap)) {
			TreeNode focusNode = new TreeNode();
			String id = (String) focusNodeMap.get("id");
			String parentid = (String) focusNodeMap.get("parentid");
			focusNode.setParentid(parentid);
			focusNode.setId(id);
			tv.focusNode(focusNode);
			tv.treeNodeClick(focusNode.getParentid(), focusNode.getId());
		} else {
			String labelObjectName = this.getPageCache().get("label_object_name");
			// A fresh root object only carries the ids "-1" and "" for the focus and the click.
			TreeNode root = new TreeNode("", "-1", labelObjectName);
			tv.focusNode(root);
			tv.treeNodeClick(root.getParentid(), root.getId());
		}
	}

}
