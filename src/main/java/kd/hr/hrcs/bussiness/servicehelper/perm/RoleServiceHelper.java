package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 角色服务：角色页面的公共处理
 */
public class RoleServiceHelper {
    private RoleServiceHelper() {
    }

    /**
     * 页面参数中的角色ID
     */
    public static String getRoleId(IFormView view) {
        return (String) view.getFormShowParameter().getCustomParam("roleId");
    }

    /**
     * 释放页面持有的角色互斥锁
     */
    public static void releaseLock(IFormView view) {
        MutexHelper.release(view);
    }

    /**
     * 业务对象的字段：字段编码 → 字段名称
     */
    public static Map<String, String> getEntityFieldMap(String entityNum) {
        Map<String, String> fieldMap = new LinkedHashMap<>(16);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNum);
        for (DynamicProperty property : entityType.getProperties()) {
            if (!"id".equals(property.getName()) && !property.isCollection()) {
                fieldMap.put(property.getName(), property.getDisplayName().toString());
            }
        }
        return fieldMap;
    }

    /**
     * 权限档案是否仍分配有该角色
     */
    public static boolean checkRoleMemberExist(Long permFileId, String roleId) {
        return new HRBaseServiceHelper("hrcs_userrolerelat").isExists(
            new QFilter[] {new QFilter("permfile", "=", permFileId).and("role", "=", roleId)});
    }

    /**
     * 为页面加数据互斥锁；已被他人持有时提示 msg 并返回false
     */
    public static boolean handleLock(String id, String entity, IFormView view, String opKey, String msg) {
        if (!MutexHelper.require(view, entity, id, opKey, true, new StringBuilder())) {
            view.showTipNotification(msg);
            return false;
        }
        return true;
    }

    /**
     * 打开页面
     */
    public static void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType,
                                FormShowParameter fsp, IFormView view) {
        fsp.setFormId(formId);
        if (params != null) {
            fsp.setCustomParams(params);
        }
        fsp.setCloseCallBack(closeCallBack);
        fsp.getOpenStyle().setShowType(showType);
        view.showForm(fsp);
    }
}
