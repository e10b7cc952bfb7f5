// Host platform stand-in: builds the show parameters of a lookup list.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        return createShowListForm(formId, isMultiSelect, 0, true);
    }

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
