// Host platform stand-in: the data model of an open form.
package kd.bos.host;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class FormDataModel extends AbstractFormDataModel {
    public FormDataModel(MainEntityType type) {
        super(type);
    }

    /** The user edits a row of an entry: that row becomes the entry's current row. */
    public void focusRow(String key, int row) {
        String entry = entryOf(key);
        if (entry != null && row >= 0) {
            setEntryCurrentRowIndex(entry, row);
        }
    }

    /** The type a plug-in made at run time (getEntityType); the data made later follow it. */
    public void setDataEntityType(MainEntityType type) {
        this.type = type;
        this.dataEntity = new kd.bos.dataentity.entity.DynamicObject(type);
    }
}
