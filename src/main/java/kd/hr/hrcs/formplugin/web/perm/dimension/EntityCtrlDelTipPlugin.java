/*
 * Runs a confirmation dialog that asks whether referencing data should be deleted along with the
 * dimension, and reports the answer to the parent form as a map whose confirmResult value is "yes"
 * or "cancel". The reference link opens a modal role list and forwards the dimRoles custom
 * parameter this dialog received. Every exit path sets return data before closing. When the window
 * is closed without any button, beforeClosed still supplies "cancel", so the parent always
 * receives a result.
 */
package kd.hr.hrcs.formplugin.web.perm.dimension;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * Description 引用数据是否一并删除提示界面。
 */
public class EntityCtrlDelTipPlugin extends HRDynamicFormBasePlugin implements ClickListener {

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // 添加点击事件的监听。
        // 引用数据链接
        Label checkRefData = (Label) getControl("checkrefdata");
        // The link and both buttons share the click handler, which tells them apart by control
        // key.
        checkRefData.addClickListener(this);
        // 确定按钮
        Button btnOk = (Button) getControl("btnok");
        btnOk.addClickListener(this);
        // 取消按钮
        Button btnCancel = (Button) getControl("btncancel");
        btnCancel.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 获取事件源对应的 Control 对象。
        Control source = (Control) evt.getSource();
        // 确定哪个点击事件。
        String key = source.getKey();
        // 引用数据链接，打开对应角色管理列表
        if (key.equals("checkrefdata")) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("hrcs_dim_rel_rolelist");
            Map<Long, List<String>> dimRoles =
                    (Map<Long, List<String>>) getView().getFormShowParameter().getCustomParam("dimRoles");
            fsp.setCustomParam("dimRoles", dimRoles);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(fsp);
        } else if (key.equals("btnok")) {
            // 确定按钮，返回确认结果。
            Map<String, String> maps = new HashMap<>(1);
            maps.put("confirmResult", "yes");
            // Return data is set before close(), so the beforeClosed check finds it and does not
            // overwrite "yes" with "cancel".
            getView().setReturnData(maps);
            getView().returnDataToParent(maps);
            getView().close();
        } else if (key.equals("btncancel")) {
            // 取消按钮。
            setCancel();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        // 关闭前判断返回值，如果关闭是点击确定按钮后触发的，则数据是有的。
        // 如果是点击右上角关闭按钮则返回值为空，此时则返回给父窗口一个取消确认变量。
        Object returnData = getView().getReturnData();
        // Null only when no button has set a result yet, for example when the window's own close
        // button is used.
        if (returnData == null) {
            setCancel();
        }
    }

    /**
     * 设置返回给父窗口的参数为: 取消
     */
    private void setCancel() {
        Map<String, String> maps = new HashMap<>(1);
        maps.put("confirmResult", "cancel");
        // Setting return data before close() means the beforeClosed triggered by this close sees a
        // non-null value and does not call setCancel again.
        getView().setReturnData(maps);
        getView().returnDataToParent(maps);
        getView().close();
    }

}
