// Host platform stand-in: the type of a base-data entity.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BillStatusProp;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    /** The name of the bill status field, or null. */
    public String getBillStatus() {
        for (DynamicProperty p : getFields().values()) {
            if (p instanceof BillStatusProp) {
                return p.getName();
            }
        }
        return null;
    }
}
