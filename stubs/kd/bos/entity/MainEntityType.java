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

    /** A copy whose entries have their own row types, so a property registered on the copy leaves this type as it is. */
    @Override
    public MainEntityType clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(getName());
        copy.setAppId(appId);
        copyProperties(this, copy);
        return copy;
    }

    private static void copyProperties(DynamicObjectType from, DynamicObjectType to) {
        for (DynamicProperty p : from.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType() != null) {
                EntryType item = new EntryType(p.getName());
                copyProperties(((EntryProp) p).getItemType(), item);
                to.addProperty(new EntryProp(p.getName(), item));
            } else {
                to.getProperties().add(p);
            }
        }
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
