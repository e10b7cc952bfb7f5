// Host platform stand-in: the form's data model over one row; setting a field converts the value and tells the listeners.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

public abstract class AbstractFormDataModel implements IDataModel {
    protected MainEntityType type;
    protected DynamicObject dataEntity;
    private boolean dataChanged;
    private int initLevel;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();

    protected AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        this.dataChanged = false;
    }

    /** The entry that holds a field, or null for a field of the main entity. */
    public String entryOf(String key) {
        return entryOf(key, -1);
    }

    /** As entryOf(key); a field that the main entity and an entry both have (id) is the entry's when a row is given. */
    private String entryOf(String key, int row) {
        if (row < 0 && type.getProperty(key) != null) {
            return null;
        }
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof EntryProp && findIn(((EntryProp) p).getItemType(), key) != null) {
                return p.getName();
            }
        }
        return null;
    }

    private static DynamicProperty findIn(DynamicObjectType itemType, String key) {
        return itemType == null ? null : itemType.getProperty(key);
    }

    private DynamicObject rowOf(String key, int row) {
        String entry = entryOf(key, row);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int index = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject target = rowOf(key, row);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = rowOf(key, row);
        if (target == null) {
            return;
        }
        Object old = target.get(key);
        target.set(key, value);
        dataChanged = true;
        if (initLevel == 0) {
            IDataEntityProperty property = getProperty(key);
            if (property == null) {
                property = new DynamicProperty(key);
            }
            int index = row < 0 && entryOf(key) != null ? getEntryCurrentRowIndex(entryOf(key)) : row;
            Object now = target.get(key);
            if (property instanceof kd.bos.entity.property.MuliLangTextProp) {
                // a multi-language field reports its change as rows {localeid, field}
                String lang = kd.bos.context.RequestContext.get().getLang().name();
                old = kd.bos.dataentity.entity.LocaleDynamicObjectCollection.of(key, lang, (kd.bos.dataentity.entity.ILocaleString) old);
                now = kd.bos.dataentity.entity.LocaleDynamicObjectCollection.of(key, lang, (kd.bos.dataentity.entity.ILocaleString) now);
            }
            PropertyChangedArgs args = new PropertyChangedArgs(property,
                new ChangeData[] {new ChangeData(Math.max(index, 0), target, old, now)});
            for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
                listener.propertyChanged(args);
            }
        }
    }

    /**
     * This stub stores the id itself as the field value, while the platform's model loads the
     * referenced row by that id and stores that row.
     */
    @Override
    public void setItemValueByID(String key, Object id) {
        setValue(key, id);
    }

    @Override
    public void setItemValueByID(String key, Object id, int row) {
        setValue(key, id, row);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return type.findProperty(key);
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public String getChangeDesc() {
        return dataChanged ? "data changed" : "";
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String key) {
        return dataEntity.getDynamicObjectCollection(key);
    }

    @Override
    public DynamicObject getEntryRowEntity(String key, int row) {
        DynamicObjectCollection rows = getEntryEntity(key);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String key) {
        return getEntryEntity(key).size();
    }

    @Override
    public int createNewEntryRow(String key) {
        DynamicObjectCollection rows = getEntryEntity(key);
        DynamicObject added = rows.addNew();
        if (added.getDynamicObjectType().getProperty("seq") != null) {
            added.set("seq", rows.size());
        }
        dataChanged = true;
        currentRows.put(key, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String key, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(key);
        }
        return rows;
    }

    @Override
    public int[] batchCreateNewEntryRow(String key, TableValueSetter values) {
        int[] rows = batchCreateNewEntryRow(key, values.getRows().size());
        for (int i = 0; i < rows.length; i++) {
            DynamicObject row = getEntryEntity(key).get(rows[i]);
            for (int f = 0; f < values.getFields().size(); f++) {
                row.set(values.getFields().get(f), values.getRows().get(i)[f]);
            }
        }
        return rows;
    }

    @Override
    public void deleteEntryRow(String key, int row) {
        DynamicObjectCollection rows = getEntryEntity(key);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
            dataChanged = true;
        }
    }

    @Override
    public void deleteEntryRows(String key, int[] rows) {
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(key, sorted[i]);
        }
    }

    @Override
    public int insertEntryRow(String key, int row) {
        DynamicObjectCollection rows = getEntryEntity(key);
        int index = Math.max(0, Math.min(row, rows.size()));
        rows.add(index, new DynamicObject(((EntryProp) type.findProperty(key)).getItemType()));
        dataChanged = true;
        currentRows.put(key, index);
        return index;
    }

    @Override
    public void deleteEntryData(String key) {
        getEntryEntity(key).clear();
        dataChanged = true;
    }

    @Override
    public int getEntryCurrentRowIndex(String key) {
        return currentRows.getOrDefault(key, getEntryRowCount(key) > 0 ? 0 : -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String key, int row) {
        currentRows.put(key, row);
    }

    @Override
    public void createNewData() {
        dataEntity = new DynamicObject(type);
        dataChanged = false;
    }

    /**
     * The body is empty in this stub, so nothing is written anywhere; the platform's model writes
     * its state to the page cache here.
     */
    @Override
    public void updateCache() {
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel--;
    }

    @Override
    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }
}
