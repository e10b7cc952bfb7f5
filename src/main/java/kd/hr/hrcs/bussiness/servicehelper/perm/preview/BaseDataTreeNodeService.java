/*
 * Serves preview-tree nodes from a flat tree entity: either the business organisation structure or
 * a base-data entity named by the page parameter entityNumber. The org flag, fixed at
 * construction, chooses the entity, id field, parent field and long-number separator, so every
 * query in the class switches together. Ancestors are found by cutting the long number at the
 * separator, and children by the parent field.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.preview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRPermServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 业务组织（组织结构 bos_org_structure，长编码以"!"分级）或通用基础资料（页面参数 entityNumber，长编码以"."分级）的预览树
 */
public class BaseDataTreeNodeService implements TreeNodeService {

    /**
     * True for business organisations, with '!' levels and per-organisation permissions; false for
     * generic base data, with '.' levels and no permission filtering.
     */
    private final boolean org;

    public BaseDataTreeNodeService(boolean org) {
        this.org = org;
    }

    private String entity(IFormView view) {
        return org ? "bos_org_structure" : (String) view.getFormShowParameter().getCustomParam("entityNumber");
    }

    private String idField() {
        return org ? "org.id" : "id";
    }

    private String parentField() {
        return org ? "parent.id" : "parent";
    }

    private String split() {
        return org ? "!" : ".";
    }

    @Override
    public Map<Long, List<Pair<Long, String>>> getNodeAllParents(IFormView view, List<Long> nodeIds, List<Long> structProjects, Long relyOnStruct) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity(view));
        Map<Long, List<Pair<Long, String>>> result = new HashMap<>(nodeIds.size());
        for (Long nodeId : nodeIds) {
            DynamicObject node = helper.queryOne("longnumber", new QFilter[] {new QFilter(idField(), "=", nodeId)});
            // A node that is not found gives a null long number and so an empty ancestor list;
            // '01.02.03' with '.' yields '01.02.03', '01.02' and '01'.
            List<String> longNumbers = TreeNodeService.selfAndParentLongNumbers(node == null ? null : node.getString("longnumber"), split());
            // One query per node fetches the node and every ancestor by exact long number, in
            // query order.
            result.put(nodeId, Arrays.stream(helper.query("longnumber", new QFilter[] {new QFilter("longnumber", "in", longNumbers)}))
                .map(it -> Pair.of(it.getLong(idField()), it.getString("longnumber"))).collect(Collectors.toList()));
        }
        return result;
    }

    @Override
    public List<TreeNodeBean> getHasAdminPermTreeNodeList(IFormView view, long parentId, List<Long> structProjects, Long relyOnStruct,
                                                          Set<String> structLongNumbers, QFilter extendFilter) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity(view));
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(parentField(), "=", parentId));
        // An empty set means no long-number restriction, not an empty result.
        if (!structLongNumbers.isEmpty()) {
            filters.add(new QFilter("longnumber", "in", structLongNumbers));
        }
        if (extendFilter != null) {
            filters.add(extendFilter);
        }
        // 管理员组级次为 0 到 2 时拥有全部组织权限；通用基础资料不分权限
        long level = HRPermServiceHelper.getUserGroupMinLevel();
        // Permitted ids are loaded only for business organisations whose minimum admin-group level
        // is outside 0 to 2; null marks every node as permitted.
        Collection<Long> permOrgs = org && (level < 0 || level > 2) ? HRPermServiceHelper.getUserPermFile() : null;
        List<TreeNodeBean> beans = new ArrayList<>();
        for (DynamicObject row : helper.query("longnumber", filters.toArray(new QFilter[0]))) {
            TreeNodeBean bean = new TreeNodeBean();
            bean.setId(row.getLong(idField()));
            bean.setName(row.getString(org ? "org.name" : "name"));
            bean.setStructLongNumber(row.getString("longnumber"));
            // Leaf status costs one existence query per child.
            bean.setLeaf(!helper.isExists(new QFilter[] {new QFilter(parentField(), "=", bean.getId())}));
            bean.setHasPerm(permOrgs == null || permOrgs.contains(bean.getId()));
            beans.add(bean);
        }
        return beans;
    }

    @Override
    public List<TreeNodeBean> getHasAdminPermTreeNodeList(IFormView view, long parentId, List<Long> structProjects, Long relyOnStruct,
                                                          Set<String> structLongNumbers, boolean cascade) {
        // Delegates to the filter variant with no extra filter.
        return getHasAdminPermTreeNodeList(view, parentId, structProjects, relyOnStruct, structLongNumbers, (QFilter) null);
    }
}
