/*
 * List plugin for formula function categories whose only added step is calling
 * FuctionTypeHelper.dealHistoryData after the base class handles a hyperlink click. The other
 * overrides only delegate to the base class.
 */
package kd.hr.hrcs.formplugin.web.function;

import java.util.EventObject;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hrcs.bussiness.service.formula.FuctionTypeHelper;

/**
 * 功能描述 : 定义函数动态公式条目列表功能
 *
 */
public class FunctionTypeList extends HRDataBaseList implements ClickListener {


    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);

    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Base link handling runs first; the history step follows on every hyperlink click.
        super.billListHyperLinkClick(args);
        // 处理历史数据
        FuctionTypeHelper.dealHistoryData();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }
}
