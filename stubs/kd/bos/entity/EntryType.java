// Host platform stand-in: the row type of an entry.
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }

    /** Adds a property of the given kind (a property class with a name constructor). */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicProperty registerProperty(String name, Class<?> propertyType,
        Object defaultValue, boolean nullable) {
        try {
            kd.bos.dataentity.metadata.dynamicobject.DynamicProperty property = (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty)
                propertyType.getConstructor(String.class).newInstance(name);
            addProperty(property);
            return property;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot register " + name, e);
        }
    }
}
