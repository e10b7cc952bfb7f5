// Host platform stand-in: a field of a form's entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty implements ISimpleProperty {
    private boolean mustInput;

    public FieldProp() {
    }

    public FieldProp(String name) {
        super(name);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
