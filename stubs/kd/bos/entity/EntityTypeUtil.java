// Host platform stand-in: entity type helpers; the columns a filter can offer for an entity.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class EntityTypeUtil {
    private static final EntityTypeUtil INSTANCE = new EntityTypeUtil();

    public static EntityTypeUtil getInstance() {
        return INSTANCE;
    }

    /** One column {fieldName, caption} per named field of the entity and its entries; a reference gives its number and name. */
    public List<Map<String, Object>> getFilterColumns(MainEntityType type) {
        List<Map<String, Object>> columns = new ArrayList<>();
        addColumns(columns, type, "", "");
        return columns;
    }

    private static void addColumns(List<Map<String, Object>> columns, DynamicObjectType type, String prefix, String captionPrefix) {
        for (DynamicProperty p : type.getProperties()) {
            if (p.getDisplayName() == null) {
                continue;
            }
            String caption = captionPrefix + p.getDisplayName().getLocaleValue();
            if (p instanceof EntryProp) {
                addColumns(columns, ((EntryProp) p).getItemType(), prefix + p.getName() + ".", caption + ".");
            } else if (p instanceof BasedataProp) {
                columns.add(column(prefix + p.getName() + ".number", caption + ".number"));
                columns.add(column(prefix + p.getName() + ".name", caption + ".name"));
            } else {
                columns.add(column(prefix + p.getName(), caption));
            }
        }
    }

    private static Map<String, Object> column(String fieldName, String caption) {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("fieldName", fieldName);
        column.put("caption", caption);
        return column;
    }
}
