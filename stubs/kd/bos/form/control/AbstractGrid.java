// Host platform stand-in: a grid control; its state (page, page size, selection) lives with the open view, so a new instance of the same grid sees it.
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.container.Container;
import kd.bos.host.FormView;

public class AbstractGrid extends Container {
    private String entryKey;
    private IDataModel model;

    public static class GridState {
        private int currentPageIndex = 1;
        private int pageRows = 20;
        private int[] selectedRows = new int[0];

        public int getCurrentPageIndex() {
            return currentPageIndex;
        }

        public void setCurrentPageIndex(int currentPageIndex) {
            this.currentPageIndex = currentPageIndex;
        }

        public int getPageRows() {
            return pageRows;
        }

        public void setPageRows(int pageRows) {
            this.pageRows = pageRows;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }

        public void setSelectedRows(int[] selectedRows) {
            this.selectedRows = selectedRows;
        }
    }

    public GridState getEntryState() {
        return (GridState) ((FormView) view).getControlStates().computeIfAbsent(key, k -> new GridState());
    }

    public String getEntryKey() {
        return entryKey == null ? key : entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    @Override
    public IDataModel getModel() {
        return model == null ? super.getModel() : model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public void setPageRow(int pageRow) {
        getEntryState().setPageRows(pageRow);
    }

    public int getPageRow() {
        return getEntryState().getPageRows();
    }

    /**
     * Ignores its argument in this stub, while the platform's grid turns paging of its rows on or
     * off.
     */
    public void setSplitPage(boolean splitPage) {
    }

    public int getDataIndex() {
        return 0;
    }

    public int getRuleCount() {
        return 0;
    }
}
