// Host platform stand-in: builds the show parameters of a lookup list.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /** A lookup list of an entity (f7Style 0: the plain list). */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style, boolean lookUp) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(formId);
        parameter.setMultiSelect(isMultiSelect);
        parameter.setLookUp(lookUp);
        return parameter;
    }
}
