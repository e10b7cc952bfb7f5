/*
 * Supplies, through one shared instance, the query conditions for a permission-dimension tree,
 * taken from the page's "filter" custom parameter.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * 权限维度树的数据范围
 */
public class PermCommonTreeSupplier {

    private static final PermCommonTreeSupplier INSTANCE = new PermCommonTreeSupplier();

    private PermCommonTreeSupplier() {
    }

    public static PermCommonTreeSupplier getInstance() {
        return INSTANCE;
    }

    /**
     * 树数据的过滤条件：页面参数 filter（设置时）
     */
    public List<QFilter> getFilter(IFormView view) {
        // A new list is built on each call. It is empty when the page passed no filter, so callers
        // can still add their own conditions to it.
        List<QFilter> filters = new ArrayList<>();
        QFilter filter = view.getFormShowParameter().getCustomParam("filter");
        if (filter != null) {
            filters.add(filter);
        }
        return filters;
    }
}
