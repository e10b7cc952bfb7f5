// Host platform stand-in: an entry nested in another entry.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class SubEntryProp extends EntryProp {
    public SubEntryProp() {
    }

    public SubEntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
