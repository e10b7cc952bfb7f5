/*
 * Fills joinlabelnum on each dimension row of the current list page with the number of
 * hrcs_labelobjectrel records that reference that dimension.
 */
package kd.hr.hrcs.formplugin.web.label.dataprovider;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 维度列表：joinlabelnum 为引用该维度的标签关系数
 */
public class LblDimensionJoinLabelNumProvider extends ListDataProvider {

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        if (rows.isEmpty()) {
            return rows;
        }
        // Runs one query for the whole page. Each returned relation adds 1 to its dimension's
        // count, and dimensions with no relations get 0.
        Object[] dimensionIds = rows.stream().map(DynamicObject::getPkValue).toArray();
        Map<Long, Integer> counts = new HashMap<>(rows.size());
        for (DynamicObject rel : new HRBaseServiceHelper("hrcs_labelobjectrel").queryOriginalArray("dimension",
            new QFilter[] {new QFilter("dimension", "in", dimensionIds)})) {
            counts.merge(rel.getLong("dimension"), 1, Integer::sum);
        }
        for (DynamicObject row : rows) {
            row.set("joinlabelnum", counts.getOrDefault(row.getLong("id"), 0));
        }
        return rows;
    }
}
