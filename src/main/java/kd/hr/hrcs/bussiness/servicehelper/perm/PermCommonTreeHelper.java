/*
 * Supports the dimension-tree picker page, with a tree on the left and selected rows in
 * entryentity. It loads tree data from the page's custom parameters, returns or clears the
 * selection, and reads the full entry snapshot stored in the page cache under
 * ORIGINAL_ENTRY_VALUE. Instance methods go through the single INSTANCE.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.perm.PermDimTreeEntryModel;

/**
 * 权限维度树选择页面公共处理：左侧树、右侧已选分录 entryentity
 */
public class PermCommonTreeHelper {

    /**
     * The single shared instance returned by getInstance.
     */
    private static final PermCommonTreeHelper INSTANCE = new PermCommonTreeHelper();

    /**
     * The page-cache key for the full entry snapshot. handleClearAll removes it, so getMemoryEntry
     * afterwards returns an empty list.
     */
    private static final String ORIGINAL_ENTRY_VALUE = "originalEntryValue";

    private PermCommonTreeHelper() {
    }

    public static PermCommonTreeHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 页面缓存中的完整分录（分录搜索时保存），无缓存时为空列表
     */
    public List<PermDimTreeEntryModel> getMemoryEntry(IFormView view) {
        String value = view.getPageCache().get(ORIGINAL_ENTRY_VALUE);
        if (HRStringUtils.isEmpty(value)) {
            return new ArrayList<>();
        }
        // The result is wrapped in a new ArrayList, so callers get a list they can change.
        return new ArrayList<>(SerializationUtils.fromJsonStringToList(value, PermDimTreeEntryModel.class));
    }

    /**
     * 确定：已选分录、维度与控件标识返回给打开的页面，并关闭
     */
    public static void handleOk(IFormView view) {
        Map<String, Object> returnData = new HashMap<>(4);
        // The model's entryentity rows are returned together with the dimId and htmlControlKey
        // passed in by the opening page.
        returnData.put("collection", view.getModel().getEntryEntity("entryentity"));
        returnData.put("dimId", view.getFormShowParameter().getCustomParam("dimId"));
        returnData.put("htmlControlKey", view.getFormShowParameter().getCustomParam("htmlControlKey"));
        view.returnDataToParent(returnData);
        view.close();
    }

    /**
     * 清空：删除全部已选分录并取消树节点勾选
     */
    public static void handleClearAll(IFormView view) {
        // Row ids are collected before the delete, because the rows are gone afterwards and those
        // ids are needed to uncheck the tree nodes.
        List<String> ids = view.getModel().getEntryEntity("entryentity").stream().map(row -> row.getString("id"))
                .collect(Collectors.toList());
        view.getModel().deleteEntryData("entryentity");
        TreeView treeView = view.getControl("treeview");
        treeView.unCheckNodesWithoutChild(ids);
        view.getPageCache().remove(ORIGINAL_ENTRY_VALUE);
        view.updateView("entryentity");
    }

    /**
     * 树的数据（页面参数 entityNumber，业务组织时为组织结构 bos_org_structure），结构长编码取为 structlongnumber；
     * 按页面参数 filter 与 extendFilter 过滤
     */
    public DynamicObject[] getDataInfo(IFormView view, QFilter extendFilter) {
        String entityNumber = (String) view.getFormShowParameter().getCustomParam("entityNumber");
        // The list from PermCommonTreeSupplier must accept additions, since extendFilter is
        // appended to it.
        List<QFilter> filters = PermCommonTreeSupplier.getInstance().getFilter(view);
        if (extendFilter != null) {
            filters.add(extendFilter);
        }
        // An empty entity number or bos_org reads bos_org_structure, returning org with longnumber
        // aliased to structlongnumber.
        if (HRStringUtils.isEmpty(entityNumber) || HRStringUtils.equals("bos_org", entityNumber)) {
            return new HRBaseServiceHelper("bos_org_structure").query("org,longnumber structlongnumber",
                filters.toArray(new QFilter[0]));
        }
        // Any other entity returns id, name and longnumber aliased to structlongnumber, so callers
        // read one field name in both branches.
        return new HRBaseServiceHelper(entityNumber).query("id,name,longnumber structlongnumber", filters.toArray(new QFilter[0]));
    }
}
