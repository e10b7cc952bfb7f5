// Host platform stand-in: the type of a form's main entity, built from form metadata or the run's "entities".
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private String appId;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The entity's properties and those of its entries, by name. */
    public Map<String, DynamicProperty> getFields() {
        Map<String, DynamicProperty> fields = new LinkedHashMap<>();
        collect(this, fields);
        return fields;
    }

    public DynamicProperty findProperty(String name) {
        return getFields().get(name);
    }

    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        for (DynamicProperty p : getFields().values()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType() instanceof EntityType) {
                entities.put(p.getName(), (EntityType) ((EntryProp) p).getItemType());
            }
        }
        return entities;
    }

    private static void collect(DynamicObjectType type, Map<String, DynamicProperty> fields) {
        for (DynamicProperty p : type.getProperties()) {
            fields.put(p.getName(), p);
            if (p instanceof EntryProp && ((EntryProp) p).getItemType() != null) {
                collect(((EntryProp) p).getItemType(), fields);
            }
        }
    }
}
