/*
 * Builds and lazily expands a permission tree: a root node, one child node for each business cloud
 * the current user's admin groups are authorized for, and, when a cloud node is clicked, that
 * cloud's business apps. reBuildWholeTree fills the root and cloud level, and
 * handleExpandNodeClick adds app nodes under a clicked cloud. Node ids carry their level as a
 * prefix ("1_split_" plus cloud id, "2_split_" plus app id), which is split off on click to choose
 * the handling and recover the real id. Both levels are narrowed by getAdminGroupAppAuthorRange,
 * and forbidden apps are cached in the view's page cache under "forBidApps".
 */
package kd.hr.hrcs.formplugin.web.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.HRCloudServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.datarule.HRDataRuleTreeSearchServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;
import kd.hr.hrcs.bussiness.util.QueryEntitiesUtil;

public class HRPermChargeTreeServiceHelper {

    /**
     * Tree control this helper fills; its view also supplies the page cache used for the
     * forbidden-app list.
     */
    private TreeView treeView;

    /**
     * Lists the app ids that belong to a cloud when a cloud node is expanded.
     */
    private QueryEntitiesUtil queryEntitiesUtil;

    public HRPermChargeTreeServiceHelper(TreeView treeView){
        this.treeView = treeView;
        this.queryEntitiesUtil = new QueryEntitiesUtil();
    }

    /**
     * Clears the tree and rebuilds the root with its cloud children, then focuses and clicks the
     * root so the page reacts to the fresh root as if the user had selected it.
     */
    public void reBuildWholeTree() {
        treeView.deleteAllNodes();
        TreeNode rootNode = HRDataRuleTreeSearchServiceHelper.buildRootNode();
        // Children are attached before the root is added, so the whole first level reaches the
        // view in one addNode call.
        addCloudNode(rootNode);
        treeView.addNode(rootNode);
        treeView.focusNode(rootNode);
        treeView.treeNodeClick("", rootNode.getId());
    }

    /**
     * 添加业务云模块节点
     *
     * @param rootNode
     */
    private void addCloudNode(TreeNode rootNode) {
        List<Map<String, String>> bizCloudNodeList = getBizCloud();
        String parentId = rootNode.getId();
        List<TreeNode> clouds = new ArrayList<>(16);
        for (Map<String, String> bizCloudNode : bizCloudNodeList) {
            String id = bizCloudNode.get("id");
            String name = bizCloudNode.get("name");
            TreeNode cloudNode = new TreeNode(parentId, id, name, true);
            clouds.add(cloudNode);
        }
        // 按 云顺序排
        List<String> cloudIds = HRCloudServiceHelper.getAllHRPermCloudOrderByAsc();
        List<TreeNode> nodes = Lists.newArrayListWithExpectedSize(clouds.size());
        // Reorders the cloud nodes by the order from HRCloudServiceHelper; substring(8) strips the
        // eight-character "1_split_" prefix, so "1_split_ABC" is compared as "ABC". Clouds missing
        // from that ordered list are dropped, and ordered ids with no node are skipped.
        cloudIds.forEach(cloudId -> clouds.stream().filter(node -> HRStringUtils.equals(cloudId, node.getId().substring(8))).findFirst().ifPresent(nodes::add));
        rootNode.addChildren(nodes);
    }

    /***
     * 获取业务云
     * @return
     */
    private List<Map<String, String>> getBizCloud() {
        HRBaseServiceHelper hrCloudHelper = new HRBaseServiceHelper("hrcs_hrcloud");
        Set<String> adminGroupAppAuthorRange = new HashSet<>(16);
        Set<String> adminGroupAppAuthorRangeClouds = new HashSet<>(16);
        // Only the cloud set is used here; it holds the clouds of every app the user's admin
        // groups may manage.
        getAdminGroupAppAuthorRange(adminGroupAppAuthorRange, adminGroupAppAuthorRangeClouds);
        // Keeps only those clouds that also have a row in hrcs_hrcloud.
        DynamicObject[] dys = hrCloudHelper.query(new QFilter[]{new QFilter("id", "in", adminGroupAppAuthorRangeClouds)});
        List<String> cloudIds = Arrays.stream(dys).map(it -> it.getString("id")).collect(Collectors.toList());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_devportal_bizcloud");
        QFilter filter = new QFilter("id", "in", cloudIds);

        // Names come from the platform cloud records; the sequence sort is later replaced by the
        // order applied in addCloudNode.
        DynamicObject[] clouds = serviceHelper.query("id,name", new QFilter[]{filter}, "sequence asc");

        List<Map<String,String>> result = new ArrayList<>(clouds.length);
        for(DynamicObject dy : clouds){
            Map<String,String> bizCloudMap = new HashMap<>();
            // The "1_split_" prefix marks cloud nodes; addCloudNode and handleExpandNodeClick both
            // rely on it.
            bizCloudMap.put("id","1_split_" + dy.getString("id"));
            bizCloudMap.put("name",dy.getString("name"));
            result.add(bizCloudMap);
        }
        return result;
    }

    /**
     * 处理左侧树点击节点事件
     * @param parentId
     */
    public void handleExpandNodeClick(String parentId){
        // For "1_split_ABC" the prefix is "1" and the real id is "ABC"; the root id is kept whole,
        // because it has no second part to index.
        String nodeIdPrefix = parentId.split("_split_")[0];//获取父节点的标识
        String parentTrueId;//获取父节点的真实id
        if(isRootNode(parentId)){
            parentTrueId = parentId;
        }else {
            parentTrueId = parentId.split("_split_")[1];
        }

        QFilter[] qfArr =  new QFilter[1];
        DynamicObject[] load = null;
        //获取当前语言
        String localeId = RequestContext.get().getLang().name();
        //获取云下的业务应用
        if(HRStringUtils.equals("1",nodeIdPrefix)){
            load = filterLeftCloud(parentTrueId,qfArr);
            setCloudTreeNode(parentId, localeId, load);
        }
    }

    /**
     * 设置云节点信息
     *
     * @param parentId
     * @param localeid
     * @param load
     */
    private void setCloudTreeNode(String parentId, String localeid, DynamicObject[] load) {
        List<TreeNode> resultList = Lists.newArrayListWithExpectedSize(load.length);
        for(DynamicObject obj : load){
            //获取节点id
            String id = "2_split_" + obj.getString("id");
            //获取节点名称
            String name = obj.getString("id");
            AppInfo appInfo = AppMetadataCache.getAppInfo(obj.getString("id"));
            if(appInfo != null
                    && appInfo.getName() != null
                    && appInfo.getName().get(localeid) != null){
                name = appInfo.getName().get(localeid);
            }
            TreeNode appNode = new TreeNode(parentId, id, name, false);
            resultList.add(appNode);
        }
        // Each node carries the clicked node's id as parent, so the apps attach under that cloud.
        treeView.addNodes(resultList);
    }

    /**
     * 筛选左侧树
     *
     * @param parentTrueId
     * @param qfArr
     * @return
     */
    private DynamicObject[] filterLeftCloud(String parentTrueId, QFilter[] qfArr) {
        // This set is narrowed in place below: kept to the user's authorized apps, then minus
        // forbidden apps.
        Set<String> ids = queryEntitiesUtil.queryAppInCloud(parentTrueId, null);

        //获取黑名单
        List<String> forBidApps = getForBidApps();

        // 获取当前用户分级管理员授权的应用，取交集并排除黑名单
        Set<String> adminGroupAppAuthorRange = new HashSet<>(16);
        // Passing null skips the cloud lookup, since only app ids are needed here.
        this.getAdminGroupAppAuthorRange(adminGroupAppAuthorRange, null);
        ids.retainAll(adminGroupAppAuthorRange);
        ids.removeAll(forBidApps);

        qfArr[0] = new QFilter("id", "in",ids);
        //qfArr增加黑名单权限过滤
        qfArr = RunModeServiceHelper.getAppIdBlacklistFilters(qfArr,"id");

        DynamicObject[] load = BusinessDataServiceHelper.load("bos_devportal_bizapp", "",qfArr,  "sequence");
        return load;
    }

    /**
     * 判断是否是根节点
     *
     * @param nodeId
     * @return
     */
    private boolean isRootNode(String nodeId) {
        return HRStringUtils.equals(nodeId, HRDataRuleTreeSearchServiceHelper.ROOT_NODE_ID);
    }


    /**
     * On the first call for a page, queries the forbidden-entity info and caches the forbidden app
     * ids as JSON; later calls on the same page read the cache instead of querying again.
     */
    private List<String> getForBidApps() {
        IPageCache pageCache = treeView.getView().getPageCache();
        String forBidAppStr = pageCache.get("forBidApps");
        List<String> forBidApps;
        if(HRStringUtils.isEmpty(forBidAppStr)){
            Set<String> entities = new HashSet<>(16);
            Set<String> apps = new HashSet<>(16);
            Map<String, List<String>> appEntity = new HashMap<>(16);
            // Fills the three collections; only the app ids are used.
            EntityCtrlServiceHelper.queryEntityForBidInfo(entities, apps, appEntity);
            pageCache.put("forBidApps", SerializationUtils.toJsonString(apps));
            forBidApps = Lists.newArrayList(apps);

        }else {
            forBidApps = SerializationUtils.fromJsonString(forBidAppStr, List.class);
        }

        return forBidApps;
    }

    /**
     * 获取管理员分级授权信息
     *
     * @param app
     * @param cloudIds
     */
    private void getAdminGroupAppAuthorRange(Set<String> app, Set<String> cloudIds) {
        HRBaseServiceHelper userAdminGroupServiceHelper = new HRBaseServiceHelper("perm_useradmingroup");
        HRBaseServiceHelper adminGroupServiceHelper = new HRBaseServiceHelper("perm_admingroupapp");

        // First finds the admin groups the current user belongs to, then the apps granted to those
        // groups.
        DynamicObject[] userGroupItems =
                userAdminGroupServiceHelper.query("usergroup.id", new QFilter[]{new QFilter("user.id", "=", RequestContext.get().getCurrUserId())});
        List<Long> userGroupIds = Arrays.stream(userGroupItems).map(it -> it.getLong("usergroup.id")).collect(Collectors.toList());
        DynamicObject[] apps = adminGroupServiceHelper.query("app", new QFilter[]{new QFilter("usergroup.id", "in", userGroupIds)});
        app.addAll(Arrays.stream(apps).map(it -> it.getString("app")).collect(Collectors.toSet()));

        if (cloudIds != null) {
            HRBaseServiceHelper appServiceHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
            // Looks up each authorized app's owning cloud so the caller can keep only clouds that
            // contain at least one such app.
            DynamicObject[] bizApps = appServiceHelper.query("bizcloud", new QFilter[]{new QFilter("id", "in", app)});
            cloudIds.addAll(Arrays.stream(bizApps).map(it -> it.getString("bizcloud.id")).collect(Collectors.toSet()));
        }
    }
}
