/*
 * Lets the user pick a field from a tree of business objects and return the choice to the parent
 * form, optionally with a filter condition on one tree node. buildTree creates two trees from the
 * main entity in the "formNumberList" parameter: a standard tree model, and a node map that is
 * sent as JSON to the custom control "fieldmptreeap" and kept flat in the page cache. Clicks on
 * that control store a focus node id, which beforeCreateListDataProvider reads to list the node's
 * fields from entity metadata. At most one node's filter condition is tracked, in the page cache
 * or the "filtercondition" parameter. When the form closes with the save flag set, beforeClosed
 * returns the selected rows and the condition. If the selected field belongs to another node, it
 * first asks for confirmation and then clears the condition.
 */
package kd.hr.hrcs.formplugin.web.econtract;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.econtract.KeywordMappingServiceHelper;
import kd.hr.hrcs.common.constants.econtract.TreeMethodEnum;
import kd.hr.hrcs.common.model.econtract.EContEntityField;
import kd.hr.hrcs.common.model.econtract.EContTreeNode;

/**
 * Tree-list plugin that handles clicks on both trees, button and label clicks, and dialog
 * callbacks. The plugin keeps no instance fields, so all state that must survive from one request
 * to the next is held under the page-cache keys declared below.
 */
public class EntityFieldMappingF7ListPlugin extends AbstractTreeListPlugin implements TreeNodeClickListener,
        RowClickEventListener, HyperLinkClickListener {
    private static final Log LOGGER = LogFactory.getLog(EntityFieldMappingF7ListPlugin.class);
    private static final String ROOT_ID = "1010";
    /**
     * 树节点信息缓存
     */
    private static final String TREE_NODE_INFOS = "treeNodeInfos";
    /**
     * 所有字段的实体名称对象信息
     */
    private static final String ENTITY_FIELDS = "entityFields";
    /**
     * 编辑节点过滤器标识
     */
    private static final String SHOW_FILTER = "showFilter";
    /**
     * 标识保存关闭，返回其他界面，而不是F7添加实体
     */
    private static final String SAVE_CLOSE = "saveClose";
    /**
     * 标识单据列表的节点点击
     */
    private static final String CLICK_FLAG = "clickFlag";
    /**
     * 确认关闭
     */
    private static final String CHECK_FILTER_ENTITY_KEY = "filterEntityChecked";

    /**
     * Builds both trees with the INIT_TREE method so the custom control renders them from scratch,
     * then subscribes to clicks on the standard tree.
     */
    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
        ITreeModel treeModel = getTreeListView().getTreeModel();
        buildTree(treeModel, TreeMethodEnum.INIT_TREE.getMethod());
        getTreeListView().addTreeNodeClickListener(this);
    }

    @Override
    public void initTreeToolbar(EventObject e){
        super.initTreeToolbar(e);
        // 显示单据列表工具栏的新增、编辑、删除按钮
        this.getView().setVisible(Boolean.TRUE, new String[]{"btnnew", "btnedit", "btndel"});
    }

    /**
     * Builds the standard tree model and the custom-control tree, both rooted at the id the helper
     * resolves for the main entity. It sends the custom tree to "fieldmptreeap" and caches a flat
     * copy of every node. The method argument is passed through unchanged, so the control can tell
     * a first render (INIT_TREE) from a refresh (UPDATE_TREE, used after a child entity is added).
     */
    private void buildTree(ITreeModel treeModel, String method){
        //先取出父窗口传递的主实体数据
        String[] entity = getMainEntity();
        // One root id serves as the id of the standard root node and as the key of the custom root
        // node, so node keys in both trees match.
        String rootId = KeywordMappingServiceHelper.getRootId(getMainEntityNumber());
        Map<String, EContTreeNode> showNodeInfos = Maps.newHashMapWithExpectedSize(16);
        //单据列表的逻辑需要重构，直接使用一份空的treeNodeInfo但是值其实并不需要，清空子节点
        TreeNode root = new TreeNode("0", rootId, entity[1], entity[0]);
        // 切记root节点是传入的Id
        KeywordMappingServiceHelper.constractEntityTreeForShow(root,
                rootId, showNodeInfos);
        root.setIsOpened(true);
        treeModel.setRoot(root);

        Map<String, EContTreeNode> treeNodeInfos =
                Maps.newHashMapWithExpectedSize(16);
        // The custom root has parent "0". The helper below receives the same map and adds entries
        // to it, so every key later looked up in TREE_NODE_INFOS must come from here.
        EContTreeNode eContTreeNode = new EContTreeNode(rootId, entity[1],
                entity[0], "0", null, "0", null);
        treeNodeInfos.put(eContTreeNode.getKey(), eContTreeNode);
        KeywordMappingServiceHelper.constractEntityTreeForCustom
                (eContTreeNode, eContTreeNode.getKey(), treeNodeInfos);

        //如果当前有过滤条件，刷新其中一个节点的过滤器图标
        //易错点：F7页面的过滤条件Key是entity-field格式，和原始的过滤条件不一样
        //因为F7窗口关闭，需要把过滤条件回传给原始单据，才能进行保存
        String condStr = getCurrentFilterConditionStr();
        // Only one condition node exists, so at most one node gets its icon flag set. For example,
        // condStr {"1002":{...}} gives key "1002", and node "1002" is sent with hasConfigFilter
        // "1".
        if (StringUtils.isNotEmpty(condStr)) {
            Map<String, Object> condMap =
                    (Map<String, Object>) SerializationUtils.fromJsonString(condStr, Map.class);
            String key = getConditionMapNodeKey(condMap);
            EContTreeNode contFromMap = treeNodeInfos.get(key);
            contFromMap.setHasConfigFilter("1");
        }

        //初始化树数据
        Map<String, Object> treeData = Maps.newHashMapWithExpectedSize(16);
        treeData.put("method", method);
        // The root still carries its full child hierarchy at this point, so the JSON built next
        // holds the nested tree the control needs.
        treeData.put("treeNodes", eContTreeNode);
        // The timestamp makes each payload different, even when two builds produce the same tree.
        treeData.put("timestamp", System.currentTimeMillis());
        // setData must run before the loop below clears children; otherwise the control would
        // receive a root with no descendants.
        CustomControl fieldTreeControl =
                this.getView().getControl("fieldmptreeap");
        //树数据序列化后传给自定义树控件
        fieldTreeControl.setData(SerializationUtils.toJsonString(treeData));
        //清空子节点后把树节点信息存放到缓存
        treeNodeInfos.entrySet().forEach(treeNodeEntry -> {
            EContTreeNode treeNode = treeNodeEntry.getValue();
            treeNode.setChildren(null);
        });
        // Each entry is later read back as a flat string map. Readers use its "key", "title",
        // "entityNum", "entryNumber" and "isEntry" fields.
        this.getPageCache().put(TREE_NODE_INFOS,
                SerializationUtils.toJsonString(treeNodeInfos));
    }

    /**
     * Handles events from the custom tree control only. The JSON payload carries the node "key"
     * and "parentId". A filter-icon click opens the filter dialog or asks for confirmation first;
     * any other event is mirrored on the standard tree view, so its focus follows the custom tree.
     */
    @Override
    public void customEvent(CustomEventArgs args) {
        String key = args.getKey();
        String evName = args.getEventName();
        if (!"fieldmptreeap".equals(key)) {
            return;
        }
        String msg = args.getEventArgs();
        Map<String, String> clickData =
                (Map<String, String>) SerializationUtils.fromJsonString(msg, Map.class);
        String nodeId = clickData.get("key");
        // The focus is stored before branching, so a filter-icon click also changes which node's
        // fields beforeCreateListDataProvider lists next.
        this.getPageCache().put("focusNodeId", nodeId);
        if ("clickFilterIcon".equals(evName)) {
            Map<String, Map<String, String>> treeNodeInfos =
                    (Map<String, Map<String, String>>)
                            SerializationUtils.fromJsonString(getPageCache().get(TREE_NODE_INFOS),
                                    Map.class);
            Map<String, String> clickNodeInfo = treeNodeInfos.get(nodeId);
            // The dialog opens directly when no condition exists, or when the existing condition
            // belongs to this node. Otherwise the user must agree that the other node's condition
            // will be dropped.
            if (checkShowFilter(clickNodeInfo)) {
                showFilter(clickNodeInfo);
            } else {
                showCheckFilterConfirm(clickNodeInfo, treeNodeInfos);
            }
        } else {
            //自定义树控件中，当前焦点也需要处理
            getTreeListView().getTreeView()
                    .treeNodeClick(clickData.get("parentId"), nodeId);
        }
    }

    /**
     * Runs only when checkShowFilter found a condition on another node, so filterStr is non-empty
     * here. The title of the node owning that condition fills the second placeholder. The clicked
     * node is cached, so the confirm callback can reopen the dialog for it.
     */
    private void showCheckFilterConfirm(Map<String, String> nodeInfo,
                                        Map<String, Map<String, String>> treeNodeInfos) {
        String filterStr = getCurrentFilterConditionStr();
        Map<String, Object> filterObj =
                (Map<String, Object>) SerializationUtils.fromJsonString(filterStr, Map.class);
        String oldTitle = "";
        // With several keys, the last one found in the tree map wins. The condition map normally
        // holds one entry.
        for (String key : filterObj.keySet()) {
            Map<String, String> oldNode = treeNodeInfos.get(key);
            if (oldNode != null && !oldNode.isEmpty()) {
                oldTitle = oldNode.get("title");
            }
        }
        ConfirmCallBackListener confirmCallBacks =
                new ConfirmCallBackListener("showCheckFilterConfirm", this);
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("仅支持设置所选字段的所属业务对象的过滤条件，" +
                        "设置“%1s”的过滤条件后，“%2s”的过滤条件将被清空，确定继续执行此操作吗？",
                "EntityFieldMappingF7ListPlugin_0", "hrmp-hrcs-formplugin");
        // "%1s" and "%2s" are width-1 specifiers, not positional ones, so arguments are used in
        // order. For example, clicked node "Contract" and old node "Person" show "Contract" first
        // and "Person" second.
        String showMsg = String.format(Locale.ROOT, msg, nodeInfo.get("title"), oldTitle);
        this.getView().showConfirm(showMsg, this.getModel().getChangeDesc(),
                options, ConfirmTypes.Save, confirmCallBacks);

        // The confirm dialog answers in a later request, so the clicked node must survive in the
        // page cache until confirmCallBack reads it.
        this.getPageCache().put("CheckFilterConfirmNode",
                SerializationUtils.toJsonString(nodeInfo));
    }

    /**
     * Returns the condition from the page cache first, which is written when the filter dialog
     * returns, and falls back to the parent's "filtercondition" parameter. A cached "{}" is
     * non-empty, so it overrides the parent's value and is then turned into "". Clearing the
     * filter in the dialog therefore counts as having no filter. When neither source is set, the
     * result is null, which callers treat as empty.
     */
    private String getCurrentFilterConditionStr() {
        String filterConditionStr = this.getView().getPageCache().get("filtercondition");
        if (StringUtils.isEmpty(filterConditionStr)) {
            filterConditionStr =
                    (String) this.getView().getFormShowParameter().getCustomParam("filtercondition");
        }
        if ("{}".equals(filterConditionStr)) {
            return "";
        }
        return filterConditionStr;
    }

    /**
     * Returns true when there is no condition or when one of the condition's keys equals this
     * node's key. For example, condition {"1002":...} with node key "1002" gives true, and with
     * key "1003" gives false.
     */
    private boolean checkShowFilter(Map<String, String> nodeInfo) {
        String filterConditionStr = getCurrentFilterConditionStr();
        if (StringUtils.isEmpty(filterConditionStr)) {
            return true;
        }
        Map<String, Object> filterCondition =
                (Map<String, Object>) SerializationUtils.fromJsonString(filterConditionStr, Map.class);
        for (Map.Entry<String, Object> entry : filterCondition.entrySet()) {
            if (StringUtils.equals(entry.getKey(), nodeInfo.get("key"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the field list of the node in the same way as the list provider does, then opens
     * "hrcs_entityfieldmpfilter" as a modal dialog. The current condition and the parent's
     * "wordfield" are passed on only when present. The SHOW_FILTER close callback brings the new
     * condition back through closedCallBack.
     */
    private void showFilter(Map<String, String> nodeInfo) {
        //弹出字段过滤器
        String isEntry = nodeInfo.get("isEntry");
        String nodeKey = nodeInfo.get("key");
        List<EContEntityField> entityFieldList;
        // Entry nodes carry an "entryNumber" in "form.entry" form and are read from the entry's
        // item type. Other nodes are read from the form given by "entityNum".
        if (HRStringUtils.equals(isEntry, "1")) {
            entityFieldList = getAllCloumnByEntry(nodeInfo.get("entryNumber"), toEntityId(nodeKey),
                    nodeInfo.get("title"), isEntry);
        } else {
            entityFieldList = getAllColumnByFormNumber(nodeInfo.get("entityNum"), toEntityId(nodeKey),
                    nodeInfo.get("title"));
        }
        // Only field numbers are sent to the dialog; it receives the node itself separately as
        // "nodeInfo".
        List<String> fieldKeyList = entityFieldList.stream()
                .map(EContEntityField::getNumber).collect(Collectors.toList());
        FormShowParameter fsp = new FormShowParameter();
        //处理已有的过滤条件，传递到过滤器界面，是供过滤器做校验使用
        //如：其他实体是否用时间变量作为过滤条件？
        String filterConditionStr = getCurrentFilterConditionStr();
        if (HRStringUtils.isNotEmpty(filterConditionStr)) {
            fsp.setCustomParam("filtercondition", filterConditionStr);
        }
        String wordField = (String) this.getView().getFormShowParameter()
                .getCustomParam("wordfield");
        if (StringUtils.isNotEmpty(wordField)) {
            fsp.setCustomParam("wordfield", wordField);
        }
        StyleCss css = new StyleCss();
        css.setWidth("900px");
        css.setHeight("650px");
        fsp.getOpenStyle().setInlineStyleCss(css);
        fsp.setCustomParam("nodeInfo", nodeInfo);
        fsp.setCustomParam("fieldKeyList", fieldKeyList);
        fsp.setFormId("hrcs_entityfieldmpfilter");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, SHOW_FILTER));
        this.getView().showForm(fsp);
    }

    /**
     * Receives both confirmation dialogs, told apart by callback id. Only a Yes answer acts; any
     * other answer leaves the page as it was.
     */
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        if ("showCheckFilterConfirm".equals(callBackId)) {
            if (event.getResult() == MessageBoxResult.Yes) {
                //1.取出已有的过滤条件，清空该节点的过滤器标识
                String condStr = this.getCurrentFilterConditionStr();
                if (StringUtils.isNotEmpty(condStr)) {
                    Map<String, Object> condMap =
                            (Map<String, Object>) SerializationUtils.fromJsonString(condStr, Map.class);
                    //条件节点只会有一个，取其key
                    String key = getConditionMapNodeKey(condMap);
                    // Only the old node's icon is switched off here. The cached condition string
                    // is replaced when the filter dialog closes with data.
                    refreshFilterIcon("0", key);
                }
                //2.弹出字段过滤器
                String nodeStr = this.getPageCache().get("CheckFilterConfirmNode");
                Map<String, String> nodeInfo =
                        (Map<String, String>) SerializationUtils.fromJsonString(nodeStr, Map.class);
                showFilter(nodeInfo);
            }
        } else if ("showSaveFieldMappingConfirm".equals(callBackId)) {
            if (event.getResult() == MessageBoxResult.Yes) {
                //确定保存实体字段映射，过滤条件清空，保存实体字段映射，关闭当前窗口
                this.getView().getPageCache().put(CHECK_FILTER_ENTITY_KEY, "1");
                this.getView().close();
            }
        }
    }

    /**
     * Returns the last key in the map's iteration order, or "" for an empty map. With the
     * single-entry maps used here, that is the key of the one condition node.
     */
    private String getConditionMapNodeKey(Map<String, Object> conditionMap) {
        String keyStr = "";
        for (String key : conditionMap.keySet()) {
            keyStr = key;
        }
        return keyStr;
    }

    /**
     * @param hasConfigFilter 是否配置了过滤标识
     * @param treeNodeKey     树节点Key
     */
    private void refreshFilterIcon(String hasConfigFilter, String treeNodeKey) {
        Map<String, Object> nodeData = Maps.newHashMapWithExpectedSize(16);
        nodeData.put("key", treeNodeKey);
        // 0表示未配置，1表示已配置
        nodeData.put("hasConfigFilter", hasConfigFilter);
        Map<String, Object> treeData = Maps.newHashMapWithExpectedSize(16);
        treeData.put("method", TreeMethodEnum.NODE_FILTER.getMethod());
        treeData.put("filter", SerializationUtils.toJsonString(nodeData));
        treeData.put("timestamp", System.currentTimeMillis());
        CustomControl fieldTreeControl = this.getView().getControl("fieldmptreeap");
        fieldTreeControl.setData(SerializationUtils.toJsonString(treeData));
    }

    /**
     * The search box is optional. The "toadd" label, "btnclose" and "btnok" are used without a
     * null check, so the form must contain them.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ITreeListView treeListView = getTreeListView();
        treeListView.addTreeNodeClickListener(this);
        //工具条增加监听事件
        Search search = this.getView().getControl("searchap");
        if (search != null) {
            search.addEnterListener(this);
        }
        Label link = this.getView().getControl("toadd");
        link.addClickListener(this);
        //界面关闭按钮
        Button btnClose = this.getView().getControl("btnclose");
        btnClose.addClickListener(this);
        Button btnOk = this.getView().getControl("btnok");
        btnOk.addClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        //取消超链接
    }

    /**
     * A click on "toadd" opens the add-entity form and cancels the click. A button whose operation
     * key is "returndata" sets SAVE_CLOSE, so beforeClosed returns the selection.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt){
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        // The add link is a Label, known by its key; the buttons by their operation key.
        if (HRStringUtils.equals("toadd", source.getKey())) {
            toAddSubEntity(evt);
        } else if (source instanceof Button && HRStringUtils.equals("returndata", ((Button) source).getOperationKey())) {
            getView().getPageCache().put(SAVE_CLOSE, "1");
        }
    }

    /**
     * Opens "hrcs_tplvariableconfig" with a copy of all parameters this form received, so it sees
     * the same main entity and condition. The "addentity" callback is handled in
     * billClosedCallBack.
     */
    private void toAddSubEntity(BeforeClickEvent evt) {
        BillShowParameter fsp = new BillShowParameter();
        Map<String, Object> params = new HashMap<>(16);
        Map<String, Object> originalCustParams =
                this.getView().getFormShowParameter().getCustomParams();
        fsp.setCloseCallBack(new CloseCallBack(this, "addentity"));
        params.putAll(originalCustParams);
        StyleCss css = new StyleCss();
        css.setWidth("1150px");
        css.setHeight("650px");
        fsp.getOpenStyle().setInlineStyleCss(css);
        fsp.setCustomParams(params);
        fsp.setFormId("hrcs_tplvariableconfig");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(fsp);
        // Cancels the click so the label's default handling does not run after the form opens.
        evt.setCancel(true);
    }

    /**
     * Acts only on clicks from "treeview". It clears the name and number fast filters and sets
     * CLICK_FLAG for the next beforeCreateListDataProvider call.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        Control source = (Control) treeNodeEvent.getSource();
        if (StringUtils.equals(source.getKey(), "treeview")) {
            String nodeId = (String) treeNodeEvent.getNodeId();
            TreeView pairTree = this.getView().getControl("treeview");
            pairTree.getTreeState().getFocusNode();
            // If either fast filter stayed set, beforeCreateListDataProvider would list fields
            // from every node and ignore the clicked one.
            if (EntityFieldMappingF7ListPlugin.this.checkFastFilter("name")) {
                this.getControlFilters().getFastFilter("name").clear();
            }
            if (EntityFieldMappingF7ListPlugin.this.checkFastFilter("number")) {
                this.getControlFilters().getFastFilter("number").clear();
            }
            this.getPageCache().put("treeNodeNumber", nodeId);
            this.getPageCache().put(CLICK_FLAG, "1");
        }
    }

    @Override
    public void search(SearchEnterEvent evt){
        super.search(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e){
        super.buildTreeListFilter(e);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args){
        super.beforeCreateListColumns(args);
    }

    @Override
    public void billClosedCallBack(BillClosedCallBackEvent evt){
        super.billClosedCallBack(evt);
        // After a child entity is added, the whole tree is rebuilt. This rewrites TREE_NODE_INFOS
        // and resends the custom tree with the UPDATE_TREE method.
        String actionId = evt.getCloseCallBack().getActionId();
        //添加实体码表后，更新缓存树的下级实体
        if("addentity".equals(actionId)){
            buildTree(getTreeListView().getTreeModel(), TreeMethodEnum.UPDATE_TREE.getMethod());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
    }

    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
    }

    /**
     * Applies the row selection computed by the field provider. For example, an index string "3"
     * selects row 3. When the string is empty, nothing is selected.
     */
    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        Object source = e.getSource();
        if (!(source instanceof BillList)) {
            return;
        }
        BillList billList = (BillList) source;
        IListDataProvider provider = billList.getListModel().getProvider();
        if (provider instanceof EntityFieldMappingProvider) {
            EntityFieldMappingProvider fieldProvider =
                    (EntityFieldMappingProvider) ((BillList) source).getListModel().getProvider();
            String selectedRow = fieldProvider.getSelectIndexStr();
            if (StringUtils.isNotEmpty(selectedRow)) {
                billList.selectRows(Integer.parseInt(selectedRow));
            }
        }

    }

    @Override
    public void loadData(LoadDataEventArgs e){
        super.loadData(e);
    }

    /**
     * Handles only the filter dialog. A null or empty result changes nothing. Otherwise the
     * returned condition is cached, so it takes precedence over the parent's parameter from then
     * on. The node's icon is set to "0" for "{}" and to "1" for any other condition.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt){
        String actionId = evt.getActionId();
        if(SHOW_FILTER.equals(actionId)){
            HashMap<String, Object> returnData = (HashMap<String, Object>) evt.getReturnData();
            if (returnData == null || returnData.isEmpty()) {
                return;
            }
            String filterCondition = (String) returnData.get("filtercondition");
            //回传的过滤条件先给缓存一份，后续切换字段的时候使用
            this.getView().getPageCache().put("filtercondition", filterCondition);
            JSONObject nodeInfo = (JSONObject) returnData.get("nodeInfo");
            //通过节点信息，改变掉树节点的标识
            if ("{}".equals(filterCondition)) {
                refreshFilterIcon("0", nodeInfo.getString("key"));
            } else {
                refreshFilterIcon("1", nodeInfo.getString("key"));
            }
        }
    }

    /**
     * Chooses the focus node in this order: the cached focus, then the parent's "relateentityid",
     * where "0" maps to the main entity's root id. It reads that node from the cache written by
     * buildTree. A missing node falls back to the main entity number, id "0", no entry and an
     * empty title. For example, on first open with "relateentityid" "0", the root node's fields
     * are listed and the parent's "entityfield" is passed for preselection.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        //关键方法，初始化列表数据
        String focusNodeId = this.getPageCache().get("focusNodeId");
        if (StringUtils.isEmpty(focusNodeId)) {
            //初次进入，使用父窗口传入的参数
            focusNodeId = (String) this.getView().getFormShowParameter().getCustomParam("relateentityid");
            if (HRStringUtils.equals("0", focusNodeId)) {
                focusNodeId = KeywordMappingServiceHelper.getRootId(getMainEntityNumber());
            }
        }
        String fieldEntityNum;
        String fieldEntityId;
        String isEntry;
        String nodeText;
        Map<String, Map<String, String>> treeNodeInfos =
                (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(
                        this.getPageCache().get(TREE_NODE_INFOS), Map.class);
        Map<String, String> nodeInfo = treeNodeInfos.get(focusNodeId);
        fieldEntityNum = nodeInfo != null && !nodeInfo.isEmpty() ?
                nodeInfo.get("entityNum") : this.getMainEntityNumber();
        fieldEntityId = nodeInfo != null && !nodeInfo.isEmpty() ? nodeInfo.get("key") : "0";
        isEntry = nodeInfo != null && !nodeInfo.isEmpty() ? nodeInfo.get("isEntry") : "0";
        nodeText = nodeInfo != null && !nodeInfo.isEmpty() ? nodeInfo.get("title") : "";
        boolean isClickNode = false;
        List<EContEntityField> entityFieldList = Lists.newArrayListWithCapacity(16);
        //需要检查过滤条件，来决定是否处理所有节点
        if (checkFastFilter("name") || checkFastFilter("number")) {
            //有快速过滤时查询所有节点的字段
            for (Map.Entry<String, Map<String, String>> entry : treeNodeInfos.entrySet()) {
                Map<String, String> cacheNodeInfo = entry.getValue();
                String nodeEntity = cacheNodeInfo.get("entityNum");
                if (StringUtils.isNotEmpty(nodeEntity)) {
                    entityFieldList.addAll(getAllColumnByFormNumber(nodeEntity,
                            toEntityId(cacheNodeInfo.get("key")), cacheNodeInfo.get("title")));
                } else if (StringUtils.isNotEmpty(cacheNodeInfo.get("entryNumber"))) {
                    entityFieldList.addAll(getAllCloumnByEntry(cacheNodeInfo.get("entryNumber"),
                            toEntityId(cacheNodeInfo.get("key")), cacheNodeInfo.get("title"),
                            cacheNodeInfo.get("isEntry")));
                }
            }
        } else {
            if ("0".equals(isEntry)) {
                entityFieldList = getAllColumnByFormNumber(fieldEntityNum,
                        toEntityId(fieldEntityId), nodeText);
            } else {
                String fullEntryNum = nodeInfo == null ? "" : nodeInfo.get("entryNumber");
                entityFieldList = getAllCloumnByEntry(fullEntryNum, toEntityId(fieldEntityId), nodeText, isEntry);
            }
            // The flag is consumed once, so only the list load right after a tree click resets to
            // page 0 and drops the preselected field.
            if ("1".equals(this.getPageCache().get(CLICK_FLAG))) {
                this.getPageCache().remove(CLICK_FLAG);
                BillList billList = (BillList) args.getSource();
                billList.setPageIndex(0);
                isClickNode = true;
            }
        }
        //选择的字段只有第一次进入会有
        String entityField = isClickNode ? null :
                (String) this.getView().getFormShowParameter().getCustomParam("entityfield");
        // The provider gets the field list, whether this load follows a click, and the field to
        // preselect, which is null after a click.
        args.setListDataProvider(new EntityFieldMappingProvider(entityFieldList, isClickNode, entityField));
    }

    /**
     * 校验单据列表是否添加了过滤条件
     *
     * @param type 类型
     * @return true 添加了过滤条件
     */
    private boolean checkFastFilter(String type) {
        final ControlFilters controlFilters = EntityFieldMappingF7ListPlugin.this.getControlFilters();
        return controlFilters != null && controlFilters.getFastFilter(type) != null
                && !controlFilters.getFastFilter(type).isEmpty();
    }

    /**
     * 列表行双击时标记保存关闭
     *
     * @param evt evt
     */
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // A double-click sets the same flag as the return button, so beforeClosed treats the close
        // as returning the selection.
        this.getView().getPageCache().put(SAVE_CLOSE, "1");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String saveClose = this.getView().getPageCache().get(SAVE_CLOSE);
        if ("1".equals(saveClose)) {
            //取选中行
            ListSelectedRowCollection selectedRowCol = this.getSelectedRows();
            //取出原有过滤条件
            String filterCondition = getCurrentFilterConditionStr();
            //标识是否确认过变更过滤条件
            String filterDiffChecked = this.getView().getPageCache().get(CHECK_FILTER_ENTITY_KEY);
            Map<String, Object> returnData;
            // For example, a primary key {"entityId":1003,...} gives selectRelateId "1003". With
            // condition {"1002":...}, the two differ, so the condition must be dropped.
            String selectRow = (String) selectedRowCol.get(0).getPrimaryKeyValue();
            Map<String, Object> selectRowMap =
                    (Map<String, Object>) SerializationUtils.fromJsonString(selectRow, Map.class);
            String selectRelateId = String.valueOf(selectRowMap.get("entityId"));
            //判断是否需要过滤
            Map<String, Object> filterMap = Maps.newHashMapWithExpectedSize(16);
            if (StringUtils.isNotEmpty(filterCondition)) {
                filterMap =
                        (Map<String, Object>) SerializationUtils.fromJsonString(filterCondition, Map.class);
            }
            //有条件，且选择的树节点不包含在条件内信息内,说明需要关闭过滤条件
            if (!filterMap.isEmpty() && !filterMap.containsKey(selectRelateId)) {
                if (StringUtils.equals("1", filterDiffChecked)) {
                    // The flag is removed before returning, so a later close of this view does not
                    // send the selection again.
                    this.getView().getPageCache().remove(SAVE_CLOSE);
                    returnData = new HashMap<>(16);
                    returnData.put("filtercondition", "");
                    returnData.put("selectedRowCol", selectedRowCol);
                    this.getView().returnDataToParent(returnData);
                } else {
                    //取最后一个key
                    String nodeKey = "";
                    for (String key : filterMap.keySet()) {
                        nodeKey = key;
                    }
                    Map<String, Map<String, String>> treeNodeInfos =
                            (Map<String, Map<String, String>>)
                                    SerializationUtils.fromJsonString(getPageCache().get(TREE_NODE_INFOS),
                                            Map.class);
                    // Looks up the node that owns the condition, so the confirmation can show its
                    // title.
                    Map<String, String> nodeInfo = treeNodeInfos.get(nodeKey);
                    //阻断页面关闭，弹出提示
                    showSaveFieldMappingConfirm(nodeInfo);
                    // Cancelling keeps the form open until confirmCallBack sets the confirmed flag
                    // and closes again.
                    e.setCancel(true);
                }
            } else {
                this.getView().getPageCache().remove(SAVE_CLOSE);
                returnData = new HashMap<>(16);
                returnData.put("filtercondition", filterCondition);
                returnData.put("selectedRowCol", selectedRowCol);
                this.getView().returnDataToParent(returnData);
            }
        }
    }

    /**
     * Asks whether the condition on the named node may be dropped. The
     * "showSaveFieldMappingConfirm" answer is handled in confirmCallBack.
     */
    private void showSaveFieldMappingConfirm(Map<String, String> nodeInfo) {
        ConfirmCallBackListener confirmCallBacks =
                new ConfirmCallBackListener("showSaveFieldMappingConfirm", this);
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("仅支持设置所选字段的所属业务对象的过滤条件，" +
                "选中该字段后，“%s”的过滤条件将被清空，确定继续执行此操作吗？",
                "EntityFieldMappingF7ListPlugin_1", "hrmp-hrcs-formplugin");
        String showMsg = String.format(Locale.ROOT, msg, nodeInfo.get("title"));
        this.getView().showConfirm(showMsg, this.getModel().getChangeDesc(),
                options, ConfirmTypes.Save, confirmCallBacks);
    }

    /**
     * Turns a node key into a numeric entity id. Null or non-numeric text gives 0. For example,
     * "1002" gives 1002 and "abc" gives 0.
     */
    private long toEntityId(String fieldEntityId){
        long eid = 0;
        try {
            eid = Long.parseLong(fieldEntityId);
        } catch (Exception e) {
            eid = 0;
        }
        return eid;
    }

    /**
     * Reads the parent's "formNumberList" map of entity number to name and returns {number, name}
     * for its last entry. An empty map gives {"", ""}.
     */
    private String[] getMainEntity() {
        String focusNumber = "";
        String focusName = "";
        Map<String, String> formMap = (Map<String, String>) this.getView().getFormShowParameter()
                .getCustomParam("formNumberList");
        for(Map.Entry<String, String> entry : formMap.entrySet()) {
            focusNumber = entry.getKey();
            focusName = entry.getValue();
        }
        return new String[]{focusNumber, focusName};
    }

    private String getMainEntityNumber(){
        return getMainEntity()[0];
    }
    /**
     * 获取当前焦点的树节点ID
     *
     * @return ID
     */
    private String getFocusNodeId() {
        TreeView pairTree = this.getView().getControl("treeview");
        Map<String, Object> focusNode = pairTree.getTreeState().getFocusNode();
        if (focusNode == null) {
            String entityNumber = getMainEntityNumber();
            return entityNumber == null ? "" : entityNumber;
        } else {
            return (String) focusNode.get("id");
        }
    }

    /**
     * fullEntryNum must have the form "form.entry", with at least two dot-separated parts. For
     * example, "bill.entryentity" loads form "bill" and property "entryentity". If that property
     * is not an entry, the result is empty. Entry fields are expanded with depth "1" and prefixed
     * with the entry name. Each result is then stamped with the form number, the given id, the
     * title and the entry flag.
     */
    private List<EContEntityField> getAllCloumnByEntry(String fullEntryNum, long entityId, String fullEntryName, String entityIsEntry) {
        String[] entryStr = fullEntryNum.split("\\.");
        List<EContEntityField> entityFieldList = Lists.newArrayListWithExpectedSize(16);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entryStr[0]);
        DynamicProperty property = dataEntityType.getProperty(entryStr[1]);
        if (!(property instanceof EntryProp)) {
            return entityFieldList;
        }
        DynamicObjectType entryProp = ((EntryProp) property)
                .getDynamicCollectionItemPropertyType();
        DataEntityPropertyCollection propCollection = entryProp.getProperties();
        this.setSubBasedataProp(entityFieldList, propCollection, property.getName(), null, "1");
        entityFieldList.forEach(entityField -> {
            entityField.setEntityLocalName(fullEntryName);
            entityField.setEntityNumber(entryStr[0]);
            entityField.setEntityId(entityId);
            entityField.setEntityIsEntry(entityIsEntry);
        });
        return entityFieldList;
    }

    /**
     * Lists the main form's fields. Properties with no display name or empty alias are skipped,
     * and so are multi-select basedata properties. A basedata property is replaced by its own
     * sub-fields, one level deep, prefixed with its name. The entity name shown for every field is
     * the node text, or the form's display name when the text is empty.
     */
    private List<EContEntityField> getAllColumnByFormNumber(String formNumber, long entityId, String entityNodeText) {
        List<EContEntityField> entityFieldList = Lists.newArrayListWithExpectedSize(16);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formNumber);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            // 排除非配置字段
            if (Objects.isNull(property.getDisplayName()) ||
                    HRStringUtils.isEmpty(property.getAlias()) || property instanceof MulBasedataProp) {
                continue;
            }
            String localName = property.getDisplayName().getLocaleValue();
            if (property instanceof BasedataProp) {
                DataEntityPropertyCollection basedatas = ((BasedataProp) property).getComplexType().getProperties();
                this.setBasedataProp(entityFieldList, basedatas, name, localName);
                continue;
            }
            EContEntityField entityField = new EContEntityField();
            entityField.setNumber(name);
            entityField.setLocalName(localName);
            entityFieldList.add(entityField);
        }
        entityFieldList.forEach(entityField -> {
            if(StringUtils.isNotEmpty(entityNodeText)){
                entityField.setEntityLocalName(entityNodeText);
            }else{
                entityField.setEntityLocalName(dataEntityType.getDisplayName().getLocaleValue());
            }
            entityField.setEntityNumber(formNumber);
            entityField.setEntityId(entityId);
        });
        return entityFieldList;
    }

    /**
     * Adds fields from an entry or basedata property collection. It skips fields with no display
     * name or empty alias, "seq", "masterid" and multi-select basedata. With deep "1", a basedata
     * field is expanded one more level with deep "0"; with deep "0", it is added as a single
     * field. For example, entry "entryentity" with basedata "org" (display name "Org") that has
     * child "name" (display name "Name") gives number "entryentity.org.name" and name "Org.Name".
     */
    private void setSubBasedataProp(List<EContEntityField> entityFieldList, DataEntityPropertyCollection basedatas,
                                    String name, String localName, String deep) {
        for (IDataEntityProperty basedata : basedatas) {
            // 排除非配置字段
            if (Objects.isNull(basedata.getDisplayName()) ||
                    HRStringUtils.isEmpty(basedata.getAlias()) || "seq".equals(basedata.getName())) {
                continue;
            }
            String basedataName = name + "." + basedata.getName();
            // The top-level call passes a null localName, so first-level names get no leading dot.
            String basedataLocalName = (localName == null ? "" : (localName + ".")) + basedata.getDisplayName().getLocaleValue();
            //过滤掉主数据特性
            if (HRStringUtils.equals("masterid", basedata.getName())) {
                continue;
            }
            //deep为1时基础资料字段再向下展开一层，为0时不再展开
            if ("1".equals(deep)) {
                //基础资料继续迭代
                if (basedata instanceof MulBasedataProp) {
                    continue;
                } else if (basedata instanceof BasedataProp) {
                    DataEntityPropertyCollection sonBaseDataProps =
                            ((BasedataProp) basedata).getComplexType().getProperties();
                    this.setSubBasedataProp(entityFieldList, sonBaseDataProps,
                            basedataName, basedataLocalName, "0");
                } else {
                    EContEntityField entityField = new EContEntityField();
                    entityField.setNumber(basedataName);
                    entityField.setLocalName(basedataLocalName);
                    entityFieldList.add(entityField);
                }
            } else {
                if (basedata instanceof MulBasedataProp) {
                    continue;
                }
                EContEntityField entityField = new EContEntityField();
                entityField.setNumber(basedataName);
                entityField.setLocalName(basedataLocalName);
                entityFieldList.add(entityField);
            }
        }
    }

    /**
     * Adds each child field of a basedata property with the parent's prefix. For example, property
     * "org" named "Org" with child "number" named "Number" gives number "org.number" and name
     * "Org.Number". Children with no display name or empty alias, and "masterid", are skipped.
     */
    private void setBasedataProp(List<EContEntityField> entityFieldList, DataEntityPropertyCollection basedatas, String name, String localName) {
        for (IDataEntityProperty basedata : basedatas) {
            // 排除非配置字段
            if (Objects.isNull(basedata.getDisplayName()) || HRStringUtils.isEmpty(basedata.getAlias())) {
                continue;
            }
            String basedataName = name + "." + basedata.getName();
            //过滤掉主数据特性
            if (HRStringUtils.equals("masterid", basedata.getName())) {
                continue;
            }
            String basedataLocalName = localName + "." + basedata.getDisplayName().getLocaleValue();
            EContEntityField entityField = new EContEntityField();
            entityField.setNumber(basedataName);
            entityField.setLocalName(basedataLocalName);
            entityFieldList.add(entityField);
        }
    }

}
