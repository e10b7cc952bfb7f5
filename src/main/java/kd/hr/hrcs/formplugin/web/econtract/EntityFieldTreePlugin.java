/*
 * Runs a field picker dialog built around a tree control. afterBindData restores the previous
 * selection from the show parameters. It then either rebuilds the tree from a serialized TreeNode
 * or adds an empty root with id "0". Clicking a node copies its id and text into the
 * selectfieldvalue and selectfieldname model fields. OK and double click hand the parent a map
 * with currNodeId and currNodeName, but only for node ids containing a ".", so the root and other
 * dotless nodes cannot be chosen. Cancel closes without returning data.
 */
package kd.hr.hrcs.formplugin.web.econtract;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class EntityFieldTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeCheckListener {

    /**
     * The treenodes parameter carries the JSON of a whole TreeNode, which fillTreeNodes turns back
     * into the tree.
     */
    public static final String CustParamKey_TreeNodes   = "treenodes";
    public static final String SELECT_FIELD_NUMBER = "selectFieldNumber";
    public static final String Key_btnOK = "btnok";
    public static final String Key_btnCancel = "btncancel";
    public static final String Key_TreeView   = "tv_fields";
    private static final String SELECT_FIELD_VALUE = "selectfieldvalue";
    private static final String SELECT_FIELD_NAME = "selectfieldname";

    @Override
    public void initialize() {
        super.initialize();
        // Only the node click listener is attached to the tree here; the two buttons are handled
        // in click.
        addClickListeners(new String[] { Key_btnOK, Key_btnCancel });
        TreeView tv = this.getView().<TreeView>getControl(Key_TreeView);
        tv.addTreeNodeClickListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String json = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_TreeNodes);
        String oldSelectFieldValue = (String) this.getView().getFormShowParameter().getCustomParam(SELECT_FIELD_VALUE);
        String oldSelectFieldName = (String) this.getView().getFormShowParameter().getCustomParam(SELECT_FIELD_NAME);
        // The previous choice is shown before the tree is filled, so pressing OK without clicking
        // any node returns it again.
        this.getModel().setValue(SELECT_FIELD_VALUE,oldSelectFieldValue);
        this.getModel().setValue(SELECT_FIELD_NAME,oldSelectFieldName);
        this.getView().updateView(SELECT_FIELD_VALUE);
        this.getView().updateView(SELECT_FIELD_NAME);
        if (StringUtils.isNotBlank(json)) {
            this.fillTreeNodes(json);
        }else {
            this.addTreeRootNode();
        }
        // A rowindex of 0 hides the two selection fields; the value must be present in the show
        // parameters as an Integer.
        int rowIndex = (Integer) this.getView().getFormShowParameter().getCustomParam("rowindex");
        if (rowIndex == 0){
            this.getView().setVisible(false,SELECT_FIELD_VALUE,SELECT_FIELD_NAME);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control)evt.getSource();
        if (Key_btnOK.equalsIgnoreCase(ctlSource.getKey())) {
            String currNodeId = (String) this.getModel().getValue(SELECT_FIELD_VALUE);
            String currNodeName = (String) this.getModel().getValue(SELECT_FIELD_NAME);
            HashMap<String,String> returnMap = Maps.newHashMapWithExpectedSize(2);
            // A blank selection skips the check and returns an empty map, which still closes the
            // dialog.
            if (StringUtils.isNotBlank(currNodeId)) {
                // Only ids containing a dot are accepted, the same rule the double click uses; for
                // example, id "0" is refused with a tip and the dialog stays open.
                boolean contains = currNodeId.contains(".");
                if (!contains){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择字段", "TplVariableConfigPlugin_12", "hrmp-hrcs-formplugin", new Object[0]));
                    return;
                }
                returnMap.put("currNodeId",currNodeId);
                returnMap.put("currNodeName",currNodeName);
            }
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        } else if (Key_btnCancel.equalsIgnoreCase(ctlSource.getKey())) {
            this.getView().close();
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        String currNodeValue = (String) treeNodeEvent.getNodeId();
        TreeView treeView = (TreeView)treeNodeEvent.getSource();
        // The id comes from the event, while the displayed name is read from the tree's focus node
        // after the click.
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        this.getModel().setValue(SELECT_FIELD_VALUE,currNodeValue);
        this.getModel().setValue(SELECT_FIELD_NAME,focusNode.get("text"));
    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent e) {
        String currNodeId = (String) e.getNodeId();
        // 过滤根节点的双击事件
        if ("0".equals(currNodeId)){
            currNodeId = "";
        }
        if (StringUtils.isBlank(currNodeId)) {
            return;
        }
        if (!currNodeId.contains(".")) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择字段", "TplVariableConfigPlugin_12", "hrmp-hrcs-formplugin", new Object[0]));
            return;
        }
        // Like OK, double click takes only ids with a ".". The name is whatever treeNodeClick last
        // stored in the model, not read from the double-clicked node.
        String currNodeName = (String) this.getModel().getValue(SELECT_FIELD_NAME);
        HashMap<String,String> returnMap = Maps.newHashMapWithExpectedSize(2);
        if (StringUtils.isNotBlank(currNodeId)) {
            returnMap.put("currNodeId",currNodeId);
            returnMap.put("currNodeName",currNodeName);
        }
        this.getView().returnDataToParent(returnMap);
        this.getView().close();
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent e) {
        TreeView treeView = (TreeView)e.getSource();
        List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
        // Removes the root id "0" from the checked-id list returned by the tree state.
        if (checkedNodeIds!=null){
            checkedNodeIds.remove("0");
        }
    }
    private void fillTreeNodes(String strJson) {
        
        // The JSON is expected to hold a complete TreeNode with its children, which is added as
        // the tree's top node.
        TreeNode rootNode = SerializationUtils.fromJsonString(strJson, TreeNode.class);
        TreeView tree = this.getView().<TreeView>getControl(Key_TreeView);
        tree.addNode(rootNode);
        
    }
    private void addTreeRootNode() {

        // An empty parent id and id "0" make this the root, and "0" is the id the double-click and
        // check handlers treat as the root.
        TreeNode root = new TreeNode("", "0",
                ResManager.loadKDString("单据字段列表", "SubEntitySelectFieldList_0", "hrmp-hrcs-business", new Object[0]));
        TreeView tree = this.getView().<TreeView>getControl(Key_TreeView);
        tree.addNode(root);

    }

}
