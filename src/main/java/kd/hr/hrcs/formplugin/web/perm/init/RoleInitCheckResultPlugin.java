/*
 * Result page of the role initialization check: it shows five error counts passed in custom
 * parameters and offers two actions. One downloads the full report for the record; the other sends
 * "showPermImportStart" back to the parent page and then closes this page.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.formplugin.web.perm.init.excel.RoleRecordExcelWriter;

/**
 * 角色信息初始化结果校验界面
 */
public class RoleInitCheckResultPlugin extends HRDynamicFormBasePlugin {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons are handled in click, which branches on the control key.
        addClickListeners("btndownall", "btnreupload");

    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        FormShowParameter parameter = getView().getFormShowParameter();
        // 用户角色校验错误记录数
        int roleErrorNum = (int) parameter.getCustomParam("roleErrorNum");
        // 校验功能和权限项错误记录数
        int funcItemErrorNum = (int) parameter.getCustomParam("funcItemErrorNum");
        // 校验维度错误记录数
        int dimErrorNum = (int) parameter.getCustomParam("dimErrorNum");
        // 校验数据范围错误记录数
        int dataRangeErrorNum = (int) parameter.getCustomParam("dataRangeErrorNum");
        // 校验字段错误记录数
        int fieldErrorNum = (int) parameter.getCustomParam("fieldErrorNum");
        //用户角色
        Label userRoleLabel = (Label) this.getControl("userrole_failnum");
        userRoleLabel.setText(roleErrorNum + "");

        //功能和权限项
        Label drLabel = (Label) this.getControl("dr_failnum");
        drLabel.setText(funcItemErrorNum + "");

        //校验维度
        Label bdLabel = (Label) this.getControl("bd_failnum");
        bdLabel.setText(dimErrorNum + "");
        //校验数据范围
        Label fieldLabel = (Label) this.getControl("field_failnum");
        fieldLabel.setText(dataRangeErrorNum + "");
        //校验字段
        Label fieldLabel1 = (Label) this.getControl("field_failnum1");
        fieldLabel1.setText(fieldErrorNum + "");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        FormShowParameter parameter = getView().getFormShowParameter();
        // Parsed on every click, before the branch, so recordId must be a numeric string even for
        // the re-upload button.
        Long recordId = Long.parseLong((String) parameter.getCustomParam("recordId"));
        String recordNumber = (String) parameter.getCustomParam("recordNumber");

        switch (((Control) evt.getSource()).getKey()) {
            case "btndownall":
                // The localized label "全量报告" is passed to the writer as the report type.
                String type = ResManager.loadKDString("全量报告", "RoleInitCheckResultPlugin_1", "hrmp-hrcs-formplugin", new Object[0]);
                RoleRecordExcelWriter.downloadRecordExcel(recordId,
                            recordNumber, true,
                        type, this.getView());
                break;
            case "btnreupload":
                // 通知父页面重新导入并关闭当前页面
                getView().returnDataToParent("showPermImportStart");
                getView().close();
                break;
            default:
                break;
        }

    }



    /**
     * Opens the import start form inside the current form, passing the record id as a string with
     * importFlag "role"; when that form closes, this plugin is called back with the key
     * "importFinish".
     */
    private void showPermImportStart(Long recordId) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hrcs_rolepermimportstart");
            showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
            showParameter.setCustomParam("recordId", recordId.toString());
            showParameter.setCustomParam("importFlag", "role");
            CloseCallBack closeCallBack = new CloseCallBack(this, "importFinish");
            showParameter.setCloseCallBack(closeCallBack);
            getView().showForm(showParameter);
    }
}
