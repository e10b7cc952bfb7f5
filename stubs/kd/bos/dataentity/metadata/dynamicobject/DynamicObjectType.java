// Host platform stand-in: a row type, its name (the entity number) and properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private String name;
    private LocaleString displayName;
    private DynamicObjectType parent;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
        this("");
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtendName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        properties.add(property);
    }

    public void registerProperty(DynamicProperty property) {
        addProperty(property);
    }

    public kd.bos.dataentity.metadata.ISimpleProperty getPrimaryKey() {
        DynamicProperty id = getProperty("id");
        return id instanceof kd.bos.dataentity.metadata.ISimpleProperty ? (kd.bos.dataentity.metadata.ISimpleProperty) id : null;
    }
}
