/*
 * Builds a permission preview tree on the "treeview" control from the nodes passed in the form's
 * custom parameters, and loads its children lazily. On creation, initRootNode picks one root: the
 * first passed node, or, when isAll is "1", the node at the longest common structure long number
 * of all passed nodes, looked up per identify kind. It adds that root and caches per-node data and
 * the ancestor long numbers in the page cache. Each expand runs queryTreeNodeChildren, which
 * classifies the node through getNodeSubResult, fetches permitted children from the tree node
 * service, turns them into PermTreeNode objects in assembleTreeNode and stores the grown node
 * cache. The page cache is the only state shared between these calls.
 */
package kd.hr.hrcs.formplugin.web.perm.ot;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermCommonTreeHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermCommonTreeSupplier;
import kd.hr.hrcs.bussiness.servicehelper.perm.ot.PermOTLazyTreeCommonHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.preview.TreeNodeBean;
import kd.hr.hrcs.bussiness.servicehelper.perm.preview.TreeNodeServiceFactory;
import kd.hr.hrcs.common.constants.HRCSBaseConstants;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.PermTreeNode;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 动态树预览页面
 */
public class OTTreePreviewPlugin extends HRDynamicFormBasePlugin implements TreeNodeQueryListener {


    /**
     * Logger used for the expand trace and for node sub results that match no case.
     */
    private static final Log LOGGER = LogFactory.getLog(OTTreePreviewPlugin.class);
    /**
     * Keys read from each map in the "nodes" custom parameter: the id (parsed as a long), display
     * name, icon, and the "0"/"1" flags for subordinate and cross subordinate endowment
     * permission.
     */
    private static final String ROOT_NODE_ID = "nodeId";
    private static final String ROOT_NODE_NAME = "nodeName";
    private static final String ROOT_NODE_ICON = "nodeIcon";
    private static final String ROOT_NODE_OT_SUB = "otSub";
    private static final String ROOT_NODE_CROSS_OT_SUB = "crossOtSub";
    /**
     * Keys of the per-node data map. LEFT holds the structure project id, MIDDLE the id of the
     * structure project it relies on ("" when none), and RIGHT is stored as "" for both the root
     * and the loaded children.
     */
    private static final String LEFT = "left";
    private static final String MIDDLE = "middle";
    private static final String RIGHT = "right";
    /**
     * Custom parameter names. IDENTIFY selects the tree node service and the root lookup, and
     * falls back to "orgTeam" everywhere it is read.
     */
    private static final String IDENTIFY = "identify";
    private static final String NODES = "nodes";
    private static final String IS_ALL = "isAll";
    private static final String FROM_STRUCT_PROJECT = "fromStructProject";
    private static final String FROM_STRUCT_PROJECT_RELY_ON = "fromStructProjectRelyOn";
    /**
     * Page cache keys. NODE_CACHE maps node id to its data map and grows on each expand.
     * ORIGINAL_NODE_CACHE maps each passed node id to its passed map.
     * PARENT_NODES_STRUCT_LONG_NUMBER holds the long numbers between the common root and each
     * passed node.
     */
    private static final String NODE_CACHE = "nodeCache";
    private static final String ORIGINAL_NODE_CACHE = "originalNodeCache";
    private static final String PARENT_NODES_STRUCT_LONG_NUMBER = "parentNodesStructLongNumber";

    /**
     * 节点没有下级禀赋节点权限
     */
    private static final String NODE_SUB_RESULT_NONE = "none";
    /**
     * 节点查询组件没有当前节点权限，但是有下级跨行政组织禀赋节点权限
     */
    private static final String NODE_SUB_RESULT_CROSS_OT = "crossOt";
    /**
     * 节点查询组件没有当前节点权限，但是有下级行政组织禀赋节点权限
     */
    private static final String NODE_SUB_RESULT_OT = "ot";
    /**
     * 节点查询组件没有当前节点权限，但是有下级所有禀赋节点权限
     */
    private static final String NODE_SUB_RESULT_BOTH = "both";
    /**
     * 节点查询组件没有当前节点权限，也没有子节点权限
     */
    private static final String NODE_SUB_RESULT_OTHER = "other";
    /**
     * Long number separators. "!" is used for business org, function dimension and org team
     * structures. The regex-escaped dot is used for the common entity tree;
     * getRootNodeStructLongNumber unescapes it to a plain dot before calling lastIndexOf.
     */
    private static final String SPLIT_STRING_1 = "!";
    private static final String SPLIT_STRING_2 = "\\.";

    /**
     * Registers this plugin as the lazy child query listener of "treeview", so every node expand
     * reaches queryTreeNodeChildren.
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        TreeView treeview = this.getControl("treeview");
        treeview.addTreeNodeQueryListener(this);
    }

    /**
     * The root is built first, then the tips. FROM_STRUCT_PROJECT_RELY_ON, which isNotRelyOn
     * reads, is only cached inside initTips.
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        this.initRootNode();
        this.initTips();
    }

    /**
     * Uses the "tips" parameter when it is non-empty. Otherwise it reads the name of the structure
     * project given by fromStructProject. In that branch it also caches the id of the project that
     * structure project relies on; when "tips" is supplied, that id is never cached.
     */
    private void initTips() {
        String fromStructProject = (String) this.getView().getFormShowParameter().getCustomParam(FROM_STRUCT_PROJECT);
        String tips = (String) this.getView().getFormShowParameter().getCustomParam("tips");
        String tipsText = "";
        if (HRStringUtils.isNotEmpty(tips)) {
            tipsText = tips;
        } else {
            if (HRStringUtils.isNotEmpty(fromStructProject)) {
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
                // Long.parseLong throws if fromStructProject is not numeric, and the query is by
                // primary key, so it expects exactly one matching structure project.
                DynamicObject item = serviceHelper.queryOne("name,relyonstructproject.id", Long.parseLong(fromStructProject));
                tipsText = item.getString("name");
                // This cached value drives isNotRelyOn and becomes the relyOnStruct passed to
                // every child query; when it is absent, queryTreeNodeChildren falls back to -1.
                getPageCache().put(FROM_STRUCT_PROJECT_RELY_ON, item.getString("relyonstructproject.id"));
            }
        }
        String.format(ResManager.loadKDString("当前展示数据为即时查询数据，当前分配的%1$s详情如下：", "OTTreePreviewPlugin_1", "hrmp-hrcs-formplugin"), tipsText);
    }

    /**
     * The AtomicReference holders let the per-identify helpers return several values at once. Any
     * holder left unset stays "", so an unknown identify with isAll "1" builds a root with empty
     * id, name and icon.
     */
    private void initRootNode() {
        // 根节点属性
        AtomicReference<String> nodeId = new AtomicReference("");
        AtomicReference<String> nodeName = new AtomicReference("");
        AtomicReference<String> nodeIcon = new AtomicReference("");

        AtomicReference<String> nodeStructProject = new AtomicReference("");
        AtomicReference<String> nodeStructProjectRelyOn = new AtomicReference("");
        AtomicReference<String> nodeStructProjectFrom = new AtomicReference("");

        // 初始化根节点列表
        List<TreeNode> children = new ArrayList<>();

        // Any identify other than the four handled in the switch reaches the default branch and
        // leaves the root fields empty.
        String identify = Optional.ofNullable((String) this.getView().getFormShowParameter().getCustomParam(IDENTIFY)).orElse("orgTeam");
        String isAll = (String) this.getView().getFormShowParameter().getCustomParam(IS_ALL);
        String nodes = (String) this.getView().getFormShowParameter().getCustomParam(NODES);
        // Each element is a string map carrying at least nodeId, nodeName, nodeIcon, otSub and
        // crossOtSub. Org team nodes also carry currentstructproject and
        // currentstructprojectrelyon.
        List<Map<String, String>> nodeList = SerializationUtils.fromJsonStringToList(nodes, Map.class);

        // Duplicate node ids keep the first map because the merge function returns oldValue, so
        // nodeIds holds each id once.
        Map<Long, Map<String, String>> entryNodeMap = nodeList.stream().collect(Collectors.toMap(it -> Long.parseLong(it.get(ROOT_NODE_ID)),
                it -> it, (oldValue, newValue) -> oldValue));
        Set<Long> nodeIds = entryNodeMap.keySet();
        // 这里单独存储一份原始的节点map
        this.getPageCache().put(ORIGINAL_NODE_CACHE, SerializationUtils.toJsonString(nodeList.stream().collect(Collectors.toMap(it -> it.get(ROOT_NODE_ID), it -> it,
                (oldValue, newValue) -> oldValue))));

        // With no passed nodes the original cache is still written, but no root node is added and
        // NODE_CACHE is never initialised.
        if (nodeList.isEmpty()) {
            return;
        }

        // 若是分配到全部，则需要筛选范围内的最长公共路径为根节点
        if (HRStringUtils.equals("1", isAll)) {
            switch (identify) {
                case "bizOrg":
                    this.initRootNodeForBizOrg(nodeId, nodeName, nodeIcon, nodeStructProject, nodeIds);
                    break;
                case "funcDim":
                    this.initRootNodeForFuncDim(nodeId, nodeName, nodeIcon, nodeStructProject, nodeIds);
                    break;
                case "orgTeam":
                    this.initRootNodeForOrgTeam(nodeId, nodeName, nodeIcon, nodeStructProject, nodeStructProjectRelyOn, nodeList);
                    break;
                case "common":
                    this.initRootNodeForCommon(nodeId, nodeName, nodeIcon, nodeStructProject, nodeIds);
                    break;
                default:
                    break;
            }
        } else {
            // 逐节点授权，获取唯一的数据作为根节点
            Map<String, String> singleNodeMap = nodeList.get(0);
            // Node by node assignment takes only the first passed node as root. Its structure
            // project fields stay "", so the root's LEFT and MIDDLE are empty.
            nodeId.set(singleNodeMap.get(ROOT_NODE_ID));
            nodeName.set(singleNodeMap.get(ROOT_NODE_NAME));
            nodeIcon.set(singleNodeMap.get(ROOT_NODE_ICON));
        }

        // 存放上级和1008节点类型
        HashMap<String, String> nodeData = new HashMap<>();
        // This map becomes the root's cache entry. queryTreeNodeChildren reads MIDDLE back to
        // decide whether the node relies on another structure project.
        nodeData.put(LEFT, nodeStructProject.get());
        nodeData.put(MIDDLE, nodeStructProjectRelyOn.get());
        nodeData.put(RIGHT, nodeStructProjectFrom.get());
        // 设置根节点
        this.doInitRootNode(nodeId.get(), nodeName.get(), nodeIcon.get(), nodeData, children);
    }

    /**
     * Sets a temporary id filter on the show parameter so that getDataInfo returns only the passed
     * entities, then computes their longest common long number with the dot separator. The filter
     * is then removed and the single entity with that long number is fetched from the entity named
     * by "entityNumber", under the supplier's base filters. queryOne is expected to find that
     * entity, since rootItem is read without a null check.
     */
    private void initRootNodeForCommon(AtomicReference<String> nodeId, AtomicReference<String> nodeName, AtomicReference<String> nodeIcon, AtomicReference<String> nodeStructProject, Set<Long> nodeIds) {
        this.getView().getFormShowParameter().setCustomParam("filter", new QFilter("id", "in", nodeIds));
        DynamicObject[] items = PermCommonTreeHelper.getInstance().getDataInfo(this.getView(), null);

        // 获取最长公共路径的top节点
        String rootStructLongNumber = PermOTLazyTreeCommonHelper.getLongestCommonStructLongNumber(SPLIT_STRING_2, items);
        this.getView().getFormShowParameter().setCustomParam("filter", null);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper((String) this.getView().getFormShowParameter().getCustomParam("entityNumber"));
        List<QFilter> qFilterList = PermCommonTreeSupplier.getInstance().getFilter(this.getView());
        qFilterList.add(new QFilter("longnumber", "=", rootStructLongNumber));
        // The long number is aliased to structlongnumber, which getRootNodeStructLongNumber reads
        // from the items.
        DynamicObject rootItem = serviceHelper.queryOne("id,number,name,parent.id,longnumber structlongnumber", HRPermCommonUtil.listToQFilters(qFilterList));

        nodeId.set(rootItem.getString("id"));
        nodeName.set(rootItem.getString("name"));
        nodeIcon.set("kdfont kdfont-shitizuzhi");
        nodeStructProject.set(this.getView().getFormShowParameter().getCustomParam(FROM_STRUCT_PROJECT));
        // The returned set is not needed here; the call is made for its side effect of caching the
        // ancestor long numbers.
        this.getRootNodeStructLongNumber(SPLIT_STRING_2, items);
    }

    /**
     * Function dimension trees use the same organisation structure lookup as business
     * organisations.
     */
    private void initRootNodeForFuncDim(AtomicReference<String> nodeId, AtomicReference<String> nodeName, AtomicReference<String> nodeIcon, AtomicReference<String> nodeStructProject, Set<Long> nodeIds) {
        initRootNodeForBizOrg(nodeId, nodeName, nodeIcon, nodeStructProject, nodeIds);
    }

    /**
     * Like initRootNodeForCommon, but it filters on org.id and looks up the root in
     * bos_org_structure with the "!" separator. The returned items are filtered again against
     * nodeIds so that only rows for the passed organisations take part in the common prefix.
     */
    private void initRootNodeForBizOrg(AtomicReference<String> nodeId, AtomicReference<String> nodeName, AtomicReference<String> nodeIcon, AtomicReference<String> nodeStructProject, Set<Long> nodeIds) {
        this.getView().getFormShowParameter().setCustomParam("filter", new QFilter("org.id", "in", nodeIds));
        DynamicObject[] items = Arrays.stream(PermCommonTreeHelper.getInstance().getDataInfo(this.getView(), null)).filter(it -> nodeIds.contains(it.getLong("org.id"))).toArray(DynamicObject[]::new);

        // 获取最长公共路径的top节点
        String rootStructLongNumber = PermOTLazyTreeCommonHelper.getLongestCommonStructLongNumber(SPLIT_STRING_1, items);
        this.getView().getFormShowParameter().setCustomParam("filter", null);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_org_structure");
        List<QFilter> list = PermCommonTreeSupplier.getInstance().getFilter(this.getView());
        list.add(new QFilter("longnumber", "=", rootStructLongNumber));
        // The root's id and name come from the org reference, not from the structure row itself.
        DynamicObject rootItem = serviceHelper.queryOne("org.id,org.number,org.name,longnumber AS structlongnumber,parent.id", HRPermCommonUtil.listToQFilters(list));

        nodeId.set(rootItem.getString("org.id"));
        nodeName.set(rootItem.getString("org.name"));
        nodeIcon.set("kdfont kdfont-shitizuzhi");
        nodeStructProject.set(this.getView().getFormShowParameter().getCustomParam(FROM_STRUCT_PROJECT));
        this.getRootNodeStructLongNumber(SPLIT_STRING_1, items);
    }

    /**
     * Collects every non-empty currentstructproject and currentstructprojectrelyon id of the
     * passed nodes. It queries the admin org structure rows of the passed org teams within those
     * projects, then fetches the row whose structlongnumber equals their longest common prefix.
     */
    private void initRootNodeForOrgTeam(AtomicReference<String> nodeId, AtomicReference<String> nodeName, AtomicReference<String> nodeIcon, AtomicReference<String> nodeStructProject, AtomicReference<String> nodeStructProjectRelyOn, List<Map<String, String>> nodeList) {
        Map<Long, Map<String, String>> entryNodeMap = nodeList.stream().collect(Collectors.toMap(it -> Long.parseLong(it.get(ROOT_NODE_ID)),
                it -> it, (oldValue, newValue) -> oldValue));
        Set<Long> nodeIds = entryNodeMap.keySet();
        // Both a node's own project and the project it relies on are included, so structures of
        // dependent projects and the ones they rely on are searched together.
        Set<Long> allStructProject = nodeList.stream().map(it -> Arrays.asList(it.get("currentstructproject"), it.get("currentstructprojectrelyon")))
                .flatMap(Collection::stream)
                .filter(HRStringUtils::isNotEmpty).map(Long::parseLong).collect(Collectors.toSet());

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        List<QFilter> qFilterList = PermOTLazyTreeCommonHelper.getBaseQFilterList();
        qFilterList.add(new QFilter("orgteam", "in", nodeIds));
        qFilterList.add(new QFilter("structproject.id", "in", allStructProject));
        DynamicObject[] items = serviceHelper.queryOriginalArray("structlongnumber", HRPermCommonUtil.listToQFilters(qFilterList));
        String rootStructLongNumber = PermOTLazyTreeCommonHelper.getLongestCommonStructLongNumber(SPLIT_STRING_1, items);

        List<QFilter> list = PermOTLazyTreeCommonHelper.getBaseQFilterList();
        list.add(new QFilter("structlongnumber", "=", rootStructLongNumber));
        list.add(new QFilter("structproject.id", "in", allStructProject));
        DynamicObject rootItem = serviceHelper.queryOne("orgteam.id,orgteam.name,structlongnumber,structproject.id,structproject.relyonstructproject.id",
                HRPermCommonUtil.listToQFilters(list));

        // The root keeps its structure project and relied-on project in LEFT and MIDDLE. The icon
        // marks a project team when the root's structure project relies on another one, and an
        // entity org otherwise.
        nodeId.set(rootItem.getString("orgteam.id"));
        nodeName.set(rootItem.getString("orgteam.name"));
        nodeIcon.set(HRStringUtils.isNotEmpty(rootItem.getString("structproject.relyonstructproject.id")) ? "kdfont kdfont-xiangmuxingtuandui" : "kdfont kdfont-shitizuzhi");
        nodeStructProject.set(rootItem.getString("structproject.id"));
        nodeStructProjectRelyOn.set(rootItem.getString("structproject.relyonstructproject.id"));
        this.getRootNodeStructLongNumber(SPLIT_STRING_1, items);
    }

    /**
     * For each item it walks from its long number up to the common root, dropping the last segment
     * each time, and collects every step below the root. For example, with root "A!B", the item
     * "A!B!C!D" adds "A!B!C!D" and "A!B!C" and stops at "A!B". An item equal to the root adds the
     * root itself, and an item outside the root prefix adds nothing.
     */
    private Set<String> getRootNodeStructLongNumber(String splitString, DynamicObject[] items) {
        String rootStructLongNumber = PermOTLazyTreeCommonHelper.getLongestCommonStructLongNumber(splitString, items);
        Set<String> parentStructLongNumbers = Arrays.stream(items).map(it -> it.getString("structlongnumber")).map(it -> {
            List<String> parentStructLongNumber = new ArrayList<>();
            String tempItem = it;
            if (tempItem.equals(rootStructLongNumber)) {
                parentStructLongNumber.add(tempItem);
            }
            while(!tempItem.equals(rootStructLongNumber) && tempItem.startsWith(rootStructLongNumber)
                    && tempItem.lastIndexOf(StringEscapeUtils.unescapeJava(splitString)) > 0) {
                parentStructLongNumber.add(tempItem);
                tempItem = tempItem.substring(0, tempItem.lastIndexOf(StringEscapeUtils.unescapeJava(splitString)));
            }
            return parentStructLongNumber;
        }).flatMap(Collection::stream).collect(Collectors.toSet());

        // 可能其中的岗位、项目团队、行政组织都是根节点的父节点。导致无法获取
        if (parentStructLongNumbers.isEmpty()) {
            parentStructLongNumbers.add(rootStructLongNumber);
        }

        // Stored as JSON so that queryTreeNodeChildren and assembleTreeNode can restrict or flag
        // children when isAll is "1".
        this.getPageCache().put(PARENT_NODES_STRUCT_LONG_NUMBER, SerializationUtils.toJsonString(parentStructLongNumbers));
        return parentStructLongNumbers;
    }

    /**
     * 实例化根节点
     *
     * @param parentId 根节点id
     * @param nodeName 根节点名称
     * @param nodeIcon 根节点图标
     * @param nodeData 根节点数据
     * @param children 根节点的子节点
     */
    private void doInitRootNode(String parentId, String nodeName, String nodeIcon,
                                HashMap<String, String> nodeData, List<TreeNode> children) {
        // A null parent id makes this the top node. Its id is also the key under which its data is
        // cached below.
        TreeNode root = new PermTreeNode(null, parentId, nodeName);
        root.setData(nodeData);
        root.setIcon(nodeIcon);
        root.setChildren(children);

        TreeView treeview = this.getView().getControl("treeview");
        treeview.addNode(root);
        // 查询当前根节点下所有节点
        treeview.expand(parentId);

        // 初始化数据缓存
        Map<String, HashMap<String, String>> nodeMap = new HashMap<>();
        nodeMap.put(parentId, nodeData);
        // Only the root and any children passed in are cached here; nodes loaded on later expands
        // are added by assembleTreeNode.
        children.forEach(it -> nodeMap.put(it.getId(), (HashMap<String, String>) it.getData()));
        this.getPageCache().put(NODE_CACHE, SerializationUtils.toJsonString(nodeMap));
    }

    /**
     * Handles each expand. It reads the node's cached data, classifies the node by its otSub and
     * crossOtSub flags, and loads children with classifiers and flags chosen per class. When isAll
     * is "1" it additionally loads the children that lie on the cached ancestor paths. The node
     * cache, now containing the new children, is written back at the end.
     */
    public void queryTreeNodeChildren(TreeNodeEvent event) {
        // 初始化权限标识：是否来自规划的普通or禀赋
        boolean isNotRelyOn = this.isNotRelyOn();
        String fromStructProject = (String) this.getView().getFormShowParameter().getCustomParam(FROM_STRUCT_PROJECT);
        // 获取树节点数据缓存
        Map<String, HashMap<String, String>> nodeMap = SerializationUtils.fromJsonString(this.getPageCache().get(NODE_CACHE), HashMap.class);
        String nodeId = (String) event.getNodeId();
        HashMap<String, String> nodeData = nodeMap.get(nodeId);
        // 当前节点0-公共root，其他-非公共
        String nodeType = nodeData.get(LEFT);
        // 当前节点1008非禀赋or禀赋
        String nodeStructProjectRelyOn = nodeData.get(MIDDLE);
        // This early return runs before the cache is written back, so an expand of "0" changes
        // nothing.
        if (HRStringUtils.equals("0", nodeId)) { // 公共root不处理
            return;
        }
        // A missing fromStructProject or cached rely-on id becomes -1, which is passed to the
        // services as a classifier or relied-on structure.
        Long paramClassifier = Optional.ofNullable(fromStructProject).map(Long::parseLong).orElse(HRCSBaseConstants.LONG_MINUS_ONE);
        Long relyOnStruct = Optional.ofNullable(this.getPageCache().get(FROM_STRUCT_PROJECT_RELY_ON)).map(Long::parseLong).orElse(HRCSBaseConstants.LONG_MINUS_ONE);
        String isAll = (String) this.getView().getFormShowParameter().getCustomParam(IS_ALL);
        String nodeSubResult = this.getNodeSubResult(nodeId, Collections.singletonList(paramClassifier), relyOnStruct);
        LOGGER.error("Got query children params: nodeSubResult:[{}], nodeType:[{}], paramClassifier:[{}], type:[{}].", nodeSubResult, nodeType, paramClassifier, isAll);
        // 子节点授权后，树中依旧展示全部分配范围的最长路径，此处需要标灰树节点
        switch (nodeSubResult) {
            // 没有当前节点权限 + 无子节点权限
            case NODE_SUB_RESULT_NONE:
                // 若没有分配到树节点本身，则仅标灰
                if (HRStringUtils.isEmpty(nodeStructProjectRelyOn) && !isNotRelyOn) { // 禀赋时去掉禀赋节点(只能只分配到行政组织)
                    Map<String, Map<String, String>> originalNodeMap = SerializationUtils.fromJsonString(this.getPageCache().get(ORIGINAL_NODE_CACHE), Map.class);
                    if (!originalNodeMap.containsKey(nodeId)) {
                        break;
                    }
                    this.handleQueryTreeNodeChildren(nodeMap, nodeId, Collections.singletonList(paramClassifier), relyOnStruct, false);
                }
                break;
            // 有本身节点权限 + 无子节点权限 + 有下级跨行政组织禀赋节点权限
            case NODE_SUB_RESULT_CROSS_OT:
                if (HRStringUtils.isEmpty(nodeStructProjectRelyOn)) { //  ==> 组合1008:普通or禀赋
                    // In plain mode the classifiers become 1010 and -1, and
                    // hasProjectTeamAndWorkGroupChildren is false. Children not classified 1010
                    // are therefore forced to be leaves.
                    if (isNotRelyOn) {
                        // paramClassifier is overwritten here, which is why the isAll branch below
                        // recomputes the classifier from fromStructProject.
                        paramClassifier = HRCSBaseConstants.LONG_MINUS_ONE;
                        this.handleQueryTreeNodeChildren(nodeMap, nodeId, Arrays.asList(Long.parseLong("1010"), paramClassifier),
                                relyOnStruct, true, false, Collections.emptySet());
                    } else {
                        // In endowment mode the children are queried with the relied-on structure
                        // first and cascade false. They are added and refreshed directly, even
                        // when the list is empty.
                        List<TreeNode> treeNodeList = this.handleTreeNodeForCascade(nodeMap, nodeId,
                                Arrays.asList(relyOnStruct, paramClassifier), relyOnStruct,
                                true, true, false);
                        TreeView treeView = (TreeView) this.getControl("treeview");
                        treeView.addNodes(treeNodeList);
                        treeView.updateNodes(treeNodeList);
                    }
                } else { // ==> 展开的树都是禀赋的岗位
                    this.handleQueryTreeNodeChildren(nodeMap, nodeId, Collections.singletonList(paramClassifier), relyOnStruct, true);
                }
                break;
            // 有本身节点权限 + 无子节点权限 + 有下级行政组织禀赋节点权限
            case NODE_SUB_RESULT_OT:
                // 有禀赋岗位范围 ==> 展开的树都是禀赋的岗位
                this.handleQueryTreeNodeChildren(nodeMap, nodeId, Collections.singletonList(paramClassifier), relyOnStruct, true);
                break;
            // 有本身节点权限 + 无子节点权限 + 有下级所有禀赋节点权限
            case NODE_SUB_RESULT_BOTH:
                if (HRStringUtils.isEmpty(nodeStructProjectRelyOn)) { //  ==> 组合1008:普通and禀赋
                    // Same as the cross-organisation endowment branch, but with cascade true, so
                    // the service is asked for both ordinary and endowment descendants.
                    List<TreeNode> treeNodeList = this.handleTreeNodeForCascade(nodeMap, nodeId,
                            Arrays.asList(relyOnStruct, paramClassifier), relyOnStruct,
                            true, true, true);
                    TreeView treeView = (TreeView) this.getControl("treeview");
                    treeView.addNodes(treeNodeList);
                    treeView.updateNodes(treeNodeList);
                } else { // ==> 展开的树都是禀赋的岗位
                    this.handleQueryTreeNodeChildren(nodeMap, nodeId, Collections.singletonList(paramClassifier), relyOnStruct, true);
                }
                break;
            // 有本身节点权限 + 无子节点权限 + 有下级其他禀赋节点权限，不允许跳转的节点类型：其他
            case NODE_SUB_RESULT_OTHER:
                break;
            default:
                LOGGER.info("Ignore query tree children with node-id:[{}] node-type:[{}] node-sub-result:[{}] ", nodeId, nodeType, nodeSubResult);
                break;
        }
        // 查询到范围内的最长路径下
        if (HRStringUtils.equals("1", isAll)) {
            Set<String> parentNodesStructLongNumber = SerializationUtils.fromJsonString(this.getPageCache().get(PARENT_NODES_STRUCT_LONG_NUMBER), Set.class);
            Long originalParamClassifier = Optional.ofNullable(fromStructProject).map(Long::parseLong).orElse(HRCSBaseConstants.LONG_MINUS_ONE);
            this.handleQueryTreeNodeChildren(nodeMap, nodeId, Arrays.asList(originalParamClassifier, relyOnStruct), relyOnStruct, parentNodesStructLongNumber);
        }
        // 处理结束，缓存元数据
        this.getPageCache().put(NODE_CACHE, SerializationUtils.toJsonString(nodeMap));
    }

    /**
     * Returns the passed node entry that is nearest by priority among the node's ancestors.
     * Entries are sorted by otSub descending, and then, with a stable sort, by crossOtSub
     * descending. For example, A(1,0), B(0,1), C(1,1) in that order become C, B, A. The first
     * entry whose id matches a parent id wins; with no match the result is an empty map.
     * Integer.parseInt throws if either flag is missing or not numeric.
     */
    private Map<String, String> getDefaultNodeMap(String nodeId, Map<Long, List<Pair<Long, String>>> parentMap, List<Map<String, String>> nodeMap) {
        List<Pair<Long, String>> parents = parentMap.get(Long.parseLong(nodeId));
        List<Map<String, String>> sortedNodeMap = nodeMap.stream().sorted((item1, item2) -> Integer.parseInt(item2.get(ROOT_NODE_OT_SUB)) - Integer.parseInt(item1.get(ROOT_NODE_OT_SUB)))
                .sorted((item1, item2) -> Integer.parseInt(item2.get(ROOT_NODE_CROSS_OT_SUB)) - Integer.parseInt(item1.get(ROOT_NODE_CROSS_OT_SUB))).collect(Collectors.toList());
        for (Map<String, String> sortedNode : sortedNodeMap) {
            if (parents.stream().anyMatch(parent -> parent.getKey() == Long.parseLong(sortedNode.get(ROOT_NODE_ID)))) {
                return sortedNode;
            }
        }
        return Collections.emptyMap();
    }

    /**
     * Decides how a node expands. The ancestor entry from getDefaultNodeMap gives default flags.
     * The node's own passed entry overrides them, except where its flag is "0", which falls back
     * to the default. The resulting pair maps as 0/0 none, 0/1 crossOt, 1/0 ot, 1/1 both, and any
     * empty flag gives other. For example, own (0,1) with default (1,0) becomes (1,1), which is
     * both.
     */
    private String getNodeSubResult(String nodeId, List<Long> struct, Long relyOnStruct) {
        // 当前节点参与的分配类型中是否含有下级跨行政组织相关的禀赋设置
        String nodes = (String) this.getView().getFormShowParameter().getCustomParam(NODES);
        List<Map<String, String>> nodeMap = SerializationUtils.fromJsonStringToList(nodes, Map.class);
        Long longNodeId = Long.parseLong(nodeId);
        // 当前岗位类型
        String identify = Optional.ofNullable((String) this.getView().getFormShowParameter().getCustomParam(IDENTIFY)).orElse("orgTeam");
        // The struct list is passed as the classifiers, so parents are searched in the same
        // structure projects as the child queries.
        Map<Long, List<Pair<Long, String>>> parentMap = TreeNodeServiceFactory.getTreeNodeService(identify).getNodeAllParents(this.getView(), Collections.singletonList(longNodeId), struct, relyOnStruct);
        Map<String, String> singleNodeMap = this.getDefaultNodeMap(nodeId, parentMap, nodeMap);
        String defaultOtSub = singleNodeMap.getOrDefault(ROOT_NODE_OT_SUB, "");
        String defaultCrossOtSub = singleNodeMap.getOrDefault(ROOT_NODE_CROSS_OT_SUB, "");
        Map<String, Map<String, String>> originalNodeMap = SerializationUtils.fromJsonString(this.getPageCache().get(ORIGINAL_NODE_CACHE), Map.class);
        Map<String, String> currentNodeMap = originalNodeMap.getOrDefault(nodeId, Collections.emptyMap());
        // 优先级高：之前查询过返回再处理的干扰数据
        String otSub = currentNodeMap.getOrDefault(ROOT_NODE_OT_SUB, defaultOtSub);
        String crossOtSub = currentNodeMap.getOrDefault(ROOT_NODE_CROSS_OT_SUB, defaultCrossOtSub);
        // A "0" in the node's own entry is replaced by the default, so a node whose ancestors
        // match no entry gets "" and ends in other.
        if (HRStringUtils.equals("0", otSub)) {
            otSub = defaultOtSub;
        }
        if (HRStringUtils.equals("0", crossOtSub)) {
            crossOtSub = defaultCrossOtSub;
        }
        String result = NODE_SUB_RESULT_OTHER;
        // 此处的otSub和crossOtSub需要和treeSupplier中的相对应
        boolean subResult = HRStringUtils.isNotEmpty(otSub) && HRStringUtils.isNotEmpty(crossOtSub);
        if (subResult && HRStringUtils.equals("0", otSub) && HRStringUtils.equals("0", crossOtSub)) {
            result = NODE_SUB_RESULT_NONE;
        } else if (subResult && HRStringUtils.equals("0", otSub) && HRStringUtils.equals("1", crossOtSub)) {
            result = NODE_SUB_RESULT_CROSS_OT;
        } else if (subResult && HRStringUtils.equals("1", otSub) && HRStringUtils.equals("0", crossOtSub)) {
            result = NODE_SUB_RESULT_OT;
        } else if (subResult && HRStringUtils.equals("1", otSub) && HRStringUtils.equals("1", crossOtSub)) {
            result = NODE_SUB_RESULT_BOTH;
        }
        return result;
    }

    // parentNodeId 为要查询的父节点的id
    private void handleQueryTreeNodeChildren(Map<String, HashMap<String, String>> nodeMap, String parentNodeId, List<Long> classifies, Long relyOnStruct, boolean hasChildren) {
        this.handleQueryTreeNodeChildren(nodeMap, parentNodeId, classifies, relyOnStruct, hasChildren, true, Collections.emptySet());
    }

    /**
     * Loads children restricted to the given long numbers, always with leaf and child setup and
     * without the 1010 filter.
     */
    private void handleQueryTreeNodeChildren(Map<String, HashMap<String, String>> nodeMap, String parentNodeId, List<Long> classifies, Long relyOnStruct, Set<String> structLongNumbers) {
        this.handleQueryTreeNodeChildren(nodeMap, parentNodeId, classifies, relyOnStruct, true, true, structLongNumbers);
    }

    /**
     * The tree is touched only when the service returned something, so an empty result leaves the
     * expanded node as it is.
     */
    private void handleQueryTreeNodeChildren(Map<String, HashMap<String, String>> nodeMap, String parentNodeId,
                                             List<Long> classifies, Long relyOnStruct, boolean hasChildren, boolean hasProjectTeamAndWorkGroupChildren, Set<String> structLongNumbers) {
        List<TreeNode> treeNodeList = this.handleTreeNode(nodeMap, parentNodeId, classifies, relyOnStruct, hasChildren, hasProjectTeamAndWorkGroupChildren, structLongNumbers);
        if (!treeNodeList.isEmpty()) {
            TreeView treeView = this.getControl("treeview");
            treeView.addNodes(treeNodeList);
            treeView.updateNodes(treeNodeList);
        }
    }

    // jump to getHasAdminPermTreeNodeList
    private List<TreeNode> handleTreeNode(Map<String, HashMap<String, String>> nodeMap, String parentNodeId, List<Long> classifies, Long relyOnStruct, boolean hasChildren,  boolean hasProjectTeamAndWorkGroupChildren, Set<String> structLongNumbers) {
        return this.handleTreeNode(nodeMap, parentNodeId, classifies, relyOnStruct, hasChildren, hasProjectTeamAndWorkGroupChildren, structLongNumbers, null);
    }

    private List<TreeNode> handleTreeNode(Map<String, HashMap<String, String>> nodeMap, String parentNodeId, List<Long> classifies, Long relyOnStruct, boolean hasChildren, boolean hasProjectTeamAndWorkGroupChildren, Set<String> structLongNumbers, QFilter extendQFilter) {
        String identify = Optional.ofNullable((String) this.getView().getFormShowParameter().getCustomParam(IDENTIFY)).orElse("orgTeam");
        List<TreeNodeBean> treeNodeList = TreeNodeServiceFactory.getTreeNodeService(identify).getHasAdminPermTreeNodeList(this.getView(), Long.parseLong(parentNodeId), classifies, relyOnStruct, structLongNumbers, extendQFilter);
        return this.assembleTreeNode(treeNodeList, nodeMap, parentNodeId, classifies, relyOnStruct, hasChildren, hasProjectTeamAndWorkGroupChildren);
    }

    /**
     * Unlike handleTreeNode, this asks the service with no long number restriction and forwards
     * the cascade flag in place of an extra filter.
     */
    private List<TreeNode> handleTreeNodeForCascade(Map<String, HashMap<String, String>> nodeMap, String parentNodeId, List<Long> classifies, Long relyOnStruct, boolean hasChildren, boolean hasProjectTeamAndWorkGroupChildren, boolean cascade) {
        String identify = Optional.ofNullable((String) this.getView().getFormShowParameter().getCustomParam(IDENTIFY)).orElse("orgTeam");
        List<TreeNodeBean> treeNodeList = TreeNodeServiceFactory.getTreeNodeService(identify).getHasAdminPermTreeNodeList(this.getView(), Long.parseLong(parentNodeId), classifies, relyOnStruct, Collections.emptySet(), cascade);
        return this.assembleTreeNode(treeNodeList, nodeMap, parentNodeId, classifies, relyOnStruct, hasChildren, hasProjectTeamAndWorkGroupChildren);
    }

    /**
     * Turns service beans into PermTreeNode objects under parentNodeId and adds each new id to
     * nodeMap with putIfAbsent, so a node already cached keeps its first data. Beans with id 0 are
     * skipped. The leaf and child setup only runs when hasChildren is true; otherwise only the
     * disabled state, long number, icon, type and data are set.
     */
    private List<TreeNode> assembleTreeNode(List<TreeNodeBean> treeNodeList, Map<String, HashMap<String, String>> nodeMap, String parentNodeId, List<Long> struct, Long relyOnStruct, boolean hasChildren, boolean hasProjectTeamAndWorkGroupChildren) {
        Set<String> parentNodesStructLongNumber = new HashSet<>();
        String isAll = (String) this.getView().getFormShowParameter().getCustomParam(IS_ALL);
        if (HRStringUtils.equals("1", isAll)) {
            // The ancestor long numbers are only cached when isAll is "1"; otherwise the set stays
            // empty and endowment Rule2 below never finds a child.
            parentNodesStructLongNumber.addAll(SerializationUtils.fromJsonString(this.getPageCache().get(PARENT_NODES_STRUCT_LONG_NUMBER), Set.class));
        }
        // 当前节点参与的分配类型中是否含有下级跨行政组织相关的禀赋设置
        String nodes = (String) this.getView().getFormShowParameter().getCustomParam(NODES);
        List<Map<String, String>> nodeList = SerializationUtils.fromJsonStringToList(nodes, Map.class);
        // 当前岗位类型
        String identify = Optional.ofNullable((String) this.getView().getFormShowParameter().getCustomParam(IDENTIFY)).orElse("orgTeam");
        List<Long> nodeIds = treeNodeList.stream().map(TreeNodeBean::getId).collect(Collectors.toList());
        // Looks up the ancestors of all returned children in one call; getDefaultNodeMap then uses
        // them to find each child's governing passed entry.
        Map<Long, List<Pair<Long, String>>> parentMap = TreeNodeServiceFactory.getTreeNodeService(identify).getNodeAllParents(this.getView(), nodeIds, struct, relyOnStruct);
        boolean isNotRelyOn = this.isNotRelyOn();
        List<TreeNode> newTreeNodeList = Lists.newArrayListWithExpectedSize(treeNodeList.size());
        for (TreeNodeBean nodeBean : treeNodeList) {
            if (0L == nodeBean.getId()) {
                continue;
            }
            Map<String, String> nodeData = new HashMap<>();
            nodeData.put(LEFT, String.valueOf(nodeBean.getCurrentStructProject()));
            // A relied-on project of null or 0 is stored as "", which queryTreeNodeChildren treats
            // as relying on no other project.
            nodeData.put(MIDDLE, null == nodeBean.getCurrentStructProjectRelyOn() || 0L == nodeBean.getCurrentStructProjectRelyOn() ? "" : String.valueOf(nodeBean.getCurrentStructProjectRelyOn()));
            nodeData.put(RIGHT, "");
            PermTreeNode node = new PermTreeNode(parentNodeId, nodeBean.getId().toString(), nodeBean.getName());
            // 禀赋下展示全部行政组织，不然展示出线
            if (hasChildren) {
                // 授权到的最长路径：都展示
                if (hasProjectTeamAndWorkGroupChildren) {
                    node.setLeaf(nodeBean.isLeaf());
                } else { // 过滤出来的节点类型,存在多样的过程：全部、行政组织、岗位、多个岗位或者行政组织
                    // When project team and work group children are excluded, only nodes of
                    // classify 1010 keep the service's leaf flag; every other type is shown as a
                    // leaf.
                    if (HRStringUtils.equals("1010", String.valueOf(nodeBean.getCurrentClassify()))) {
                        node.setLeaf(nodeBean.isLeaf());
                    } else {
                        node.setLeaf(true);
                    }
                }
                // 若没有权限则需要查询范围内的任务组等
                if (!isNotRelyOn) { // 禀赋下展示所有根节点，只有行政组织需要判断是否有非此节点下的最长权限路径
                    // In endowment mode, a non-leaf node gets an empty child list when its
                    // governing passed entry has otSub "1". Otherwise it gets one only when a
                    // cached ancestor long number extends its own, for example "A!B!C" below the
                    // node "A!B".
                    Map<String, String> currentEntryNodeMap = this.getDefaultNodeMap(node.getId(), parentMap, nodeList);
                    // 禀赋Rule1：若行政组织没有禀赋的权限
                    boolean entryHasChild = null == currentEntryNodeMap || HRStringUtils.equals("1", currentEntryNodeMap.get(ROOT_NODE_OT_SUB));
                    if (!node.isLeaf() && entryHasChild) {
                        node.setChildren(Lists.newArrayList());
                    } else {
                        // 禀赋Rule2：有行政组织的禀赋，与当前节点的禀赋路径不一致,需要跳转
                        boolean hasChild = parentNodesStructLongNumber.stream().anyMatch(it -> !it.equals(nodeBean.getStructLongNumber()) && it.startsWith(nodeBean.getStructLongNumber()));
                        if (!node.isLeaf() && hasChild) {
                            node.setChildren(Lists.newArrayList());
                        }
                    }
                    // 普通树：全部展示最长路径
                } else if (!node.isLeaf()) {
                    node.setChildren(Collections.emptyList());
                }
            }
            // Nodes the service reports without permission stay visible but disabled, so the path
            // to permitted nodes is still shown.
            node.setDisabled(!nodeBean.isHasPerm());
            node.setLongNumber(nodeBean.getStructLongNumber());
            // The icon follows the same rule as the root: project team when the node relies on
            // another structure project, entity org otherwise.
            node.setIcon((null == nodeBean.getCurrentStructProjectRelyOn() || 0L == nodeBean.getCurrentStructProjectRelyOn()) ? "kdfont kdfont-shitizuzhi" : "kdfont kdfont-xiangmuxingtuandui");
            node.setType(String.valueOf(nodeBean.getCurrentClassify()));
            node.setData(nodeData);
            newTreeNodeList.add(node);
            nodeMap.putIfAbsent(node.getId(), (HashMap<String, String>) node.getData());
        }
        return newTreeNodeList;
    }

    /**
     * Plain mode is any identify other than orgTeam, or an org team preview with no cached
     * relied-on structure project; only an org team preview whose structure project relies on
     * another counts as endowment mode.
     */
    private boolean isNotRelyOn() {
        String fromStructProjectRelyOn = this.getPageCache().get(FROM_STRUCT_PROJECT_RELY_ON);
        String identify = Optional.ofNullable((String) this.getView().getFormShowParameter().getCustomParam(IDENTIFY)).orElse("orgTeam");
        return !HRStringUtils.equals(identify, "orgTeam") || HRStringUtils.isEmpty(fromStructProjectRelyOn);
    }

}
