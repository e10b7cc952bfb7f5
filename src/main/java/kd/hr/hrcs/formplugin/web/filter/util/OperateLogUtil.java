/*
 * Shows a tip or error message on a form view and writes the same text to the operation log under
 * a fixed app id; each step is skipped when its own argument is null.
 */
package kd.hr.hrcs.formplugin.web.filter.util;

import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.business.service.operatelog.OperateLogService;

/**
 * @Description 操作日志
 */
public class OperateLogUtil {

    private static final String BRM_APP_ID = "1IMTC4ANI0KA";


    /**
     * The args source must be an AbstractOperate, whose localized operation name and entity id are
     * logged with the description.
     */
    public static void showTipAndWriteLog(IFormView view, BeforeDoOperationEventArgs args,String description){
        if (null!=view){
            view.showTipNotification(description);
        }
        if (null!= args){
            AbstractOperate opt = (AbstractOperate) args.getSource();
            //保存操作日志
            OperateLogService.commonWriteLog(opt.getOperateName().getLocaleValue(), description, opt.getEntityId(), BRM_APP_ID);
        }
    }
    /**
     * Same as showTipAndWriteLog, except the text is shown as an error notification.
     */
    public static void showErrorWriteLog(IFormView view, BeforeDoOperationEventArgs args,String description){
        if (null!=view){
            view.showErrorNotification(description);
        }
        if (null!= args){
            AbstractOperate opt = (AbstractOperate) args.getSource();
            //保存操作日志
            OperateLogService.commonWriteLog(opt.getOperateName().getLocaleValue(), description, opt.getEntityId(), BRM_APP_ID);
        }
    }
}
