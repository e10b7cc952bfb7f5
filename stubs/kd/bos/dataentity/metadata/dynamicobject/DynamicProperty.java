// Host platform stand-in: a property of a row type; subclasses say what it holds and convert what is set.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    protected String name;
    protected LocaleString displayName;
    protected DynamicObjectType parent;

    public DynamicProperty() {
    }

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** A field without a set display name shows its name; the primary key has none. */
    @Override
    public LocaleString getDisplayName() {
        return displayName == null && (parent == null || parent.getPrimaryKey() != this) ? new LocaleString(name) : displayName;
    }

    /** A stand-in field is stored under its own name. */
    @Override
    public String getAlias() {
        return name;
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

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    @Override
    public Class<?> getPropertyType() {
        return Object.class;
    }

    public Object getDefaultValue() {
        return null;
    }

    public Object convert(Object value) {
        return value;
    }

    public boolean isCollection() {
        return false;
    }

    public DynamicObjectCollection newCollection(DynamicObject parent) {
        return new DynamicObjectCollection(null, parent);
    }

    @Override
    public String toString() {
        return name;
    }
}
