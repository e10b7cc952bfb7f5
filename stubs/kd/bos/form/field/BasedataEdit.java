// Host platform stand-in: the edit control of a reference field, whose lookup (F7) the user opens or types into.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.entity.param.ShowColumn;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    protected List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();
    protected List<BasedataFuzzySearchListener> fuzzySearchListeners = new ArrayList<>();
    protected IClientViewProxy clientViewProxy;

    @Override
    public void setView(IFormView view) {
        super.setView(view);
        clientViewProxy = view.getService(IClientViewProxy.class);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        addListener("f7", listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    /** A value was chosen in the lookup: the listeners are told. */
    public void fireAfterF7Select(AfterF7SelectEvent event) {
        for (AfterF7SelectListener listener : new ArrayList<>(afterF7SelectListeners)) {
            listener.afterF7Select(event);
        }
    }

    @Override
    public DynamicProperty getProperty() {
        return getModel().getDataEntityType().findProperty(key);
    }

    public String getBaseEntityId() {
        DynamicProperty property = getProperty();
        return property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId() : null;
    }

    protected String getItemTypeName() {
        return key;
    }

    protected IDataModel getDataModel() {
        return getModel();
    }

    /** The base entity's type (its name is what a lookup queries), or null without a base entity. */
    protected BasedataEntityType getMainEntityType() {
        return getBaseEntityId() == null ? null : new BasedataEntityType(getBaseEntityId());
    }

    /** The lookup's search setting: number and name shown and searched, ten rows a page. */
    protected FuzzySearch loadLookUpSetting(BasedataEntityType entityType) {
        FuzzySearch setting = new FuzzySearch();
        for (String field : new String[] {"number", "name"}) {
            setting.getComboListFields().add(new ShowColumn(field));
            setting.getSearchFields().add(field);
        }
        return setting;
    }

    /** Slot 0 of a drop-down row is the id; the shown fields follow in order. */
    protected void getFieldIndexMap(BasedataEntityType entityType, List<String> showFields, Map<String, Integer> fieldsIndexMap) {
        for (int i = 0; i < showFields.size(); i++) {
            fieldsIndexMap.put(showFields.get(i), i + 1);
        }
    }

    protected ListShowParameter createAndSetListShowParameter(String actionId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(getBaseEntityId());
        parameter.setLookUp(true);
        return parameter;
    }

    protected boolean isEntryProperty(DynamicProperty property) {
        return property != null && property.getParent() instanceof EntryType;
    }

    protected String getEntryKey() {
        return getProperty().getParent().getName();
    }

    /** The client asks for the drop-down list of what the user typed (args: row, text). */
    public void getLookUpList(List<Object> args) {
    }

    /** The client sets the field by a chosen id (args: id). */
    public void setItemByIdFromClient(List<Object> args) {
        if (args != null && !args.isEmpty() && args.get(0) != null) {
            setItemValueByID(args.get(0), 0, null);
        }
    }

    protected void setItemValueByID(Object pk, int index, List<QFilter> baseQFilters) {
        getModel().setItemValueByID(key, pk);
    }
}
