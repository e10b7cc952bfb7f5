/*
 * Builds lazy-loading organisation tree data from the administrative structure table, where levels
 * in a structure long number are joined with '!'. The methods cover root nodes, direct or all
 * descendants, single organisations and previously selected values. Descendants are found by
 * long-number prefix matches. Every row becomes an OrgTeamTreeBean through toBean, which combines
 * a leaf flag from isLeaf with a permission flag checked against the long numbers from
 * getPermLongNumbers.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.ot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRPermServiceHelper;
import kd.hr.hrcs.common.model.OrgTeamTreeBean;
import kd.hr.hrcs.common.model.PermTreeNode;

/**
 * 组织团队懒加载树公共方法，数据来自行政组织结构 haos_adminorgstructure
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class PermOTLazyTreeCommonHelper {

    static final String ENTITY_ORG_STRUCTURE = "haos_adminorgstructure";

    // Level separator inside structure long numbers, and also the prefix boundary used by LIKE
    // filters and permission checks.
    static final String LONG_NUMBER_SPLIT = "!";

    static final String ICON_PROJECT_TEAM = "kdfont kdfont-xiangmuxingtuandui";

    static final String ICON_ADMIN_ORG = "kdfont kdfont-shitizuzhi";

    private PermOTLazyTreeCommonHelper() {
    }

    /**
     * 方案根节点：依次取所给方案中第一个有根组织的方案；无根组织时返回 id 为空的节点
     */
    public static PermTreeNode buildRootNode(List<Long> structProjects, boolean opened, IFormView view) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_ORG_STRUCTURE);
        for (Long structProject : structProjects) {
            // A root is a row of this scheme with no parent; the first scheme in list order that
            // has one wins.
            DynamicObject root = helper.queryOne(new QFilter[]{new QFilter("structproject", "=", structProject),
                    new QFilter("parentorgteam", "is null", null)});
            if (root == null) {
                continue;
            }
            OrgTeamTreeBean bean = toBean(root, getPermLongNumbers(structProjects), isLeaf(root.getLong("orgteam.id"), structProjects));
            PermTreeNode node = new PermTreeNode("", bean.getId().toString(), bean.getName());
            node.setLeaf(bean.isLeaf());
            if (!bean.isLeaf()) {
                // Non-leaf roots get an empty, non-null child list; leaf roots keep none.
                node.setChildren(new ArrayList<>());
            }
            node.setDisabled(!bean.isHasPerm());
            node.setLongNumber(bean.getStructLongNumber());
            // Schemes that rely on another scheme get the project-team icon, and others get the
            // administrative-organisation icon.
            node.setIcon(bean.getStructProjectRelyOn() != null ? ICON_PROJECT_TEAM : ICON_ADMIN_ORG);
            node.setIsOpened(opened);
            return node;
        }
        return new PermTreeNode("", "", "");
    }

    /**
     * 打开页面时传入的已选组织（参数 dimValues）
     */
    public static List<Long> getSelectedOrgIds(IFormView view) {
        // Each selected value must carry an 'id' whose string form parses as a long, otherwise
        // Long.parseLong throws NumberFormatException.
        return getSelectedValues(view).stream().map(value -> Long.parseLong(String.valueOf(value.get("id"))))
                .collect(Collectors.toList());
    }

    /**
     * 分录中已选组织
     */
    public static List<Long> getOrgIdsByEntry(IFormView view) {
        return view.getModel().getEntryEntity("entryentity").stream().map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 打开页面时传入的已选组织，补充组织团队信息与包含下级设置
     */
    public static List<OrgTeamTreeBean> buildEntryData(IFormView view, String structProjectId) {
        List<OrgTeamTreeBean> beans = new ArrayList<>();
        for (Map<String, Object> value : getSelectedValues(view)) {
            OrgTeamTreeBean bean = getAdminOrgInfoById(Long.parseLong(String.valueOf(value.get("id"))), structProjectId);
            if (bean == null) {
                continue;
            }
            // Only a real Boolean true counts; a missing flag or a string such as "true" leaves
            // the option false.
            bean.setIncludesub(Boolean.TRUE.equals(value.get("includeSub")));
            bean.setIncludeSubAdminOrg(Boolean.TRUE.equals(value.get("includeSubAdminOrg")));
            beans.add(bean);
        }
        return beans;
    }

    /**
     * 所有方案中该组织的下级组织个数
     */
    public static long getAllChildrenCountByParentId(Long parentId) {
        // An organisation that appears under several schemes is counted once, so the same child in
        // two schemes adds 1, not 2.
        return getDescendantRows(parentId, null).stream().map(row -> row.getLong("orgteam.id")).distinct().count();
    }

    /**
     * 所给方案中该组织的全部下级组织
     */
    public static List<OrgTeamTreeBean> getAllChildrenByParentId(Long parentId, List<Long> structProjects) {
        List<DynamicObject> rows = getDescendantRows(parentId, structProjects);
        // Every organisation that is the parent of some returned row; an organisation outside this
        // set is marked a leaf.
        Set<Long> parents = rows.stream().map(row -> row.getLong("parentorgteam.id")).collect(Collectors.toSet());
        Set<String> permLongNumbers = getPermLongNumbers(structProjects);
        Map<Long, OrgTeamTreeBean> beans = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            long id = row.getLong("orgteam.id");
            // Rows for the same organisation from several schemes collapse to the first one, and
            // the LinkedHashMap keeps the query order.
            beans.putIfAbsent(id, toBean(row, permLongNumbers, !parents.contains(id)));
        }
        return new ArrayList<>(beans.values());
    }

    /**
     * 组织团队信息，优先取所给方案中的结构；不存在时为 null
     */
    public static OrgTeamTreeBean getAdminOrgInfoById(Long orgId, String structProjectId) {
        DynamicObject[] rows = new HRBaseServiceHelper(ENTITY_ORG_STRUCTURE).query(new QFilter[]{new QFilter("orgteam", "=", orgId)});
        if (rows.length == 0) {
            return null;
        }
        // Prefers the row of the requested scheme, comparing ids as strings; if no row matches,
        // the first returned row is used.
        DynamicObject row = Arrays.stream(rows).filter(it -> HRStringUtils.equals(structProjectId, it.getString("structproject.id")))
                .findFirst().orElse(rows[0]);
        List<Long> structProjects = new ArrayList<>();
        structProjects.add(row.getLong("structproject.id"));
        // Permissions are limited to the chosen row's scheme, while leaf status looks for children
        // in any scheme.
        return toBean(row, getPermLongNumbers(structProjects), isLeaf(orgId, null));
    }

    private static List<Map<String, Object>> getSelectedValues(IFormView view) {
        // dimValues is a JSON array of objects; a missing or empty parameter yields an empty
        // mutable list.
        String dimValues = (String) view.getFormShowParameter().getCustomParam("dimValues");
        if (HRStringUtils.isEmpty(dimValues)) {
            return new ArrayList<>();
        }
        return (List) SerializationUtils.fromJsonString(dimValues, List.class);
    }

    /**
     * 该组织在各方案中的下级结构行，按长编码前缀匹配；structProjects 为 null 时不限方案
     */
    private static List<DynamicObject> getDescendantRows(Long parentId, List<Long> structProjects) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_ORG_STRUCTURE);
        QFilter parentFilter = new QFilter("orgteam", "=", parentId);
        if (structProjects != null) {
            parentFilter.and(new QFilter("structproject", "in", structProjects));
        }
        // Step one: collect the parent's own long numbers in each matching scheme, skipping empty
        // ones.
        Set<String> longNumbers = Arrays.stream(helper.query("structlongnumber", new QFilter[]{parentFilter}))
                .map(row -> row.getString("structlongnumber")).filter(HRStringUtils::isNotEmpty).collect(Collectors.toSet());
        // Step two: build one LIKE filter per parent long number and OR them together; for parent
        // '1!5' the pattern '1!5!%' matches '1!5!7' and '1!5!7!9' but not '1!5' or '1!50'.
        QFilter filter = longNumbers.stream().map(longNumber -> new QFilter("structlongnumber", "like", longNumber + LONG_NUMBER_SPLIT + "%"))
                .reduce(QFilter::or).orElse(null);
        if (filter == null) {
            return new ArrayList<>();
        }
        if (structProjects != null) {
            // Prefix matches are restricted again to the given schemes, because a long-number
            // prefix alone is not tied to a scheme.
            filter = new QFilter("structproject", "in", structProjects).and(filter);
        }
        return Arrays.stream(helper.query(new QFilter[]{filter})).filter(row -> !Objects.equals(parentId, row.getLong("orgteam.id")))
                .collect(Collectors.toList());
    }

    // An organisation is a leaf when no structure row names it as parent, counting only the given
    // schemes, or every scheme when structProjects is null.
    static boolean isLeaf(Long orgId, List<Long> structProjects) {
        QFilter filter = new QFilter("parentorgteam", "=", orgId);
        if (structProjects != null) {
            filter.and(new QFilter("structproject", "in", structProjects));
        }
        return !new HRBaseServiceHelper(ENTITY_ORG_STRUCTURE).isExists(new QFilter[]{filter});
    }

    /**
     * 当前用户有管理权限的组织长编码；管理员组级次为 0 到 2 时拥有全部组织权限，返回 null
     */
    static Set<String> getPermLongNumbers(List<Long> structProjects) {
        // Minimum level among the user's admin groups; levels 0 to 2 mean unrestricted, while a
        // negative level falls through to the per-organisation check.
        long level = HRPermServiceHelper.getUserGroupMinLevel();
        if (level >= 0 && level <= 2) {
            return null;
        }
        Collection<Long> orgIds = HRPermServiceHelper.getAdminGroupOrgTeams(structProjects);
        if (orgIds.isEmpty()) {
            // With no administered organisations the result is an empty set, which toBean treats
            // as no permission on any row.
            return new HashSet<>();
        }
        // Long numbers of the administered organisations in the given schemes; toBean grants
        // rights on these and on everything beneath them.
        return Arrays.stream(new HRBaseServiceHelper(ENTITY_ORG_STRUCTURE).query("structlongnumber", new QFilter[]{
                new QFilter("orgteam", "in", orgIds), new QFilter("structproject", "in", structProjects)}))
                .map(row -> row.getString("structlongnumber")).collect(Collectors.toSet());
    }

    // Permission holds when the set is null, or when the row's long number equals a granted one or
    // starts with it plus '!'; granting '10!20' covers '10!20' and '10!20!30' but not '10!200'.
    static OrgTeamTreeBean toBean(DynamicObject row, Set<String> permLongNumbers, boolean leaf) {
        OrgTeamTreeBean bean = new OrgTeamTreeBean();
        bean.setId(row.getLong("orgteam.id"));
        bean.setName(row.getString("orgteam.name"));
        bean.setNumber(row.getString("orgteam.number"));
        bean.setLeaf(leaf);
        String longNumber = row.getString("structlongnumber");
        bean.setStructLongNumber(longNumber);
        bean.setHasPerm(permLongNumbers == null || permLongNumbers.stream().anyMatch(permLongNumber ->
                HRStringUtils.equals(permLongNumber, longNumber) || (longNumber != null && longNumber.startsWith(permLongNumber + LONG_NUMBER_SPLIT))));
        bean.setStructProject(row.getLong("structproject.id"));
        long relyOn = row.getLong("structproject.relyonstructproject.id");
        // A zero relied-on scheme id is stored as null, and buildRootNode reads null as a plain
        // administrative scheme.
        bean.setStructProjectRelyOn(relyOn == 0L ? null : relyOn);
        bean.setCurrentClassify(row.getLong("otclassify.id"));
        return bean;
    }

    /**
     * 结构行的基础过滤条件
     */
    public static List<QFilter> getBaseQFilterList() {
        List<QFilter> filters = new ArrayList<>();
        // Returns a new mutable list on each call, so callers may append their own filters.
        filters.add(QFilter.isNotNull("orgteam"));
        return filters;
    }

    /**
     * 各结构行长编码（structlongnumber）按 sepRegex 分段后的最长公共部分；只有一行时为其自身
     */
    public static String getLongestCommonStructLongNumber(String sepRegex, DynamicObject[] items) {
        List<String> common = null;
        for (DynamicObject item : items) {
            // String.split takes a regular expression, so a separator such as '.' has to be passed
            // escaped.
            List<String> segments = Arrays.asList(item.getString("structlongnumber").split(sepRegex));
            int same = 0;
            while (common != null && same < common.size() && same < segments.size() && common.get(same).equals(segments.get(same))) {
                same++;
            }
            // Keeps only the shared prefix; for example, '1!2!3' followed by '1!2!5' with '!'
            // leaves the segments [1, 2].
            common = common == null ? segments : common.subList(0, same);
        }
        // No items give an empty string; otherwise the segments are rejoined with backslashes
        // removed from the separator, so the example above yields '1!2'.
        return common == null ? "" : String.join(sepRegex.replace("\\", ""), common);
    }

    /**
     * 父组织在所给条件下的直接下级，标明是否叶子节点及当前用户是否有管理权限
     */
    public static List<OrgTeamTreeBean> getChildrenByParentId(long parentId, List<QFilter> filters) {
        List<QFilter> all = new ArrayList<>(filters);
        all.add(new QFilter("parentorgteam", "=", parentId));
        List<OrgTeamTreeBean> beans = new ArrayList<>();
        for (DynamicObject row : new HRBaseServiceHelper(ENTITY_ORG_STRUCTURE).query(all.toArray(new QFilter[0]))) {
            List<Long> structProjects = new ArrayList<>();
            structProjects.add(row.getLong("structproject.id"));
            // Permission and leaf status use only the row's own scheme, which costs a permission
            // lookup and an existence query per child.
            beans.add(toBean(row, getPermLongNumbers(structProjects), isLeaf(row.getLong("orgteam.id"), structProjects)));
        }
        return beans;
    }
}
