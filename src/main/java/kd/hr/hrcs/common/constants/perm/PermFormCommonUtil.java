/*
 * Closes a form on the client by queuing a close-window action for its page id through the client
 * view proxy.
 */
package kd.hr.hrcs.common.constants.perm;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

/**
 * 权限页面的公共处理
 */
public class PermFormCommonUtil {
    private PermFormCommonUtil() {
    }

    /**
     * 直接关闭客户端页面，不再触发关闭前事件
     */
    public static void closeClientForm(IFormView view) {
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        proxy.addAction(IClientViewProxy.CLOSE_WINDOW, view.getPageId());
    }
}
