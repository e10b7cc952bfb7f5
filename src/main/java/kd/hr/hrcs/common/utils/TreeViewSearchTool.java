/*
 * Searches a tree stored as JSON in the page cache for nodes whose text matches the trimmed search
 * text, then reveals and focuses one of them. The cache remembers the last text and match index
 * per tree key, so searching the same text again steps to the next match.
 */
package kd.hr.hrcs.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

/**
 * 树搜索：在页面缓存的树中找名称含搜索文本的节点并定位；同一文本再次搜索时定位下一个
 */
public class TreeViewSearchTool {

    public static void search(String searchText, TreeView treeView, IPageCache pageCache, String treeKey) {
        String treeJson = pageCache.get(treeKey);
        if (searchText == null || searchText.trim().isEmpty() || treeJson == null) {
            return;
        }
        TreeNode root = SerializationUtils.fromJsonString(treeJson, TreeNode.class);
        List<TreeNode> found = root.getTreeNodeListByText(new ArrayList<>(), searchText.trim(), Integer.MAX_VALUE);
        if (found.isEmpty()) {
            treeView.getView().showTipNotification(ResManager.loadKDString("找不到对应查询结果。", "TreeViewSearchTool_0",
                "hrmp-hrcs-formplugin"));
            return;
        }
        String lastKey = treeKey + "_searchtext";
        String indexKey = treeKey + "_searchindex";
        // The same text as last time advances the stored index and wraps by modulo. For example,
        // with 3 matches and a stored index of 2, the new index is 3 % 3 = 0, back to the first
        // match. New text starts at 0.
        int index = searchText.equals(pageCache.get(lastKey)) ? Integer.parseInt(pageCache.get(indexKey)) + 1 : 0;
        index = index % found.size();
        pageCache.put(lastKey, searchText);
        pageCache.put(indexKey, String.valueOf(index));
        TreeNode node = found.get(index);
        treeView.showNode(node.getId());
        treeView.focusNode(node);
    }
}
