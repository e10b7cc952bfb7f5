package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 角色服务：角色页面的公共处理
 */
public class RoleServiceHelper {
    private RoleServiceHelper() {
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
