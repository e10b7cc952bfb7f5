/*
 * Helpers for permission filters: prune filter columns down to header fields of an entity, and
 * copy a filter list into an array.
 */
package kd.hr.hrcs.common.constants.perm;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * 权限通用工具。
 */
public class HRPermCommonUtil {

    /**
     * 过滤掉不需要的字段：规则只作用于单据头字段，分录字段和主键不参与过滤。
     *
     * @param filterColumns 过滤字段列表（fieldName 为字段标识，引用字段为 "字段.属性"）
     * @param entityType    实体类型
     */
    public static void removeExtraColumn(List<Map<String, Object>> filterColumns, MainEntityType entityType) {
        filterColumns.removeIf(column -> {
            String fieldName = String.valueOf(column.get("fieldName"));
            // Only the part before the first dot is looked up, e.g. "org.name" is checked as
            // "org".
            String rootName = fieldName.contains(".") ? fieldName.substring(0, fieldName.indexOf('.')) : fieldName;
            DynamicProperty property = entityType.getProperty(rootName);
            // A column is dropped when its root is unknown to the entity, is an entry property, or
            // is the key id; a missing fieldName becomes the text "null".
            return property == null || property instanceof EntryProp || "id".equals(rootName);
        });
    }

    /**
     * 过滤条件列表转为数组。
     */
    public static QFilter[] listToQFilters(List<QFilter> filters) {
        return filters.toArray(new QFilter[0]);
    }
}
