// Host platform stand-in: what a list is opened with (its entity, lookup and selection mode, filters).
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect;
    private Object selectedRow;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setShowUsed(boolean showUsed) {
        setCustomParam("showUsed", showUsed);
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setSelectedRow(Object selectedRow) {
        this.selectedRow = selectedRow;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    /**
     * The style is dropped in this stub, while the platform's list parameter keeps it for the
     * lookup form it opens.
     */
    public void setF7Style(int f7Style) {
    }

    @Override
    public String toString() {
        return super.toString() + " list of " + billFormId + (lookUp ? " lookup" : "") + (multiSelect ? " multi" : "") + (selectedRow == null ? "" : " selected " + selectedRow)
            + (listFilterParameter.getQFilters().isEmpty() ? "" : " filters " + listFilterParameter.getQFilters());
    }
}
