// Host platform stand-in: an entry (a grid of rows) of a form's entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    private DynamicObjectType itemType;

    public EntryProp() {
    }

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    /** An entry is a table of its own, not a column. */
    @Override
    public String getAlias() {
        return "";
    }

    @Override
    public boolean isCollection() {
        return true;
    }

    @Override
    public DynamicObjectCollection newCollection(DynamicObject parent) {
        return new DynamicObjectCollection(itemType, parent);
    }
}
