// Host platform stand-in: what a form is opened with (form number, status, custom parameters, parent page, callback).
package kd.bos.form;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String formId;
    private String pageId;
    private String parentPageId;
    private String caption;
    private String appId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private Map<String, Object> customParams = new LinkedHashMap<>();
    private OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private boolean hasRight;
    private Object pkId;
    private Map<String, Object> extra = new HashMap<>();
    private FormConfig formConfig;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /** The page's id: the host gives one when first asked, and it stays. */
    public String getPageId() {
        if (pageId == null) {
            pageId = kd.bos.host.FormView.newPageId();
        }
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public FormConfig getFormConfig() {
        if (formConfig == null) {
            com.alibaba.fastjson.JSONObject meta = kd.bos.host.Metadata.form(formId);
            formConfig = new FormConfig(meta == null ? formId : meta.getString("caption"));
        }
        return formConfig;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams == null ? new LinkedHashMap<>() : customParams;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setShowTitle(boolean showTitle) {
        extra.put("showTitle", showTitle);
    }

    public void setCustomParam(Map<String, Object> params) {
        customParams.putAll(params);
    }

    @Override
    public String toString() {
        return formId + " " + openStyle + " " + status + (pkId == null ? "" : " pk=" + pkId) + " " + customParams
            + (closeCallBack == null ? "" : " callback=" + closeCallBack.getActionId());
    }
}
