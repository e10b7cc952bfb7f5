/*
 * Restricts the policy task list to rows whose labelpolicy equals the Long custom parameter label
 * passed by the opening form.
 */
package kd.hr.hrcs.formplugin.web.label;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 标签作用任务列表，按传入的标签策略过滤
 */
public class LabelPolicyTaskListPlugin extends HRDataBaseList {

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilterList = new ArrayList<>();
        Long policyId = (Long) this.getView().getFormShowParameter().getCustomParam("label");
        QFilter qFilter = new QFilter("labelpolicy", "=", policyId);
        qFilterList.add(qFilter);
        // This single condition is the only custom filter set.
        e.setCustomQFilters(qFilterList);
    }
}
