// Host platform stand-in: a property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    Class<?> getPropertyType();
}
