// Host platform stand-in: a list of rows (an entry, or a query's result).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;
    private Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<DynamicObject> rows) {
        this(type, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type == null ? new DynamicObjectType("") : type;
    }

    public Object getParent() {
        return parent;
    }

    public int getRowCount() {
        return size();
    }

    /** The index of the first row when the collection holds one page of rows; the stand-in holds all. */
    public void setStartRowIndex(int startRowIndex) {
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(getDynamicObjectType());
        add(row);
        return row;
    }
}
