// Host platform stand-in: what a plug-in sees of its form.
package kd.bos.form;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    String getPageId();

    String getEntityId();

    String getFormId();

    IFormView getParentView();

    IFormView getView(String pageId);

    <T extends Control> T getControl(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer delay);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer delay);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showMessage(String message, MessageTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    void showFieldTip(FieldTip tip);

    void showFieldTips(java.util.List<FieldTip> tips);

    void returnDataToParent(Object data);

    Object getReturnData();

    void setReturnData(Object data);

    void openUrl(String url);

    <T> T getService(Class<T> type);

    void setStatus(OperationStatus status);

    void close();

    void download(String url);

    void createControlIndex(java.util.List<kd.bos.form.control.Control> controls);

    void invokeOperation(String operateKey);

    void addCustomControls(String[] keys);

    kd.bos.form.container.FormRoot getRootControl();

    void showOperationResult(kd.bos.entity.operate.result.OperationResult result);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void activate();

    void updateControlMetadata(String key, java.util.Map<String, Object> metadata);

    void showLoading(kd.bos.dataentity.entity.LocaleString text, int timeout);

    void hideLoading();
}
