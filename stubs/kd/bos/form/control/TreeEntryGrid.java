// Host platform stand-in: the grid of a tree entry (rows linked by "pid"); binding sends one page of rows to the client.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.BindingContext;

public class TreeEntryGrid extends EntryGrid {

    public boolean isNeedPaged() {
        return false;
    }

    protected int getRowCount() {
        return getModel().getEntryRowCount(getEntryKey());
    }

    protected DynamicObject[] getEntryDataEntities(int startIndex, int endIndex) {
        return getModel().getEntryEntity(getEntryKey()).subList(startIndex, endIndex).toArray(new DynamicObject[0]);
    }

    public void setPageIndex(int pageIndex) {
        getEntryState().setCurrentPageIndex(pageIndex);
    }

    public void setPageRows(int rows) {
        getEntryState().setPageRows(rows);
    }

    /** Tells the plug-ins the rows about to be bound; the stand-in has nothing to add. */
    protected void fireBindEntryGridDataEvent(List<RowDataEntity> rows, Map<String, Object> data, int startIndex) {
    }

    /** A row as the client gets it: its values, a reference by its id. */
    protected Object getRowBindValue(BindingContext context) {
        return com.alibaba.fastjson.JSON.parseObject(kd.bos.host.Store.describe(context.getDataEntity()));
    }
}
