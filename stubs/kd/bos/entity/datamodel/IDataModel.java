// Host platform stand-in: the data of an open form: one row of its entity with its entries.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void setItemValueByID(String key, Object id);

    void setItemValueByID(String key, Object id, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String key);

    void setDataChanged(boolean changed);

    boolean getDataChanged();

    /** What the user changed, for a confirm box; empty when nothing changed. */
    String getChangeDesc();

    DynamicObjectCollection getEntryEntity(String key);

    DynamicObject getEntryRowEntity(String key, int row);

    int getEntryRowCount(String key);

    int createNewEntryRow(String key);

    int[] batchCreateNewEntryRow(String key, int count);

    int[] batchCreateNewEntryRow(String key, TableValueSetter values);

    void deleteEntryRow(String key, int row);

    void deleteEntryRows(String key, int[] rows);

    int insertEntryRow(String key, int row);

    void deleteEntryData(String key);

    int getEntryCurrentRowIndex(String key);

    void setEntryCurrentRowIndex(String key, int row);

    void createNewData();

    void updateCache();

    void beginInit();

    void endInit();

    void addDataModelChangeListener(IDataModelChangeListener listener);
}
