// Host platform stand-in: the data model of an open form.
package kd.bos.host;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class FormDataModel extends AbstractFormDataModel {
    public FormDataModel(MainEntityType type) {
        super(type);
    }
}
