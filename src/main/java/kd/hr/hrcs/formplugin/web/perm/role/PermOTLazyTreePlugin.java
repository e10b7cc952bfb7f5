/*
 * Runs a dialog where the user picks organizations or teams from a lazily loaded tree for one
 * permission dimension, and keeps a grid of the picked rows in step with the tree's checks. On
 * create, it takes the structure project id from the text after the last "#" of the htmlControlKey
 * custom parameter, looks up the project that project relies on, and stores both in the page
 * cache; later handlers read those cache keys and do not query again. Children load when a node
 * expands. Checking or unchecking a node adds or removes grid rows, covering all descendants when
 * cbincludesub is on. A search either rebuilds the tree or filters the grid. Once an entry search
 * has stored the full row list as JSON under "originalEntryValue", every grid change also patches
 * that copy, and OK rebuilds the grid from it before handing over to the shared helper.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermCommonTreeHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.ot.PermLazyOTSearchTreeHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.ot.PermLazyOTTreeHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.ot.PermOTLazyTreeCommonHelper;
import kd.hr.hrcs.common.constants.HRCSBaseConstants;
import kd.hr.hrcs.common.constants.perm.PermDimTreeEntryModel;
import kd.hr.hrcs.common.model.OrgTeamTreeBean;
import kd.hr.hrcs.common.model.PermTreeNode;

/**
 * Handles clicks, tree checks, lazy child queries and search-enter events through the listeners
 * wired in registerListener. Entry switch edits arrive through propertyChanged.
 */
public class PermOTLazyTreePlugin extends HRDynamicFormBasePlugin implements IDataModelChangeListener, TreeNodeQueryListener, TreeNodeCheckListener, SearchEnterListener {

    /**
     * Page-cache key for a comma-separated list of structure project ids: the configured project
     * first, then the project it relies on if there is one, e.g. "100" or "100,200".
     */
    private static final String KEY_STRUCT = "structKey";

    /**
     * Page-cache key for the relied-on project id as text, or the text of
     * HRCSBaseConstants.LONG_MINUS_ONE when there is none. handleQueryTreeNodeChildren parses it
     * back with Long.parseLong.
     */
    private static final String KEY_STRUCT_RELY_ON = "structRelyOnKey";

    /**
     * Page-cache key for a JSON map with one key, the configured project id, whose value is the
     * relied-on id or null. A lookup by a node's project id is non-empty only for the configured
     * project when it relies on another project, and that decides which icon class a node gets.
     */
    private static final String KEY_STRUCT_RELY_ON_MAP = "structRelyOnKeyMap";
    /**
     * Form id of the modal that showPreviewForm opens, both for one row and for all rows.
     */
    private static final String PREVIEW_FORM = "hrcs_ottreepreview";

    /**
     * Upper limit on the descendant count when a node is checked with cbincludesub on. A larger
     * count refuses the check and shows an error.
     */
    private static final int THRESHOLD = 5_000;

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        Button btnOk = this.getControl("btnok");
        btnOk.addClickListener(this);
        TreeView treeview = this.getControl("treeview");
        treeview.addTreeNodeCheckListener(this);
        treeview.addTreeNodeQueryListener(this);
        Label label = this.getControl("clearall");
        label.addClickListener(this);
        Label previewAll = this.getControl("previewall");
        previewAll.addClickListener(this);
        Search search = this.getView().getControl("searchap");
        search.addEnterListener(this);
        Search entrySearch = this.getView().getControl("entrysearchap");
        entrySearch.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        initRelyOnStructProject();
        initTree();
        initEntry();
    }

    private void initRelyOnStructProject() {
        //获取CustomizedWebControls的唯一标识
        String controlKey = (String) this.getView().getFormShowParameter().getCustomParam("htmlControlKey");
        // Everything after the last "#" is the project id. With no "#", lastIndexOf gives -1 and
        // the whole key is used. A non-numeric id fails at Long.parseLong below.
        String struct = controlKey.substring(controlKey.lastIndexOf("#") + 1);
        Map<String, String> structRelyOnMap = new HashMap<>();
        // 1. 组织主维层级
        structRelyOnMap.put(struct, null);

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
        // Reads only the relied-on project reference of the configured project. If no row comes
        // back, the single-project defaults set above stay in place.
        DynamicObject item = serviceHelper.queryOne("relyonstructproject.id", new QFilter[]{new QFilter("id", "=", Long.parseLong(struct))});
        Long relyOnStructProject = HRCSBaseConstants.LONG_MINUS_ONE;
        if (null != item) {
            long relyOnId = item.getLong("relyonstructproject.id");
            // A relied-on id of 0 means the reference is empty, so the cache keeps the
            // single-project layout.
            if (relyOnId != 0L) {
                // 2. 项目维层级
                structRelyOnMap.put(struct, String.valueOf(item.getLong("relyonstructproject.id")));

                // Example: project 100 relying on 200 gives KEY_STRUCT "100,200",
                // KEY_STRUCT_RELY_ON "200" and the map {"100":"200"}. Without a relied-on project
                // the values are "100", the LONG_MINUS_ONE text and {"100":null}.
                struct += "," + item.getLong("relyonstructproject.id");
                relyOnStructProject = item.getLong("relyonstructproject.id");
            }
        }
        this.getPageCache().put(KEY_STRUCT, struct);
        this.getPageCache().put(KEY_STRUCT_RELY_ON, String.valueOf(relyOnStructProject));
        this.getPageCache().put(KEY_STRUCT_RELY_ON_MAP, SerializationUtils.toJsonString(structRelyOnMap));
    }

    private void initTree() {
        //获取CustomizedWebControls的唯一标识
        String controlKey = (String) this.getView().getFormShowParameter().getCustomParam("htmlControlKey");
        // The root is built from the configured project alone. The search path later rebuilds the
        // root from the whole KEY_STRUCT list.
        String structProjectId = controlKey.substring(controlKey.lastIndexOf("#") + 1);
        // 获取当前方案的根节点
        PermTreeNode rootNode = PermOTLazyTreeCommonHelper.buildRootNode(Lists.newArrayList(Long.parseLong(structProjectId)), true,this.getView());
        // If the helper returns a root without an id, the tree stays empty and no root is cached.
        if (HRStringUtils.isEmpty(rootNode.getId())) {
            return;
        }
        Map<String, Object> treeProMap = Maps.newHashMapWithExpectedSize(1);
        // Sets the tree's "cpn" metadata property to false. The tree search sets it the same way
        // before rebuilding.
        treeProMap.put("cpn", Boolean.FALSE);
        this.getView().updateControlMetadata("treeview", treeProMap);

        TreeView treeview = this.getView().getControl("treeview");
        treeview.addNode(rootNode);
        // 默认展开配置的方案
        treeview.expand(rootNode.getId());
        // 默认选中的
        List<Long> selectedOrgIds = PermOTLazyTreeCommonHelper.getSelectedOrgIds(this.getView());
        // Only the root is checked here. Its children are checked as they load, in
        // handleQueryTreeNodeChildren, against the grid rows.
        if (selectedOrgIds.contains(Long.parseLong(rootNode.getId()))) {
            treeview.checkNodesWithoutChild(Lists.newArrayList(rootNode));
        }
        // The root node is kept in the page cache as JSON under "rootNode".
        this.getPageCache().put("rootNode", SerializationUtils.toJsonString(rootNode));
    }

    /**
     * Renames and explains the two switch columns of the grid after the structure projects, so it
     * needs KEY_STRUCT to be cached first.
     */
    private void initEntry() {
        // Localized suffix added to a project name in each switch column header.
        String suffix = ResManager.loadKDString("下级", "PermOTLazyTreePlugin_1", "hrmp-hrcs-formplugin",
                new Object[0]);
        EntryGrid grid = this.getControl("entryentity");
        // 方案控制
        List<Long> struct = Arrays.stream(this.getPageCache().get(KEY_STRUCT).split(",")).map(Long::parseLong).collect(Collectors.toList());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
        // Rows are put in the order of KEY_STRUCT, so items[0] is the configured project and
        // items[1] the project it relies on. For "100,200", items[0] is project 100.
        DynamicObject[] items = serviceHelper.query("id,name", new QFilter[]{new QFilter("id", "in", struct)}, "id desc");
        Arrays.sort(items, Comparator.comparingInt(item -> struct.indexOf(item.getLong("id"))));

        // There are three layouts. With two projects and both rows found, both columns are shown,
        // each with its own tip. With two projects but only one row back, or with a single
        // project, only includesub is shown and admincontainssub is hidden.
        if (struct.size() > 1) {
            if (items.length > 1) {
                // includesub is named after the configured project and admincontainssub after the
                // relied-on project, each with the suffix appended.
                grid.setColumnProperty("includesub", "header", items[0].getString("name") + suffix);
                grid.setColumnProperty("admincontainssub", "header", items[1].getString("name") + suffix);
                // Each tip is an anonymous Tips subclass filled in an instance initializer. It
                // carries its own serialVersionUID because Tips is serializable.
                grid.setColumnProperty("includesub", "tips", new Tips() {
                    private static final long serialVersionUID = -3196037191318674525L;

                    {
                        setType("text");
                        setContent(new LocaleString(String.format(ResManager.loadKDString("开启：根据所选组织，获取下级【%1$s】的数据，当新增下级组织时，自动拥有新增组织权限；\\n关闭：不包含下级【%1$s】；", "PermOTLazyTreePlugin_3", "hrmp-hrcs-formplugin",
                                        new Object[0]), items[0].getString("name"))));
                    }
                });
                // In this tip, %1$s is the relied-on project name and %2$s the configured project
                // name, so the order of the format arguments matters.
                grid.setColumnProperty("admincontainssub", "tips", new Tips() {
                    private static final long serialVersionUID = -7052414222862147254L;

                    {
                        setType("text");
                        setContent(new LocaleString(String.format(ResManager.loadKDString("开启：获取当前组织和下级【%1$s】的直属【%2$s】数据；\\n关闭：获取当前组织直属的【%2$s】数据；", "PermOTLazyTreePlugin_2", "hrmp-hrcs-formplugin",
                                        new Object[0]), items[1].getString("name"), items[0].getString("name"))));
                    }
                });
            } else {
                grid.setColumnProperty("includesub", "header", items[0].getString("name") + suffix);
                grid.setColumnProperty("admincontainssub", "visible", false);
                grid.setColumnProperty("includesub", "tips", new Tips() {
                    private static final long serialVersionUID = 5048570691430873480L;

                    {
                        setType("text");
                        setContent(new LocaleString(String.format(ResManager.loadKDString("开启：根据所选组织，获取下级【%1$s】的数据，当新增下级组织时，自动拥有新增组织权限；\\n关闭：不包含下级【%1$s】；", "PermOTLazyTreePlugin_3", "hrmp-hrcs-formplugin",
                                        new Object[0]), items[0].getString("name"))));
                    }
                });
            }
        } else {
            // Single-project layout: the includesub header and tip come from the configured
            // project, and the cross-project column is hidden.
            grid.setColumnProperty("includesub", "header", items[0].getString("name") + suffix);
            grid.setColumnProperty("admincontainssub", "visible", false);
            grid.setColumnProperty("includesub", "tips", new Tips() {
                private static final long serialVersionUID = 8648282441790341334L;

                {
                    setType("text");
                    setContent(new LocaleString(String.format(ResManager.loadKDString("开启：根据所选组织，获取下级【%1$s】的数据，当新增下级组织时，自动拥有新增组织权限；\\n关闭：不包含下级【%1$s】；", "PermOTLazyTreePlugin_3", "hrmp-hrcs-formplugin",
                                    new Object[0]), items[0].getString("name"))));
                }
            });
        }
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        // Node ids in this tree are org ids as decimal strings, so the expanded node's id is
        // passed on as the parent id.
        this.handleQueryTreeNodeChildren((String) evt.getNodeId());
    }

    /**
     * Loads the children of one node from the helper, adds them to the tree and checks those
     * already in the grid. It runs on expand, and the empty-text tree search calls it directly.
     */
    private void handleQueryTreeNodeChildren(String parentNodeId) {
        Long adminOrgId = Long.parseLong(parentNodeId);
        // The map comes back from JSON as a raw Map; lookups below use the project id as a string
        // key.
        Map<String, String> structRelyOnMap = SerializationUtils.fromJsonString(this.getPageCache().get(KEY_STRUCT_RELY_ON_MAP), Map.class);
        List<Long> struct = Arrays.stream(this.getPageCache().get(KEY_STRUCT).split(",")).map(Long::parseLong).collect(Collectors.toList());
        Long relyOnStruct = Long.parseLong(this.getPageCache().get(KEY_STRUCT_RELY_ON));

        // The helper gets the parent org, the full project list and the relied-on project. Each
        // bean it returns carries leaf, permission, long-number and project data.
        List<OrgTeamTreeBean> orgBeanList = PermLazyOTTreeHelper.getHasAdminPermOrgList(adminOrgId, struct, relyOnStruct);
        List<TreeNode> treeNodeList = Lists.newArrayListWithExpectedSize(orgBeanList.size());
        for (OrgTeamTreeBean orgBean : orgBeanList) {
            PermTreeNode node = new PermTreeNode(parentNodeId, orgBean.getId().toString(), orgBean.getName());
            node.setLeaf(orgBean.isLeaf());
            // A non-leaf node gets an empty child list and a leaf node gets none, so the tree can
            // tell expandable nodes from end nodes.
            if (!orgBean.isLeaf()) {
                node.setChildren(Lists.newArrayList());
            }
            // A node the bean marks without permission is added but disabled.
            node.setDisabled(!orgBean.isHasPerm());
            node.setLongNumber(orgBean.getStructLongNumber());
            // A node whose project is the configured project and relies on another gets the first
            // icon class; every other node gets the second.
            node.setIcon(HRStringUtils.isNotEmpty(structRelyOnMap.get(String.valueOf(orgBean.getStructProject())))?"kdfont kdfont-xiangmuxingtuandui": "kdfont kdfont-shitizuzhi");
            treeNodeList.add(node);
        }
        // 添加子节点
        TreeView treeView = this.getControl("treeview");

        treeView.addNodes(treeNodeList);

        // 默认选中的
        List<Long> selectedOrgIds = PermOTLazyTreeCommonHelper.getOrgIdsByEntry(this.getView());

        // 勾选
        List<TreeNode> checkedNodes = Lists.newArrayListWithCapacity(16);
        for(TreeNode node : treeNodeList){
            if (selectedOrgIds.contains(Long.parseLong(node.getId()))) {
                checkedNodes.add(node);
            }
        }
        // Only the listed nodes are checked, not their descendants.
        treeView.checkNodesWithoutChild(checkedNodes);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // 初始含查询参数
        String controlKey = (String) this.getView().getFormShowParameter().getCustomParam("htmlControlKey");
        String structProjectId = controlKey.substring(controlKey.lastIndexOf("#") + 1);
        List<OrgTeamTreeBean> selectedOrgInfos = PermOTLazyTreeCommonHelper.buildEntryData(this.getView(),structProjectId);

        int size = selectedOrgInfos.size();
        if (size > 0) {
            // The rows are filled between beginInit and endInit, and the grid is redrawn once with
            // updateView afterwards.
            this.getModel().beginInit();
            int[] rowIndexes = this.getModel().batchCreateNewEntryRow("entryentity", size);
            for (int rowIndex : rowIndexes) {
                // Each returned row index also serves as the position in selectedOrgInfos. The two
                // line up because the grid is empty at this point.
                OrgTeamTreeBean orgBean = selectedOrgInfos.get(rowIndex);
                this.getModel().setValue("id", orgBean.getId().toString(), rowIndex);
                this.getModel().setValue("name", orgBean.getName(), rowIndex);
                this.getModel().setValue("number", orgBean.getNumber(), rowIndex);
                // The reference field and its id field get the same classify value; the project
                // pair below follows the same pattern.
                this.getModel().setValue("currentotclassify", orgBean.getCurrentClassify(), rowIndex);
                this.getModel().setValue("currentotclassifyid", orgBean.getCurrentClassify(), rowIndex);
                this.getModel().setValue("currentstructproject", orgBean.getStructProject(), rowIndex);
                this.getModel().setValue("currentstructprojectid", orgBean.getStructProject(), rowIndex);
                // haschildren is the inverse of the bean's leaf flag.
                this.getModel().setValue("haschildren", !orgBean.isLeaf(), rowIndex);
                this.getModel().setValue("includesub", orgBean.isIncludesub(), rowIndex);
                this.getModel().setValue("admincontainssub", orgBean.isIncludeSubAdminOrg(), rowIndex);
            }
            this.getModel().endInit();
            this.getView().updateView("entryentity");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // After binding, the grid's columnResizeMode metadata is set to "preset".
        super.afterBindData(e);
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
        map.put("columnResizeMode", "preset");
        this.getView().updateControlMetadata("entryentity", map);
    }

    /**
     * Flattens a tree depth-first in pre-order into an id-keyed LinkedHashMap. Example: root A
     * with children B (child C) and D gives A, B, C, D. A repeated id keeps its first position but
     * holds the later node. A null root adds nothing.
     */
    private void flatTree(TreeNode rootNode, LinkedHashMap<String, TreeNode> result) {
        if (rootNode == null) {
            return;
        }
        result.put(rootNode.getId(), rootNode);
        List<TreeNode> children = rootNode.getChildren();
        if (!CollectionUtils.isEmpty(children)) {
            for (TreeNode child : children) {
                flatTree(child, result);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        Map<String, String> structRelyOnMap = SerializationUtils.fromJsonString(this.getPageCache().get(KEY_STRUCT_RELY_ON_MAP), Map.class);
        String operationKey = evt.getOperateKey();
        if (HRStringUtils.equals("delete", operationKey)) {
            // 删除
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            // The selection is captured before the delete so it can be applied to the grid again
            // afterwards.
            int[] selectedRows = entryGrid.getSelectRows();
            // Only the current row is deleted, not every selected row. Its id is read first
            // because it is needed to uncheck the tree node and to clean the cache.
            int index = this.getModel().getEntryCurrentRowIndex("entryentity");
            String id = (String) this.getModel().getValue("id", index);
            TreeView treeView = this.getControl("treeview");
            // Unchecks the matching tree node so the tree no longer shows a row that is gone.
            treeView.uncheckNode(id);
            this.getModel().deleteEntryRow("entryentity", index);
            // 改造回原有选中行
            entryGrid.selectRows(selectedRows, selectedRows[selectedRows.length - 1]);
            // 更新内存的数据
            if (this.hasMemoryEntry()) {
                // Without this, OK or a later entry search would rebuild the grid from the cached
                // list and bring the deleted row back.
                List<PermDimTreeEntryModel> memoryEntry = PermCommonTreeHelper.getInstance().getMemoryEntry(this.getView());
                // 删除已删除的
                memoryEntry.removeIf(model -> HRStringUtils.equals(id, model.getId()));
                this.getPageCache().put("originalEntryValue", SerializationUtils.toJsonString(memoryEntry));
            }
        } else if (HRStringUtils.equals("preview", operationKey)) {
            // Previews only the current row, wrapped in a one-element list to match the format
            // used by the preview-all path.
            int index = this.getModel().getEntryCurrentRowIndex("entryentity");
            List<Map<String, String>> list = new ArrayList<Map<String, String>>() {
                private static final long serialVersionUID = -6941814541571532482L;

                {
                    add(new HashMap<String, String>() {
                        private static final long serialVersionUID = 359024026100926335L;

                        {
                            // These keys are the node format the preview form receives; previewall
                            // in click builds the same keys.
                            put("nodeId", (String) PermOTLazyTreePlugin.this.getModel().getValue("id", index));
                            put("nodeName", (String) PermOTLazyTreePlugin.this.getModel().getValue("name", index));
                            // nodeType is the row's classify id as text.
                            put("nodeType", String.valueOf(PermOTLazyTreePlugin.this.getModel().getValue("currentotclassifyid", index)));
                            // The icon follows the same rule as the tree: the first class only
                            // when the row's project is the configured project and that project
                            // relies on another.
                            put("nodeIcon", HRStringUtils.isNotEmpty(structRelyOnMap.get(String.valueOf(PermOTLazyTreePlugin.this.getModel().getValue("currentstructprojectid", index))))?"kdfont kdfont-xiangmuxingtuandui":"kdfont kdfont-shitizuzhi");

                            // Boolean switches are sent as "1" or "0".
                            put("hasChildren", ((Boolean) PermOTLazyTreePlugin.this.getModel().getValue("haschildren", index)) ? "1" : "0");
                            put("otSub", ((Boolean) PermOTLazyTreePlugin.this.getModel().getValue("includesub", index)) ? "1" : "0");
                            put("crossOtSub", ((Boolean) PermOTLazyTreePlugin.this.getModel().getValue("admincontainssub", index)) ? "1" : "0");
                            put("currentstructproject", String.valueOf(PermOTLazyTreePlugin.this.getModel().getValue("currentstructprojectid", index)));
                            // The relied-on id comes from the cached map, so it is null for any
                            // project other than the configured one.
                            put("currentstructprojectrelyon", structRelyOnMap.get(String.valueOf(PermOTLazyTreePlugin.this.getModel().getValue("currentstructprojectid", index))));
                        }
                    });
                }
            };
            // A single-row preview passes no type and isAll "0".
            this.showPreviewForm(SerializationUtils.toJsonString(list), null, "0");
        }
    }

    /**
     * Opens the preview form as a modal in view status, passing the serialized nodes, the type,
     * the all-or-one flag and the configured project id.
     */
    private void showPreviewForm(String nodes, String nodeType, String isAll) {
        String controlKey = (String) this.getView().getFormShowParameter().getCustomParam("htmlControlKey");
        String dimensionName = (String) this.getView().getFormShowParameter().getCustomParam("dimensionName");
        String structName = (String) this.getView().getFormShowParameter().getCustomParam("structName");
        String previewLabelName = ResManager.loadKDString("预览", "PermOTLazyTreePlugin_5", "hrmp-hrcs-formplugin",
                new Object[0]);

        // The configured project id is taken from the control key again, in the same way as during
        // init.
        String struct = controlKey.substring(controlKey.lastIndexOf("#") + 1);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(PREVIEW_FORM);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("identify", "orgTeam");
        parameter.setCustomParam("nodes", nodes);
        parameter.setCustomParam("type", nodeType);
        // 0: 单个预览, 1: 多个预览
        parameter.setCustomParam("isAll", isAll);
        parameter.setCustomParam("fromStructProject", struct);
        // The caption is dimensionName, "_", structName and the localized preview label joined
        // together. A missing custom parameter shows up as the text "null".
        parameter.setCaption(dimensionName + "_" + structName + previewLabelName);
        this.getView().showForm(parameter);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control field = (Control) evt.getSource();
        String key = field.getKey();
        switch (key) {
            case "btnok":
                // An entry search may have left the grid filtered, so the grid is first rebuilt
                // from the cached full list. That way handleOk sees every chosen row.
                if (this.hasMemoryEntry()) {
                    List<PermDimTreeEntryModel> memoryEntry = PermCommonTreeHelper.getInstance().getMemoryEntry(this.getView());
                    this.getModel().beginInit();
                    this.getModel().deleteEntryData("entryentity");
                    this.insertEntryByModel(memoryEntry);
                    this.getModel().endInit();
                }
                PermCommonTreeHelper.handleOk(this.getView());
                break;
            case "clearall":
                // Clearing is left entirely to the shared helper.
                PermCommonTreeHelper.handleClearAll(this.getView());
                break;
            case "previewall":
                // Previews every row currently in the grid. After an entry search that is only the
                // filtered rows.
                DynamicObjectCollection items = this.getModel().getEntryEntity("entryentity");

                List<Map<String, String>> nodes = items.stream().map(it -> {
                    String structProjectId = it.getString("currentstructprojectid");
                    // Unlike the single-row preview, the relied-on id here is read through the
                    // row's project reference and not from the cached map.
                    String relyOnStructProjectId = it.getDynamicObject("currentstructproject").getString("relyonstructproject.id");

                    Map<String, String> map = new HashMap<>();
                    map.put("nodeId", it.getString("id"));
                    map.put("nodeName", it.getString("name"));
                    // Any non-empty relied-on id text gives the first icon class.
                    map.put("nodeIcon", HRStringUtils.isNotEmpty(relyOnStructProjectId)?"kdfont kdfont-xiangmuxingtuandui":"kdfont kdfont-shitizuzhi");
                    map.put("hasChildren", it.getBoolean("haschildren") ? "1" : "0");
                    map.put("otSub", it.getBoolean("includesub") ? "1" : "0");
                    map.put("crossOtSub", it.getBoolean("admincontainssub") ? "1" : "0");
                    map.put("currentstructproject", structProjectId);
                    map.put("currentstructprojectrelyon", relyOnStructProjectId);
                    return map;
                }).collect(Collectors.toList());
                String controlKey = (String) this.getView().getFormShowParameter().getCustomParam("htmlControlKey");
                String ot = controlKey.substring(controlKey.lastIndexOf("#") + 1);
                // Preview-all passes the configured project id as the type and isAll "1".
                this.showPreviewForm(SerializationUtils.toJsonString(nodes), ot, "1");
                break;
            default:
                break;
        }
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        // 联动操作
        boolean nodeChecked = treeNodeCheckEvent.getChecked();
        // 当前勾选的树节点操作
        if (nodeChecked) {
            // 判断是否超过5000条
            this.checkTreeNodeHandle(treeNodeCheckEvent);
        } else {
            this.uncheckTreeNodeHandle(treeNodeCheckEvent);
        }
    }

    /**
     * Adds a grid row for the checked node and, when cbincludesub is on, for each of its
     * descendants. It checks those descendants in the tree and then patches the cached full list.
     */
    private void checkTreeNodeHandle(TreeNodeCheckEvent treeNodeCheckEvent) {
        // 获取CustomizedWebControls的唯一标识
        String controlKey = (String) this.getView().getFormShowParameter().getCustomParam("htmlControlKey");
        String structProjectId = controlKey.substring(controlKey.lastIndexOf("#") + 1);

        IDataModel model = this.getView().getModel();
        Long targetNodeId = Long.parseLong((String) treeNodeCheckEvent.getNodeId());
        // cbincludesub is a form-level switch, read once here, that applies to this whole check.
        boolean includeSub = (boolean) model.getValue("cbincludesub");
        // The count check runs before any row is touched. If it fails, the grid and cache stay
        // unchanged, and the node's check is cleared again.
        if (includeSub && PermOTLazyTreeCommonHelper.getAllChildrenCountByParentId(targetNodeId) > THRESHOLD) {
            // Shows the threshold error and puts the tree back to unchecked for this node.
            this.getView().showErrorNotification(ResManager.loadKDString("当前选择数据量超过5000条，建议分多次授权，或者使用右侧包含下级的功能，只选择根节点，打开包含下级开关。默认用户有下级组织的权限。", "PermOTLazyTreePlugin_4", "hrmp-hrcs-formplugin",
                    new Object[0]));
            ((TreeView) treeNodeCheckEvent.getSource()).uncheckNode((String) treeNodeCheckEvent.getNodeId());
            return;
        }
        // 获取节点信息
        Map<String, Boolean> checkedNodeParentMap = (Map) ((TreeView) treeNodeCheckEvent.getSource()).getTreeState().getCheckedNodes().stream()
                .collect(Collectors.toMap(it -> it.get("id").toString(), it -> it.get("isParent"),
                        (oldValue, newValue) -> oldValue));
        DynamicObjectCollection collection = model.getEntryEntity("entryentity");
        TreeView treeView = this.getView().getControl("treeview");
        // Ids already in the grid. They stop the target and its descendants from being added
        // twice.
        Set<Long> existedIds = collection.stream().map(dyno -> dyno.getLong("id")).collect(Collectors.toSet());
        // 当前行数据
        int size = collection.size();

        // 获取选中的节点的id,number,name
        PermDimTreeEntryModel entry = null;
        // The target's name, number, classify and projects are looked up by id within the
        // configured project.
        OrgTeamTreeBean targetOrgBean = PermOTLazyTreeCommonHelper.getAdminOrgInfoById(targetNodeId, structProjectId);
        List<PermDimTreeEntryModel> nodeList = new ArrayList<>();
        // entry stays null when the target row already exists. updateMemoryEntry relies on that to
        // skip the target's own row in the cache.
        if (!existedIds.contains(targetNodeId)) {
            // 避免重复添加
            model.insertEntryRow("entryentity", size);
            model.setValue("id", targetNodeId, size);
            model.setValue("name", targetOrgBean.getName(), size);
            model.setValue("number", targetOrgBean.getNumber(), size);
            model.setValue("haschildren", checkedNodeParentMap.getOrDefault(targetOrgBean.getId().toString(), Boolean.FALSE), size);
            model.setValue("currentotclassify", targetOrgBean.getCurrentClassify(), size);
            model.setValue("currentotclassifyid", targetOrgBean.getCurrentClassify(), size);
            // 当前结构化方案
            model.setValue("currentstructproject", targetOrgBean.getStructProject(), size);
            model.setValue("currentstructprojectid", targetOrgBean.getStructProject(), size);
            // 包含跨组织负责情况下需添加
            if (null != targetOrgBean.getStructProjectRelyOn() && 0L != targetOrgBean.getStructProjectRelyOn()) {
                model.setValue("admincontainssub", false, size);
            }
            // size is advanced before setSeq, so on an empty grid the target sits at row 0 with
            // seq 1.
            size++;
            entry = new PermDimTreeEntryModel();
            entry.setId(String.valueOf(targetNodeId));
            entry.setNumber(targetOrgBean.getNumber());
            entry.setName(targetOrgBean.getName());
            entry.setHaschildren(checkedNodeParentMap.getOrDefault(targetOrgBean.getId().toString(), false));
            entry.setSeq(size);
            entry.setCurrentotclassifyid(targetOrgBean.getCurrentClassify());
            entry.setCurrentstructprojectid(targetOrgBean.getStructProject());
            if (null != targetOrgBean.getStructProjectRelyOn() && 0L != targetOrgBean.getStructProjectRelyOn()) {
                entry.setAdmincontainssub(false);
            }
        }

        // 含下级操作，自动勾选所有下级头节点
        if (includeSub) {
            // 当前方案
            List<Long> structList = Arrays.stream(this.getPageCache().get(KEY_STRUCT).split(",")).map(Long::parseLong).collect(Collectors.toList());
            List<TreeNode> treeNodes = Lists.newArrayListWithExpectedSize(16);
            // This is the same helper call the uncheck path makes, so a check followed by an
            // uncheck covers the same set of nodes.
            List<OrgTeamTreeBean> children = PermOTLazyTreeCommonHelper.getAllChildrenByParentId(targetNodeId, structList);
            for (OrgTeamTreeBean orgBean : children) {
                // 添加需要勾选的信息
                treeNodes.add(new TreeNode("", orgBean.getId().toString(), ""));
                // A descendant that already has a row gets no new grid row and no new cache entry.
                if (existedIds.contains(orgBean.getId())) {
                    continue;
                }
                model.insertEntryRow("entryentity", size);
                model.setValue("id", orgBean.getId(), size);
                model.setValue("name", orgBean.getName(), size);
                model.setValue("number", orgBean.getNumber(), size);
                model.setValue("haschildren", checkedNodeParentMap.getOrDefault(orgBean.getId().toString(), Boolean.FALSE), size);
                model.setValue("currentotclassify", orgBean.getCurrentClassify(), size);
                model.setValue("currentotclassifyid", orgBean.getCurrentClassify(), size);
                // 当前结构化方案
                model.setValue("currentstructproject", orgBean.getStructProject(), size);
                model.setValue("currentstructprojectid", orgBean.getStructProject(), size);
                // 包含跨组织负责情况下需添加
                if (null != orgBean.getStructProjectRelyOn() && 0L != orgBean.getStructProjectRelyOn()) {
                    model.setValue("admincontainssub", false, size);
                }
                PermDimTreeEntryModel item = new PermDimTreeEntryModel();
                item.setId(String.valueOf(orgBean.getId()));
                item.setNumber(orgBean.getNumber());
                item.setName(orgBean.getName());
                item.setHaschildren(checkedNodeParentMap.getOrDefault(orgBean.getId().toString(), false));
                item.setSeq(size);
                item.setCurrentotclassifyid(orgBean.getCurrentClassify());
                item.setCurrentstructprojectid(orgBean.getStructProject());
                if (null != orgBean.getStructProjectRelyOn() && 0L != orgBean.getStructProjectRelyOn()) {
                    item.setAdmincontainssub(false);
                }
                // nodeList holds only rows added in this call, so updateMemoryEntry adds no
                // duplicates for rows that already existed.
                nodeList.add(item);
                size++;
            }
            // 自动勾选
            treeView.checkNodesWithoutChild(treeNodes);
        }

        // 更新缓存
        this.updateMemoryEntry(this.getView(), entry, includeSub, nodeList);
    }

    /**
     * Removes the row for the unchecked node and, when cbincludesub is on, the rows of all its
     * descendants. It unchecks those in the tree and drops them from the cached full list.
     */
    private void uncheckTreeNodeHandle(TreeNodeCheckEvent treeNodeCheckEvent) {
        IDataModel model = this.getView().getModel();
        DynamicObjectCollection collection = model.getEntryEntity("entryentity");
        Long targetNodeId = Long.parseLong((String) treeNodeCheckEvent.getNodeId());
        boolean includeSub = (boolean) model.getValue("cbincludesub");

        TreeView treeView = this.getView().getControl("treeview");

        // Maps each grid id to its row index. If an id appears twice, the later index wins.
        Map<Long, Integer> idIndexMap = Maps.newHashMapWithExpectedSize(collection.size());
        for (int index = 0; index < collection.size(); index++) {
            idIndexMap.put(collection.get(index).getLong("id"), index);
        }
        // 去重后需要删除的行号
        Set<Integer> toDeletes = Sets.newHashSetWithExpectedSize(16);
        // String ids to drop from the cached list. Cached entries keep their ids as strings.
        Set<String> uncheckedIds = Sets.newHashSet(String.valueOf(targetNodeId));
        // 去掉当前节点的勾选
        Integer index = idIndexMap.get(targetNodeId);
        // If the target has no row, the tree uncheck still takes effect and nothing is deleted for
        // it.
        if (index != null) {
            toDeletes.add(index);
        }
        if (includeSub) {
            // The same project list and helper as in checkTreeNodeHandle, so an uncheck reaches
            // exactly the nodes a check added.
            List<Long> structProjects = Arrays.stream(this.getPageCache().get(KEY_STRUCT).split(",")).map(Long::parseLong).collect(Collectors.toList());
            List<OrgTeamTreeBean> children = PermOTLazyTreeCommonHelper.getAllChildrenByParentId(targetNodeId, structProjects);

            for (OrgTeamTreeBean orgBean : children) {
                Integer childIndex = idIndexMap.get(orgBean.getId());
                if (childIndex != null) {
                    toDeletes.add(childIndex);
                }
            }
            List<String> uncheckIds = children.stream().map(orgBean -> orgBean.getId().toString()).collect(Collectors.toList());
            // All descendants are unchecked in the tree, whether or not they had a grid row.
            treeView.unCheckNodesWithoutChild(uncheckIds);
            uncheckedIds.addAll(uncheckIds);
        }
        // Every row is deleted in one call with the indexes taken before any removal. Example:
        // rows 2 and 5 go together, so the second index is not shifted by the first delete.
        model.deleteEntryRows("entryentity", toDeletes.stream().mapToInt(i -> i).toArray());
        // 更新内存的数据，否则确定或分录搜索会恢复已取消勾选的行
        if (this.hasMemoryEntry()) {
            List<PermDimTreeEntryModel> memoryEntry = PermCommonTreeHelper.getInstance().getMemoryEntry(this.getView());
            memoryEntry.removeIf(entry -> uncheckedIds.contains(entry.getId()));
            this.getPageCache().put("originalEntryValue", SerializationUtils.toJsonString(memoryEntry));
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
        Search source = (Search) evt.getSource();
        String key = source.getKey();
        String searchText = evt.getText();
        List<Long> structProjects = Arrays.stream(this.getPageCache().get(KEY_STRUCT).split(",")).map(Long::parseLong).collect(Collectors.toList());
        Map<String, String> structRelyOnMap = SerializationUtils.fromJsonString(this.getPageCache().get(KEY_STRUCT_RELY_ON_MAP), Map.class);
        if (HRStringUtils.equals(key, "searchap")) {
            TreeView treeView = this.getControl("treeview");
            Map<String, Object> treeProMap = Maps.newHashMapWithExpectedSize(1);
            treeProMap.put("cpn", Boolean.FALSE);
            this.getView().updateControlMetadata("treeview", treeProMap);

            // The checked ids are taken from the grid before the tree is cleared, so checks can be
            // restored on the rebuilt nodes.
            List<Long> selectedOrgIds = PermOTLazyTreeCommonHelper.getOrgIdsByEntry(this.getView());

            // Empty text rebuilds the plain tree. Here the root is built from the whole project
            // list with the flag false, where initTree uses only the configured project with true.
            if (HRStringUtils.isEmpty(searchText)) {
                // 重新生成树
                treeView.deleteAllNodes();
                // 重新恢复成root
                PermTreeNode rootNode = PermOTLazyTreeCommonHelper.buildRootNode(structProjects, false,this.getView());
                treeView.addNode(rootNode);
                treeView.focusNode(rootNode);
                treeView.expand(rootNode.getId());
                // Clicking the root and loading its children directly makes the first level show
                // without the user expanding it.
                treeView.treeNodeClick("", rootNode.getId());
                this.handleQueryTreeNodeChildren(rootNode.getId());
                if (selectedOrgIds.contains(Long.parseLong(rootNode.getId()))) {
                    treeView.checkNodesWithoutChild(Lists.newArrayList(rootNode));
                }
            } else {
                // Non-empty text replaces the tree with the helper's search result. A null result
                // leaves the tree empty, flatTree adds nothing and no node is checked.
                treeView.deleteAllNodes();
                // 搜索重新生成树
                PermTreeNode rootNode = PermLazyOTSearchTreeHelper.buildSearchedOrgTreeNode(searchText, structProjects,structRelyOnMap);
                if (rootNode != null) {
                    treeView.addNode(rootNode);
                }
                LinkedHashMap<String, TreeNode> treeNodes = Maps.newLinkedHashMapWithExpectedSize(16);
                flatTree(rootNode, treeNodes);

                // 恢复勾选
                List<TreeNode> nodes = new ArrayList<>(treeNodes.values());
                // Every node in the search result whose id has a grid row is checked again, at any
                // depth.
                List<TreeNode> selectedNodes = nodes.stream().filter(node -> selectedOrgIds.contains(Long.parseLong(node.getId())))
                        .collect(Collectors.toList());
                treeView.checkNodesWithoutChild(selectedNodes);
            }
            this.getView().updateView("treeview");
        } else {
            // 勾选其他维度，从分录数据中搜索 -- 搜索框固定为entrysearchap
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // The first entry search stores the full grid as the cached list. Later searches
            // filter that list, not the grid that is already filtered.
            if (!this.hasMemoryEntry()) {
                // 更新原始数据值
                this.getPageCache().put("originalEntryValue", SerializationUtils.toJsonString(entryEntity));
            }
            List<PermDimTreeEntryModel> memoryEntry = PermCommonTreeHelper.getInstance().getMemoryEntry(this.getView());
            // 异常情况处理
            if (CollectionUtils.isEmpty(memoryEntry)) {
                if (!CollectionUtils.isEmpty(entryEntity)) {
                    this.getPageCache().put("originalEntryValue", SerializationUtils.toJsonString(entryEntity));
                    memoryEntry = PermCommonTreeHelper.getInstance().getMemoryEntry(this.getView());
                }
            }
            // With no rows anywhere, the grid is left as it is.
            if (CollectionUtils.isEmpty(memoryEntry)) {
                return;
            }
            // The grid is cleared and refilled from the matching cached entries inside one
            // beginInit/endInit block.
            this.getModel().beginInit();
            this.getModel().deleteEntryData("entryentity");
            List<PermDimTreeEntryModel> newValue = Lists.newArrayListWithExpectedSize(16);
            for (PermDimTreeEntryModel model : memoryEntry) {
                String name = model.getName();
                String number = model.getNumber();
                // 不为空或者名称包含编码包含即可
                if (!HRStringUtils.isEmpty(searchText) && (name.contains(searchText) || number.contains(searchText))) {
                    newValue.add(model);
                }
            }
            // Empty text brings back every cached entry, which undoes an earlier filter.
            if (HRStringUtils.isEmpty(searchText)) {
                newValue.addAll(memoryEntry);
            }
            this.insertEntryByModel(newValue);
            this.getModel().endInit();
            this.getView().updateView("entryentity");
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("includesub".equals(name) && this.hasMemoryEntry()) {
            // The edited row is taken to be the grid's current row, and the cached entry is
            // matched to it by id.
            int index = this.getModel().getEntryCurrentRowIndex("entryentity");
            String id = (String) this.getModel().getValue("id", index);
            List<PermDimTreeEntryModel> memoryEntry = PermCommonTreeHelper.getInstance().getMemoryEntry(this.getView());
            memoryEntry.forEach(entry -> {
                if (HRStringUtils.equals(id, entry.getId())) {
                    entry.setIncludesub((Boolean) this.getModel().getValue("includesub", index));
                }
            });
            this.getView().getPageCache().put("originalEntryValue", SerializationUtils.toJsonString(memoryEntry));
        } else if ("admincontainssub".equals(name) && this.hasMemoryEntry()) {
            int index = this.getModel().getEntryCurrentRowIndex("entryentity");
            String id = (String) this.getModel().getValue("id", index);
            List<PermDimTreeEntryModel> memoryEntry = PermCommonTreeHelper.getInstance().getMemoryEntry(this.getView());
            memoryEntry.forEach(entry -> {
                if (HRStringUtils.equals(id, entry.getId())) {
                    entry.setAdmincontainssub((Boolean) this.getModel().getValue("admincontainssub", index));
                }
            });
            this.getView().getPageCache().put("originalEntryValue", SerializationUtils.toJsonString(memoryEntry));
        }
    }

    /**
     * Appends the given entries to the grid in list order, starting at row 0, so callers clear the
     * grid first. Each reference field and its id field get the same value.
     */
    private void insertEntryByModel(List<PermDimTreeEntryModel> memoryEntry) {
        for (int index = 0; index < memoryEntry.size(); index++) {
            PermDimTreeEntryModel model = memoryEntry.get(index);
            this.getModel().insertEntryRow("entryentity", index);
            this.getModel().setValue("id", model.getId(), index);
            this.getModel().setValue("name", model.getName(), index);
            this.getModel().setValue("number", model.getNumber(), index);
            this.getModel().setValue("currentotclassify", model.getCurrentotclassifyid(), index);
            this.getModel().setValue("currentotclassifyid", model.getCurrentotclassifyid(), index);
            this.getModel().setValue("currentstructproject", model.getCurrentstructprojectid(), index);
            this.getModel().setValue("currentstructprojectid", model.getCurrentstructprojectid(), index);
            this.getModel().setValue("haschildren", model.isHaschildren(), index);
            this.getModel().setValue("includesub", model.isIncludesub(), index);
            this.getModel().setValue("admincontainssub", model.isAdmincontainssub(), index);
        }
    }

    /**
     * True once "originalEntryValue" holds non-empty text, meaning an entry search has stored the
     * full list and grid changes must also patch it.
     */
    private boolean hasMemoryEntry() {
        return !HRStringUtils.isEmpty(this.getView().getPageCache().get("originalEntryValue"));
    }

    /**
     * Adds newly checked rows to the cached full list so a later entry search or OK still sees
     * them. Nothing is added when no cached list exists yet. When entry is null because the
     * target node already had a row, only the new child rows are added, with includeSub on.
     */
    private void updateMemoryEntry(IFormView formView, PermDimTreeEntryModel entry, boolean includeSub, List<PermDimTreeEntryModel> entries) {
        String originalEntryValue = formView.getPageCache().get("originalEntryValue");
        // A null entry means the target was already in the grid, so only its new children are
        // added.
        if (HRStringUtils.isEmpty(originalEntryValue)) {
            return;
        }
        // The target entry, when present, goes in before the new descendant entries, matching
        // their order in the grid.
        List<PermDimTreeEntryModel> memoryEntry = PermCommonTreeHelper.getInstance().getMemoryEntry(this.getView());
        if (null != entry) {
            memoryEntry.add(entry);
        }
        if (includeSub) {
            memoryEntry.addAll(entries);
        }
        // The updated list is written back to the same cache key as JSON.
        formView.getPageCache().put("originalEntryValue", SerializationUtils.toJsonString(memoryEntry));
    }


}
