/*
 * Searches an HR tree view and looks up the current node's children. doSearchNode keeps per-page
 * state in the page cache under keys prefixed by the page id: the last search text, the matched
 * nodes, the nodes being stepped through and the next index. Repeated searches for the same text
 * move focus through the matches in turn and wrap after the last one. getChildrenNodes walks the
 * tree model from its root to the current node id using one shared static slot, so it and
 * resetCurrentNode synchronize on the class.
 */
package kd.hr.hrcs.formplugin.web.filter.util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.list.IListView;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * hr树搜索功能公共类
 */
public class HRTreeSearchUtil {

    private HRTreeSearchUtil() {
    }

    /**
     * This is static, so it is shared by every caller and page in the JVM. findNodeById only sets
     * it on a match, so getChildrenNodes clears it before each lookup and holds the class lock
     * while it looks up and reads it.
     */
    private static TreeNode currentNode= null;
    /**
     *
     * @param view 表单视图
     * @param rootNode 树根节点
     * @param pageCache 页面缓存
     * @param searchText 查询文本
     */
    public static void doSearchNode(IFormView view, TreeNode rootNode, IPageCache pageCache, String searchText) {
        // Empty text leaves the cache and the tree focus untouched.
        if (HRStringUtils.isEmpty(searchText)) {
            return;
        }
        String searchNodesCacheKey = view.getPageId() + "_searchNodes";
        String matchNodesCacheKey = view.getPageId() + "_matchNodes";
        String oldSearchTextCacheKey = view.getPageId() + "_oldSearchText";
        String searchIndexCacheKey = view.getPageId() + "_searchIndex";
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        // The new text is stored before the comparison below, so the next call compares against
        // this one.
        pageCache.put(oldSearchTextCacheKey, searchText);
        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        List<TreeNode> treeNodes;
        // Cached results are reused when the text is unchanged or no text was stored yet, and only
        // if matches were cached; the stepping list is preferred over the match list when both
        // exist.
        boolean flag = (oldSearchText == null || oldSearchText.equals(searchText)) && !StringUtils.isBlank(matchNodesCache);
        if (flag) {
            //搜索文本未变且已有缓存结果, 沿用缓存的搜索结果
            String searchNodesCache = pageCache.get(searchNodesCacheKey);
            treeNodes = StringUtils.isBlank(searchNodesCache) ? SerializationUtils.fromJsonStringToList(matchNodesCache,
                TreeNode.class) : SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
        } else {
            //新搜索项
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, (node) -> { }, 16);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        }
        // With no matches the search is rerun and the cache reset, and nothing is focused on this
        // call.
        if (treeNodes.isEmpty()) {
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, (node) -> { }, 16);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        } else {
            // The view must be a list view with a tree, since it is cast to IListView here.
            TreeView treeView = ((IListView) view).getTreeListView().getTreeView();
            if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                // The cached index is the next match to focus and wraps to 0 when it reaches the
                // match count. Example: with 3 matches, successive calls focus 0, 1 and 2, storing
                // 1, 2 and 3, and the fourth call wraps 3 back to 0.
                int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                if(indexCache==treeNodes.size()){
                    indexCache=0;
                }
                focusNode(treeView, rootNode, treeNodes.get(indexCache));
                indexCache = indexCache + 1;
                pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
            } else {
                focusNode(treeView, rootNode, treeNodes.get(0));
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }
    }

    /**
     * 获取树当前节点的所有子节点
     * @param treeModel 树模型
     * @return 当前节点的所有子节点
     */
    public static synchronized List<TreeNode> getChildrenNodes(ITreeModel treeModel) {
        String currentNodeId = (String) treeModel.getCurrentNodeId();
        resetCurrentNode();
        findNodeById(currentNodeId, treeModel.getRoot());
        return currentNode == null ? new ArrayList<>() : currentNode.getChildren();
    }
    /**
     * 重置当前节点
     */
    public static synchronized void resetCurrentNode(){
        currentNode =null;
    }

    /**
     * 按id查找树节点, 找到后记为当前节点
     *
     * @param nodeId id
     * @param node   树的根节点
     */
    private static void findNodeById(String nodeId, TreeNode node) {
        if (HRStringUtils.equals(node.getId(), nodeId)) {
            currentNode = node;
        } else {
            List<TreeNode> children = node.getChildren();
            if ((children == null || children.size() == 0)) {
                return;
            }
            for (TreeNode child : node.getChildren()) {
                findNodeById(nodeId, child);
            }
        }
    }

    /**
     * 选中树节点
     *
     * @param treeView 树
     * @param rootNode 树的根节点
     * @param treeNode 树节点
     */
    private static void focusNode(TreeView treeView, TreeNode rootNode, TreeNode treeNode) {
        HRTreeSearchUtil.expandParents(treeView, rootNode, treeNode);
        treeView.showNode(treeNode.getParentid());
        treeView.focusNode(treeNode);
        treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
    }

    /**
     * 展开树节点的父节点
     *
     * @param treeView 树
     * @param rootNode 树的根节点
     * @param node     树节点
     */
    private static void expandParents(TreeView treeView, TreeNode rootNode, TreeNode node) {
        String parentid = node.getParentid();
        if (StringUtils.isNotBlank(parentid)) {
            TreeNode pt = rootNode.getTreeNode(parentid, 20);
            if (pt != null) {
                HRTreeSearchUtil.expandParents(treeView, rootNode, pt);
                treeView.expand(parentid);
                if (pt == rootNode) {
                    treeView.updateNode(node);
                }
            } else {
                treeView.updateNode(node);
            }
        } else {
            treeView.updateNode(node);
        }
    }
}
