// Host platform stand-in: a property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    /** The entity type holding the property, where the stand-in knows it. */
    default kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getParent() {
        return null;
    }

    LocaleString getDisplayName();

    /** The field's column in the database; empty for a field that is not stored. */
    String getAlias();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    Class<?> getPropertyType();
}
