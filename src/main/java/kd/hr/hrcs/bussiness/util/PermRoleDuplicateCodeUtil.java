/*
 * Handles the answer to the unsaved-changes confirmation: a Yes to the box with callback id
 * continue_close closes the page at once.
 */
package kd.hr.hrcs.bussiness.util;

import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.hr.hrcs.common.constants.perm.PermFormCommonUtil;

/**
 * 角色页面共用的确认框处理
 */
public class PermRoleDuplicateCodeUtil {
    private PermRoleDuplicateCodeUtil() {
    }

    /**
     * 数据已改变时确认退出：是则关闭页面
     */
    public static void confirmCallBack(MessageBoxClosedEvent event, IFormView view) {
        // Any other callback id or answer leaves the page open.
        if ("continue_close".equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            PermFormCommonUtil.closeClientForm(view);
        }
    }
}
