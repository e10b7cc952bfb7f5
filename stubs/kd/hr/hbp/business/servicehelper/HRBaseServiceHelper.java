// HR base library replacement: reads and writes the rows of one entity in the host's store.
package kd.hr.hbp.business.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    private static QFilter[] byId(Object id) {
        return new QFilter[] {new QFilter("id", "=", id)};
    }

    private static QFilter[] one(QFilter filter) {
        return new QFilter[] {filter};
    }

    private DynamicObject[] load(QFilter[] filters, String orderBy) {
        return load(null, filters, orderBy);
    }

    /** Full rows (copies: a change is kept only when saved); a selected property's alias ("longnumber AS x") is set too. */
    private DynamicObject[] load(String fields, QFilter[] filters, String orderBy) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityName, fields, filters, orderBy);
        for (DynamicObject row : rows) {
            for (String field : fields == null ? new String[0] : fields.split(",")) {
                String[] words = field.trim().split("\\s+");
                if (words.length > 1) {
                    row.getValues().put(words[words.length - 1], row.get(words[0]));
                }
            }
        }
        return rows;
    }

    /** Flat rows of the selected properties. */
    private DynamicObject[] select(String fields, QFilter[] filters, String orderBy) {
        return Store.get().select(entityName, fields, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(Object id) {
        DynamicObject[] rows = load(byId(id), null);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOne(QFilter filter) {
        DynamicObject[] rows = load(one(filter), null);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOne(QFilter[] filters) {
        DynamicObject[] rows = load(filters, null);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOne(String fields, Object id) {
        return queryOne(fields, byId(id));
    }

    public DynamicObject queryOne(String fields, QFilter filter) {
        return queryOne(fields, one(filter));
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        DynamicObject[] rows = load(fields, filters, null);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject[] query(QFilter[] filters) {
        return load(filters, null);
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return load(fields, filters, null);
    }

    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        return load(fields, filters, orderBy);
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return select(fields, filters, null);
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters, String orderBy) {
        return select(fields, filters, orderBy);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters, String orderBy) {
        return new DynamicObjectCollection(null, null, Store.get().select(entityName, fields, filters, orderBy));
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        return queryOriginalCollection(fields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String fields) {
        return queryDataSet(algoKey, fields, null);
    }

    public DataSet queryDataSet(String algoKey, String fields, QFilter[] filters) {
        return DataSet.of(Store.get().select(entityName, fields, filters, null));
    }

    public DynamicObject queryOriginalOne(String fields, Object id) {
        DynamicObject[] rows = select(fields, byId(id), null);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOriginalOne(String fields, QFilter[] filters) {
        DynamicObject[] rows = select(fields, filters, null);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject loadSingle(Object id) {
        return queryOne(id);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return queryOne(filter);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] ids) {
        return load(one(new QFilter("id", "in", ids)), null);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return load(filters, null);
    }

    public boolean isExists(Object id) {
        return !Store.get().query(entityName, byId(id), null).isEmpty();
    }

    public boolean isExists(QFilter filter) {
        return !Store.get().query(entityName, one(filter), null).isEmpty();
    }

    public boolean isExists(QFilter[] filters) {
        return !Store.get().query(entityName, filters, null).isEmpty();
    }

    public int count(QFilter[] filters) {
        return Store.get().query(entityName, filters, null).size();
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(Store.get().type(entityName));
    }

    public Object saveOne(DynamicObject row) {
        return Store.get().save(row).getPkValue();
    }

    public Object[] save(DynamicObject[] rows) {
        Object[] ids = new Object[rows.length];
        for (int i = 0; i < rows.length; i++) {
            ids[i] = saveOne(rows[i]);
        }
        return ids;
    }

    public Object[] save(DynamicObjectCollection rows) {
        return save(rows.toArray(new DynamicObject[0]));
    }

    public void updateOne(DynamicObject row) {
        saveOne(row);
    }

    public void update(DynamicObject[] rows) {
        save(rows);
    }

    public void deleteOne(Object id) {
        Store.get().delete(entityName, id);
    }

    public void delete(Object[] ids) {
        for (Object id : ids) {
            deleteOne(id);
        }
    }

    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject row : Store.get().query(entityName, filters, null)) {
            deleteOne(row.getPkValue());
        }
    }
}
