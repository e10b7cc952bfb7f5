/*
 * Shows the fields of one entity as a single-level tree and returns the chosen field to the form
 * that opened it. beforeBindData builds a root node from the entityNum and entityName custom
 * parameters and adds one child per property that has both a display name and a type. It caches
 * the entity number and the serialized tree, because the "ok" request rebuilds the tree from the
 * page cache. On "ok", the focused node is resolved in the cached tree, its type is checked
 * against the fieldType parameter, and a map of displayName, number and fieldType is returned.
 */
package kd.hr.hrcs.formplugin.web.hismodel;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.hismodel.HisEntityDependentConstants;

/**
 * @Description 关联属性选择提单插件
 */
public class EDEntityRelationFieldPlugin extends AbstractFormPlugin implements HisEntityDependentConstants {
    private static final String TREE_VIEW = "treeviewap";
    /**
     * 存放树节点的缓存key值
     */
    private static final String TREE_ROOT_CACHE_KEY = "treeRoot";

    @Override
    public void beforeBindData(EventObject e) {
        String entityNum = (String) this.getView().getFormShowParameter().getCustomParam("entityNum");
        String entityName = (String) this.getView().getFormShowParameter().getCustomParam("entityName");
        TreeView tv = (TreeView) this.getView().getControl(TREE_VIEW);
        // 初始化树节点数据，树的根节点就是选择的实体
        TreeNode rootNode = new TreeNode(null, entityNum, entityName, true);
        rootNode.setIsOpened(true);
        // 取实体的属性字段集合
        for (TreeNode treeNode : getFieldNodeList(entityNum)) {
            rootNode.addChild(treeNode);
        }
        tv.addNode(rootNode);
        // 缓存中存放实体编码用于查找属性的所属实体
        this.getPageCache().put("entityNum", entityNum);
        // 缓存中存放树节点
        this.getPageCache().put(TREE_ROOT_CACHE_KEY, SerializationUtils.toJsonString(rootNode));
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        // 校验
        if (HRStringUtils.equals(formOperate.getOperateKey(), "ok")) {
            TreeView tv = (TreeView)this.getView().getControl(TREE_VIEW);
            // 获取点击关联的点对应id
            String focusNodeId = tv.getTreeState().getFocusNodeId();
            // 为空或为实体根节点就报错提示不允许继续更改参数关闭界面
            if (HRStringUtils.isEmpty(focusNodeId) || HRStringUtils.equals(focusNodeId, this.getPageCache().get("entityNum"))) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择字段。", "SelectEntityFieldsPlugin_2", "hrmp-hbp-formplugin", new Object[0]));
                return;
            }
            // 不为空，获取缓存中树的根节点
            String rootNodeStr = this.getPageCache().get(TREE_ROOT_CACHE_KEY);
            // 树形对象
            TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeStr,TreeNode.class);
            // 获取点选的树子节点
            TreeNode treeNode = rootNode.getTreeNode(focusNodeId);
            // 点击节点的id就是对应属性编码
            String number = treeNode.getId();
            // 对应关联关系界面里另一侧属性类型
            String otherFieldType = (String) this.getView().getFormShowParameter().getCustomParam("fieldType");
            // 当前选择字段的属性类型
            String thisFieldType = (String) treeNode.getData();
            // 不允许跨类型关联
            if (!validateFieldType(args, thisFieldType, otherFieldType)) {
                // validateFieldType has already cancelled the operation and shown the tip on a
                // mismatch, so this branch only returns.
                return;
            }
            // 对应属性显示名称
            String displayName = treeNode.getText();
            Map<String, Object> returnDataMap = Maps.newHashMapWithExpectedSize(16);
            // 返回属性基础信息给上级界面
            returnDataMap.put("displayName", displayName);
            returnDataMap.put("number", number);
            returnDataMap.put("fieldType", thisFieldType);
            // The parent's closed callback reads the field from this map under these same three
            // keys.
            this.getView().returnDataToParent(returnDataMap);
        }
    }

    /**
     * 根据实体获取属性字段信息，当前选择器不限制字段的隐藏/只读/密级等
     */
    private List<TreeNode> getFieldNodeList(String entityNum) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNum);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        // 树节点集合
        List<TreeNode> nodeList = Lists.newArrayListWithExpectedSize(properties.size());
        // 循环存放参数到树节点
        for (IDataEntityProperty property : properties) {
            // Properties without a display name or a type are left out, because the node's text
            // and data come from them.
            if (property.getDisplayName() == null || property.getPropertyType() == null) {
                continue;
            }
            TreeNode fieldNode = new TreeNode(entityNum, property.getName(), property.getDisplayName().getLocaleValue(), false);
            // 记录属性类型
            fieldNode.setData(property.getPropertyType().getName());
            nodeList.add(fieldNode);
        }
        return nodeList;
    }

    /**
     * Returns true when no opposite type was given, for example when the other column is still
     * empty. Otherwise the two type names must be exactly equal, and a mismatch cancels args and
     * shows a tip.
     */
    private boolean validateFieldType(BeforeDoOperationEventArgs args, String thisFieldType, String otherFieldType) {
        boolean isPass = true;
        if (HRStringUtils.isEmpty(otherFieldType)) {
            return true;
        }
        // 不是同一个类型
        if (!HRStringUtils.equals(thisFieldType, otherFieldType)) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("仅支持同类型字段关联，请更改。", "SelectEntityFieldsPlugin_3", "hrmp-hbp-formplugin", new Object[0]));
            isPass = false;
        }
        return isPass;
    }

}
