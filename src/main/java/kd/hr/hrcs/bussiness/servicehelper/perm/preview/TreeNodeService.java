/*
 * Abstracts preview-tree lookups per dimension type: the ancestors of selected nodes and the
 * direct children flagged with permission. A shared helper expands a long number into its ancestor
 * chain.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.preview;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 预览树的节点查询，按维度类型各有实现
 */
public interface TreeNodeService {

    /**
     * 节点自身及其全部上级：节点ID → (ID, 长编码) 列表
     */
    Map<Long, List<Pair<Long, String>>> getNodeAllParents(IFormView view, List<Long> nodeIds, List<Long> structProjects, Long relyOnStruct);

    /**
     * 父节点的直接下级，标明当前用户是否有权限；structLongNumbers 不为空时只取这些长编码的节点
     */
    List<TreeNodeBean> getHasAdminPermTreeNodeList(IFormView view, long parentId, List<Long> structProjects, Long relyOnStruct,
                                                   Set<String> structLongNumbers, QFilter extendFilter);

    /**
     * 父节点的直接下级；cascade 为 true 时包含所有方案的下级，否则只取禀赋方案以外的下级
     */
    List<TreeNodeBean> getHasAdminPermTreeNodeList(IFormView view, long parentId, List<Long> structProjects, Long relyOnStruct,
                                                   Set<String> structLongNumbers, boolean cascade);

    /**
     * 长编码自身及其各级上级的长编码，split 为分级符；longNumber 为空时为空列表
     */
    static List<String> selfAndParentLongNumbers(String longNumber, String split) {
        List<String> longNumbers = new ArrayList<>();
        // Cuts at the last separator on each pass and matches it literally, not as a regex;
        // '1!2!3' with '!' gives '1!2!3', '1!2', '1', self first. An empty string yields a single
        // empty entry.
        for (String current = longNumber; current != null;
             current = current.contains(split) ? current.substring(0, current.lastIndexOf(split)) : null) {
            longNumbers.add(current);
        }
        return longNumbers;
    }
}
