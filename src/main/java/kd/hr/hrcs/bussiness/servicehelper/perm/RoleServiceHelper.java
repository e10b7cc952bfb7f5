package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.operate.MutexHelper;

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
}
