/*
 * Shows a tree of formula functions loaded from a classpath XML file; clicking a function fills
 * four description fields and inserts its definition into the expression custom control.
 * beforeBindData loads the function set once per plugin instance and builds the tree All → group →
 * function. It caches the tree as JSON under the tree's key so TreeViewSearchTool can filter it on
 * search. The click listener registered in registerListener ignores clicks in view status. It also
 * inserts nothing when the "isNotLocked" cache entry is not "true". The "changeFlag" cache entry
 * is sent with each insertion and then flipped between true and false.
 */
package kd.hr.hrcs.formplugin.web.label;

import com.google.common.collect.Maps;

import java.net.URL;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.function.FunctionGroup;
import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRBaseDataCommonEdit;
import kd.hr.hrcs.common.constants.label.FunctionConstants;
import kd.hr.hrcs.common.utils.TreeViewSearchTool;

/**
 * 功能：公式列表详情
 */
public class LabelValueRuleFunctionPlugin extends HRBaseDataCommonEdit
        implements FunctionConstants, SearchEnterListener {

    /**
     * Stays null until beforeBindData or findFunctionByNodeId loads it through initAllFunctions.
     */
    private FunctionTypes commonFunctionTypes = null;
    /**
     * The leading slash makes getResource resolve this path from the classpath root.
     */
    private static final String FUNC_FILE_BOS_COMMON =
            "/label_function/LabelFunctionTypes.xml";

    /**
     * Holds the flag only during a click; the value that lasts between requests lives in the page
     * cache under CHANGE_FLAG.
     */
    private boolean changeFlag;

    private static final String KEY_DISPLAY_EXPR = "displayExpression";

    private static final String CHANGE_FLAG = "changeFlag";

    private static final String CONTROL_EXPRESSION = "expressioncontrol";

    private static final String CONTROL_TARGET_TYPE_GROUP = "targettypegroup";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        if (commonFunctionTypes == null) {
            commonFunctionTypes = initAllFunctions();
        }
        constructFunctionTreeView();
        // Every data bind resets the insertion flag to "true".
        getPageCache().put(CHANGE_FLAG, "true");
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        TreeView tv = (TreeView) this.getView().getControl("functiontreeview");
        tv.addTreeNodeClickListener(this.getTreeNodeClickListener());
        Search search = (Search) this.getControl("searchfunction");
        search.addEnterListener(this);
    }

    @Override
    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        TreeView tv = (TreeView) this.getView().getControl("functiontreeview");
        TreeViewSearchTool.search(searchText, tv, getPageCache(), "functiontreeview");
    }

    private void constructFunctionTreeView() {
        TreeView tv = (TreeView) this.getView().getControl("functiontreeview");
        // The root uses id "0" and no parent, and every group node uses "0" as its parent id.
        TreeNode rootNode = new TreeNode(null, "0",
                ResManager.loadKDString("全部", "LabelValueRuleFunctionPlugin_0",
                        "hrmp-hrcs-formplugin"), true);
        rootNode.setIsOpened(true);
        for (FunctionGroup group : commonFunctionTypes.getFunctionGroups()) {
            if (group == null) {
                continue;
            }
            TreeNode groupNode = new TreeNode("0", group.getId(),
                    group.getName().getLocaleValue(), true);
            groupNode.setIsOpened(true);

            // Nested scan: each function is placed under the group whose id equals its group id,
            // so a function whose group id matches no group is not shown.
            for (FunctionType functionType : commonFunctionTypes.getFunctionTypes()) {
                if (!HRStringUtils.equals(group.getId(), functionType.getGroupId())) {
                    continue;
                }
                //group.getId()是父节点ID
                TreeNode functionNode = new TreeNode(group.getId(), functionType.getId(),
                        functionType.getName().getLocaleValue(), false);
                functionNode.setLeaf(true);
                groupNode.addChild(functionNode);
            }
            rootNode.addChild(groupNode);
        }
        tv.addNode(rootNode);
        // 存放公式定义树，便于在搜索的时候使用
        getPageCache().put(tv.getKey(), SerializationUtils.toJsonString(rootNode));
    }

    private TreeNodeClickListener getTreeNodeClickListener() {
        // The status is captured once, when the listener is created, and each later click is
        // checked against that value.
        final OperationStatus status = this.getView().getFormShowParameter().getStatus();
        return new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                if (OperationStatus.VIEW.equals(status)) {
                    return;
                }
                Optional<FunctionType> function = findFunctionByNodeId((String) evt.getNodeId());
                // A node id that matches no function id stops here without changing anything.
                if (!function.isPresent())
                    return;
                showFunctionMsg(function.get());


                // The description is shown before this check, so it still updates when insertion
                // is blocked. A missing key allows insertion, but any cached value other than
                // "true" (case-insensitive) blocks it.
                String locked = getPageCache().get("isNotLocked");
                if (locked != null && !Boolean.parseBoolean(locked))
                    return;
                Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);

                // The definition is padded with a space on each side before it is sent to the
                // control.
                dataMap.put(KEY_DISPLAY_EXPR, " " + function.get().getDef() + " ");
                changeFlag = Boolean
                        .parseBoolean(getPageCache().get(CHANGE_FLAG));
                dataMap.put(CHANGE_FLAG, changeFlag);
                CustomControl customcontrol = (CustomControl) LabelValueRuleFunctionPlugin.this
                        .getView().getControl(CONTROL_EXPRESSION);
                customcontrol.setData(dataMap);
                // The flipped value is stored so the next click sends the opposite flag.
                changeFlag = !changeFlag;
                getPageCache().put(CHANGE_FLAG, String.valueOf(changeFlag));
            }

        };
    }

    //右侧的公式说明信息
    private void showFunctionMsg(FunctionType function) {
        //"\\n"为公式定义中换行符。用于分页说明信息
        String[] descSp = function.getDesc().getLocaleValue().split("\\\\n");
        this.getModel().setValue("funcdescription",descSp[0]);
        this.getModel().setValue("format",descSp[1]);
        this.getModel().setValue("param",descSp[2]);
        this.getModel().setValue("example",descSp[3]);
    }

    private Optional<FunctionType> findFunctionByNodeId(String nodeId) {
        if (commonFunctionTypes == null) {
            commonFunctionTypes = initAllFunctions();
        }
        // Returns the first non-null function whose id equals the node id, or an empty Optional.
        Optional<FunctionType> result = commonFunctionTypes.getFunctionTypes().stream()
                .filter(
                        functionType -> (functionType != null) && (HRStringUtils.equals(functionType.getId(), nodeId))
                ).findFirst();
        return result;
    }

    @Override
    protected List<String> getUnCheckField() {
        // Adds the four description fields filled by showFunctionMsg and the target-type group to
        // the unchecked fields from the base class.
        List<String> uncheckFieldList = super.getUnCheckField();
        //功能描述
        uncheckFieldList.add("funcdescription");
        //公式格式
        uncheckFieldList.add("format");
        //公式参数
        uncheckFieldList.add("param");
        //公式示例
        uncheckFieldList.add("example");
        //适用目标类型
        uncheckFieldList.add(CONTROL_TARGET_TYPE_GROUP);
        return uncheckFieldList;
    }

    /**
     * Builds a new FunctionTypes on every call by copying all groups and function types from the
     * XML resource into it.
     */
    public static FunctionTypes initAllFunctions() {
        FunctionTypes functionTypes = new FunctionTypes();
        URL commonFunctionUrl =
                FunctionTypes.class.getResource(FUNC_FILE_BOS_COMMON);
        FunctionTypes sysCommonFunctionTypes = FunctionTypes.get(commonFunctionUrl, false);
        functionTypes.getFunctionGroups().addAll(sysCommonFunctionTypes.getFunctionGroups());
        functionTypes.getFunctionTypes().addAll(sysCommonFunctionTypes.getFunctionTypes());
        return functionTypes;
    }
}
