/*
 * Serves preview-tree nodes for administrative organisations from the structure table, where each
 * row places an organisation in a scheme under a '!'-separated long number. Children come from
 * PermOTLazyTreeCommonHelper.getChildrenByParentId and are converted to TreeNodeBean, keeping
 * scheme, relied-on scheme and classification. Ancestors are looked up by exact long numbers
 * within the node's own scheme plus the relied-on scheme.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.preview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.ot.PermOTLazyTreeCommonHelper;
import kd.hr.hrcs.common.constants.HRCSBaseConstants;
import kd.hr.hrcs.common.model.OrgTeamTreeBean;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 行政组织（组织团队）预览树：数据来自 haos_adminorgstructure，长编码以"!"分级
 */
public class OrgTeamTreeNodeService implements TreeNodeService {

    private static final String SPLIT = "!";

    @Override
    public Map<Long, List<Pair<Long, String>>> getNodeAllParents(IFormView view, List<Long> nodeIds, List<Long> structProjects, Long relyOnStruct) {
        // Copies the list so the relied-on scheme can be added without changing the caller's list;
        // a null or -1 relied-on id is later dropped by projectFilters.
        List<Long> projects = new ArrayList<>(structProjects);
        projects.add(relyOnStruct);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgstructure");
        Map<Long, List<Pair<Long, String>>> result = new HashMap<>(nodeIds.size());
        for (Long nodeId : nodeIds) {
            // Built fresh for each node because the orgteam condition is appended to it.
            List<QFilter> filters = projectFilters(projects);
            filters.add(new QFilter("orgteam", "=", nodeId));
            // If the organisation sits in several of these schemes, the single row the query
            // returns decides the ancestor chain.
            DynamicObject node = helper.queryOne("structlongnumber,structproject", filters.toArray(new QFilter[0]));
            List<Pair<Long, String>> parents = new ArrayList<>();
            if (node != null) {
                List<String> longNumbers = TreeNodeService.selfAndParentLongNumbers(node.getString("structlongnumber"), SPLIT);
                QFilter[] parentFilters = {new QFilter("structlongnumber", "in", longNumbers),
                    new QFilter("structproject", "in", Arrays.asList(node.getLong("structproject.id"), relyOnStruct))};
                Arrays.stream(helper.query("orgteam,structlongnumber", parentFilters))
                    .forEach(it -> parents.add(Pair.of(it.getLong("orgteam.id"), it.getString("structlongnumber"))));
            }
            // A node missing from the structure table maps to an empty list.
            result.put(nodeId, parents);
        }
        return result;
    }

    @Override
    public List<TreeNodeBean> getHasAdminPermTreeNodeList(IFormView view, long parentId, List<Long> structProjects, Long relyOnStruct,
                                                          Set<String> structLongNumbers, QFilter extendFilter) {
        List<QFilter> filters = projectFilters(structProjects);
        if (!structLongNumbers.isEmpty()) {
            filters.add(new QFilter("structlongnumber", "in", structLongNumbers));
        }
        if (extendFilter != null) {
            filters.add(extendFilter);
        }
        // The common helper checks every child for leaf and permission status within that child's
        // own scheme.
        return toBeans(PermOTLazyTreeCommonHelper.getChildrenByParentId(parentId, filters));
    }

    @Override
    public List<TreeNodeBean> getHasAdminPermTreeNodeList(IFormView view, long parentId, List<Long> structProjects, Long relyOnStruct,
                                                          Set<String> structLongNumbers, boolean cascade) {
        // With cascade false the relied-on scheme is removed, so only children placed in the
        // remaining schemes are listed.
        List<Long> projects = cascade ? structProjects
            : structProjects.stream().filter(it -> !it.equals(relyOnStruct)).collect(Collectors.toList());
        return getHasAdminPermTreeNodeList(view, parentId, projects, relyOnStruct, structLongNumbers, (QFilter) null);
    }

    /**
     * 结构方案的过滤条件，-1 表示无方案；没有任何方案时不限方案
     */
    private static List<QFilter> projectFilters(List<Long> structProjects) {
        // Null and -1 entries are dropped; [-1, null, 7] limits the query to scheme 7, while [-1]
        // leaves only the non-null organisation filter and so spans every scheme.
        List<Long> projects = structProjects.stream().filter(it -> it != null && !HRCSBaseConstants.LONG_MINUS_ONE.equals(it))
            .collect(Collectors.toList());
        List<QFilter> filters = PermOTLazyTreeCommonHelper.getBaseQFilterList();
        if (!projects.isEmpty()) {
            filters.add(new QFilter("structproject", "in", projects));
        }
        return filters;
    }

    private static List<TreeNodeBean> toBeans(List<OrgTeamTreeBean> orgTeams) {
        return orgTeams.stream().map(orgTeam -> {
            TreeNodeBean bean = new TreeNodeBean();
            bean.setId(orgTeam.getId());
            bean.setName(orgTeam.getName());
            bean.setCurrentStructProject(orgTeam.getStructProject());
            bean.setCurrentStructProjectRelyOn(orgTeam.getStructProjectRelyOn());
            bean.setCurrentClassify(orgTeam.getCurrentClassify());
            bean.setStructLongNumber(orgTeam.getStructLongNumber());
            bean.setLeaf(orgTeam.isLeaf());
            bean.setHasPerm(orgTeam.isHasPerm());
            return bean;
        }).collect(Collectors.toList());
    }
}
