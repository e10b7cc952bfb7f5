// HR base library replacement: a form plug-in that asks before a form with unsaved changes closes, unless closeConfirmStatus is set.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

public class CloseCheckFormPlugin extends HRDynamicFormBasePlugin {
    protected boolean closeConfirmStatus;

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (!closeConfirmStatus && getModel().getDataChanged()) {
            e.setCancel(true);
            getView().showConfirm("数据已修改，是否放弃修改并关闭？", MessageBoxOptions.YesNo, new ConfirmCallBackListener("closeCheck", this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if ("closeCheck".equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            closeConfirmStatus = true;
            getView().close();
        }
    }
}
