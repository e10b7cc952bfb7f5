/*
 * Builds the organization tree shown for a search over one or more structure projects. Each
 * matching organization and its ancestors are kept, and every other organization is dropped.
 * Structure rows are loaded once, ordered by long number, and reduced to one row per organization.
 * Matches and their parent chains are marked in a set, and then nodes are built for the marked
 * rows only. Permission comes from PermOTLazyTreeCommonHelper.toBean, and the node icon depends on
 * whether the structure project has an entry in structRelyOnMap. Finally, nodes are linked to
 * their parents, and the first node with no parent in the tree is returned as the root.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.ot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.OrgTeamTreeBean;
import kd.hr.hrcs.common.model.PermTreeNode;

/**
 * 组织团队树搜索：名称或编码包含搜索文本的组织及其上级组成的树
 */
public class PermLazyOTSearchTreeHelper {

    private PermLazyOTSearchTreeHelper() {
    }

    /**
     * 无匹配组织时返回 null
     */
    public static PermTreeNode buildSearchedOrgTreeNode(String searchText, List<Long> structProjects, Map<String, String> structRelyOnMap) {
        DynamicObject[] rows = new HRBaseServiceHelper(PermOTLazyTreeCommonHelper.ENTITY_ORG_STRUCTURE).query("orgteam,parentorgteam,structproject,structlongnumber,otclassify", new QFilter[]{
                new QFilter("structproject", "in", structProjects)}, "structlongnumber");
        Map<Long, DynamicObject> rowMap = new LinkedHashMap<>();
        // Ordering by structlongnumber decides which row survives when an organization appears in
        // several projects, because only the first row is kept.
        Arrays.stream(rows).forEach(row -> rowMap.putIfAbsent(row.getLong("orgteam.id"), row));
        Set<Long> shown = new java.util.HashSet<>();
        for (DynamicObject row : rowMap.values()) {
            String name = row.getString("orgteam.name");
            String number = row.getString("orgteam.number");
            // Matching is a case-sensitive substring test on the name or the number.
            if ((name != null && name.contains(searchText)) || (number != null && number.contains(searchText))) {
                // 匹配组织及其全部上级
                for (DynamicObject current = row; current != null && shown.add(current.getLong("orgteam.id"));
                     current = rowMap.get(current.getLong("parentorgteam.id"))) {
                    // The walk climbs through the parent ids and stops at a parent not in rowMap
                    // or at a node already shown. For example, if C under B under A matches, C, B
                    // and A are added. A later match under B stops at B.
                    continue;
                }
            }
        }
        if (shown.isEmpty()) {
            return null;
        }
        Set<String> permLongNumbers = PermOTLazyTreeCommonHelper.getPermLongNumbers(structProjects);
        Map<Long, PermTreeNode> nodes = new LinkedHashMap<>();
        PermTreeNode root = null;
        for (DynamicObject row : rowMap.values()) {
            long id = row.getLong("orgteam.id");
            if (!shown.contains(id)) {
                continue;
            }
            long parentId = row.getLong("parentorgteam.id");
            // An organization is a leaf only if no loaded row names it as a parent, checked over
            // all rows and not only the shown ones.
            boolean leaf = rowMap.values().stream().noneMatch(it -> it.getLong("parentorgteam.id") == id);
            OrgTeamTreeBean bean = PermOTLazyTreeCommonHelper.toBean(row, permLongNumbers, leaf);
            // A parent id of 0 is stored as an empty parent id.
            PermTreeNode node = new PermTreeNode(parentId == 0L ? "" : String.valueOf(parentId), String.valueOf(id), bean.getName());
            node.setLeaf(leaf);
            node.setDisabled(!bean.isHasPerm());
            node.setLongNumber(bean.getStructLongNumber());
            node.setIsOpened(true);
            node.setIcon(HRStringUtils.isNotEmpty(structRelyOnMap.get(String.valueOf(bean.getStructProject())))
                    ? PermOTLazyTreeCommonHelper.ICON_PROJECT_TEAM : PermOTLazyTreeCommonHelper.ICON_ADMIN_ORG);
            nodes.put(id, node);
        }
        // Nodes are linked in rowMap order. The first node whose parent is not in nodes becomes
        // the returned root.
        for (PermTreeNode node : nodes.values()) {
            PermTreeNode parent = HRStringUtils.isEmpty(node.getParentid()) ? null : nodes.get(Long.parseLong(node.getParentid()));
            if (parent != null) {
                parent.addChild(node);
            } else if (root == null) {
                root = node;
            }
        }
        return root;
    }
}
