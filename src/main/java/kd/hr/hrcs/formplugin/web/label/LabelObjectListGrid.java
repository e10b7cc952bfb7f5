/*
 * Shows filtered labels as a paged tree grid. Paging counts only top-level labels (type "0"), and
 * each page also carries every descendant of its top-level labels. On each bind, getRowCount
 * reloads labels with the filter given to setListQFilters, splits the top-level ones into
 * page-sized groups and gathers each group's descendants into qualifiedDataList.
 * getEntryDataEntities then picks the current page's top-level labels. handleEntryData turns them
 * and that page's descendants into tree entry rows, replaces the model's entry collection, runs
 * any form rules and sends the bound rows to the client.
 */
package kd.hr.hrcs.formplugin.web.label;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.RaiseEventType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.entity.rule.RuleContainer;
import kd.bos.form.BindingContext;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.gridconfig.GridConfigRenderUtils;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.hr.hrcs.bussiness.service.label.LabelObjectServiceHelper;

/**
 * 列表标签支持树形数据展示分页，按父标签分页，子标签随父标签一同展示
 */
public class LabelObjectListGrid extends TreeEntryGrid {
    private static final Log LOG = LogFactory.getLog(LabelObjectListGrid.class);
    private static final String PARENT_LABELS = "firstLabels";
    private static final String SON_LABELS = "sonLabels";
    /**
     * Key of the tree entry whose model collection is replaced on every bind and whose entity type
     * binds the rows.
     */
    public static String KEY_LIST_ENTRY = "treeentryentity";

    /**
     * Rows built for the page being shown, cleared and refilled by queryTreeNodeChildren on each
     * bind, then copied into the model's entry collection.
     */
    private final DynamicObjectCollection lblAndSonLblCol = new DynamicObjectCollection();
    private final List<Map<String, List<DynamicObject>>> qualifiedDataList = Lists.newArrayListWithExpectedSize(10); // 按页分组的父标签及其子标签
    /**
     * Result of the last filtered query, kept so the recursive child lookup can scan the full set
     * without querying again.
     */
    private DynamicObject[] allLabels;
    /**
     * Filter passed unchanged to the label query on every bind, so it must be set before the grid
     * binds.
     */
    private QFilter listQFilters;

    public LabelObjectListGrid() {
    }

    public void setListQFilters(QFilter listQFilters) {
        this.listQFilters = listQFilters;
    }

    @Override
    public boolean isNeedPaged() {
        // 需要分页
        return true;
    }

    @Override
    public void bindData(BindingContext bct) {
        // Grid configuration is rendered before the data is bound.
        GridConfigRenderUtils.renderGridConfig(this.getView(), this.getEntryKey());
        // 绑定页面
        TraceSpan span = Tracer.create("CustomTreeEntryGrid", "bindData");
        Throwable primaryError = null;
        // If binding throws, a failure while closing the trace span is added to it as suppressed
        // instead of replacing it.
        try {
            treeEntryGridBindPageData();
        } catch (Throwable bindError) {
            primaryError = bindError;
            throw bindError;
        } finally {
            if (span != null) {
                if (primaryError != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }

        }
    }

    public void treeEntryGridBindPageData() {
        AbstractGrid.GridState entryState = this.getEntryState();
        int startIndex = 0;
        // Must run before getEntryDataEntities, since it rebuilds qualifiedDataList. The value is
        // the number of top-level labels, not displayed rows.
        int rowCount = this.getRowCount();
        int pageCount = 0;
        int endIndex;
        if (this.isNeedPaged()) {
            // 当分页时，返回当前页的数据
            int pageShowRows = entryState.getPageRows();
            int currPageIndex = entryState.getCurrentPageIndex();
            // Ceiling division, e.g. 23 top-level labels with 10 per page gives 2 + 1 = 3 pages,
            // grouped 10, 10 and 3. No labels still yields one page.
            pageCount = rowCount / pageShowRows + (rowCount % pageShowRows > 0 ? 1 : 0);
            if (pageCount == 0) {
                pageCount = 1;
            }

            // The clamp changes only the stored state; startIndex below still uses the unclamped
            // local value.
            if (currPageIndex < 1) {
                entryState.setCurrentPageIndex(1);
            } else if (currPageIndex > pageCount) {
                entryState.setCurrentPageIndex(pageCount);
            }

            startIndex = (currPageIndex - 1) * pageShowRows;
            endIndex = Math.min(startIndex + this.getPageRow(), rowCount);

        } else {
            endIndex = rowCount;
        }

        List<Object> rows = Lists.newArrayListWithExpectedSize(10);
        List<RowDataEntity> objs = Lists.newArrayListWithExpectedSize(10);
        // 获取具体行数据
        DynamicObject[] dataEntities = this.getEntryDataEntities(startIndex, endIndex);
        // With no labels, handleEntryData is skipped and the client receives an empty rows list.
        if (!ObjectUtils.isEmpty(dataEntities)) {
            this.handleEntryData(objs, rows, dataEntities);
        }

        // 最终返回前端的data
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(16);
        // rowcount, pagecount and datacount all count top-level labels. A page can therefore
        // display more rows than pagerows once descendants are added.
        data.put("rowcount", rowCount);
        data.put("rows", rows);
        data.put("pagerows", entryState.getPageRows());
        data.put("pageindex", entryState.getCurrentPageIndex());
        data.put("isSplitPage", true);
        data.put("phide", !this.isNeedPaged());
        data.put("pagecount", pageCount);
        data.put("datacount", rowCount);
        data.put("dataindex", this.getDataIndex());
        this.fireBindEntryGridDataEvent(objs, data, startIndex);
        // 表格子行实体中，显示父级的序号
        IDataEntityProperty property = this.getModel().getProperty(this.getEntryKey());
        if (property instanceof SubEntryProp) {
            // For a sub-entry grid, the parent entry's current row index is sent so child rows can
            // show the parent's sequence number.
            data.put("pr", this.getModel().getEntryCurrentRowIndex(property.getParent().getName()));
        }
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        // 更新分录数据
        proxy.setEntryProperty(this.getKey(), "data", data);
        this.selectRows(-1);
    }

    private void handleEntryData(List<RowDataEntity> objs, List<Object> rows, DynamicObject[] dataEntities) {
        EntityType entityType = this.getModel().getDataEntityType().getAllEntities().get(KEY_LIST_ENTRY);
        // Returns the number of top-level and descendant rows for this page, which sizes the
        // RowDataEntity list below.
        int pageRowCount = this.queryTreeNodeChildren(dataEntities); // 填充lblAndSonLblCol

        this.getModel().getDataEntity(true);
        this.getModel().getDataEntity().getDynamicObjectCollection(KEY_LIST_ENTRY).clear();
        this.getModel().getDataEntity().getDynamicObjectCollection(KEY_LIST_ENTRY).addAll(lblAndSonLblCol);
        // Row indices restart at zero because the collection now holds only this page, matching
        // the indices 0..n-1 given to RowDataEntity.
        this.getModel().getDataEntity().getDynamicObjectCollection(KEY_LIST_ENTRY).setStartRowIndex(0);
        // 实体行
        for (int i = 0; i < pageRowCount; i++) {
            objs.add(new RowDataEntity(i, lblAndSonLblCol.get(i)));
        }
        // Form rules get an Initialized event over all page rows before binding, so their effects
        // reach the bound values. The rule service is looked up only when the grid has rules.
        if (this.getRuleCount() > 0) {
            RuleContainer<FormRuleExecuteContext> ruleContainer = this.getView().getService(RuleContainer.class);
            ruleContainer.raise(new RaiseEventSource(RaiseEventType.Initialized, objs, entityType), new FormRuleExecuteContext(this.getView()));
        }
        objs.forEach((rowDataEntity) -> {
            BindingContext bindCtx = new BindingContext(entityType, rowDataEntity.getDataEntity(), rowDataEntity.getRowIndex());
            rows.add(this.getRowBindValue(bindCtx));
        });
    }

    /**
     * 求出所有符合条件的标签数据
     *
     * @param entryState GridState
     * @return 第一层标签的数量
     */
    public int getQualifiedData(AbstractGrid.GridState entryState) {
        // Partitioning uses the current page size, so calling setPageRows and rebinding regroups
        // the labels.
        int pageShowRows = entryState.getPageRows();
        qualifiedDataList.clear();
        allLabels = LabelObjectServiceHelper.getLabelObjectsByFilter(listQFilters);
        if (ObjectUtils.isEmpty(allLabels)) {
            return 0;
        }
        // A copy of allLabels is passed for filtering, while allLabels itself stays the source for
        // descendant lookup.
        return this.structQualifiedData(pageShowRows, Lists.newArrayList(allLabels));
    }

    /**
     * 构造list 中嵌套Map 的数据 ,第一层是当前父标签，第二层是当前子标签
     *
     * @param pageRows    int
     * @param firstLabels List<DynamicObject>
     * @return 第一层标签的数量
     */
    private int structQualifiedData(int pageRows, List<DynamicObject> firstLabels) {
        // 只找出第一层标签
        List<DynamicObject> mainLabelList = firstLabels.stream().filter((dyn) -> "0".equals(dyn.getString("type"))).collect(Collectors.toList());

        // Groups keep query order. The last group holds the remainder, e.g. 3 of 23 labels at 10
        // per page.
        List<List<DynamicObject>> mainLabelPartition = Lists.partition(mainLabelList, pageRows);
        mainLabelPartition.forEach((partition) -> {
            Map<String, List<DynamicObject>> pageDataMap = Maps.newHashMapWithExpectedSize(16);
            pageDataMap.put(PARENT_LABELS, partition);
            List<DynamicObject> sonLabels = Lists.newArrayListWithExpectedSize(10);
            // Descendants of every top-level label in the group are appended to one shared list,
            // in the group's order.
            partition.forEach((data) -> {
                this.getSonLabel(data, sonLabels);
            });
            pageDataMap.put(SON_LABELS, sonLabels);
            qualifiedDataList.add(pageDataMap);
        });
        return mainLabelList.size();
    }


    /**
     * 生成每一页的值，填充到lblAndSonLblCol中
     *
     * @param dys DynamicObject[]
     * @return 当前页父标签与子标签的总行数
     */
    private int queryTreeNodeChildren(DynamicObject[] dys) {
        List<DynamicObject> labels = Lists.newArrayList(dys);
        int currentPageIndex = this.getEntryState().getCurrentPageIndex();
        lblAndSonLblCol.clear();

        // The page index is one-based while the list is zero-based, so page 1 maps to entry 0.
        Map<String, List<DynamicObject>> dataMap = qualifiedDataList.get(currentPageIndex - 1);
        DynamicObject[] sonLabels = dataMap.get(SON_LABELS).toArray(new DynamicObject[0]);
        if (!ObjectUtils.isEmpty(sonLabels)) {
            // Top-level labels come first, followed by all their descendants. The tree grid links
            // them through pid, not through position.
            labels.addAll(Lists.newArrayList(sonLabels));
        }
        DynamicObjectCollection treeEntity = this.getModel().getEntryEntity(KEY_LIST_ENTRY);
        labels.forEach((label) -> {
            DynamicObject dyc = new DynamicObject(treeEntity.getDynamicObjectType());

            dyc.set("id", label.getLong("id"));
            DynamicObject parent = label.getDynamicObject("parent");
            // Top-level labels get pid 0 so the tree grid treats them as roots.
            dyc.set("pid", parent == null ? 0L : parent.getLong("id"));
            dyc.set("name", label.getString("name"));
            dyc.set("number", label.getString("number"));
            dyc.set("parent", parent);
            dyc.set("type", label.getString("type"));
            dyc.set("publishstatus", label.getString("publishstatus"));
            dyc.set("description", label.getString("description"));
            dyc.set("creator", label.get("creator"));
            dyc.set("createtime", label.get("createtime"));

            lblAndSonLblCol.add(dyc);
        });

        return labels.size();
    }


    /**
     * 遍历获得当前标签的子标签树
     */
    private void getSonLabel(DynamicObject data, List<DynamicObject> allSonLabels) {
        // Each call scans the whole allLabels array, so the cost grows with the square of the
        // label count for deep or wide trees.
        List<DynamicObject> sonLabels = this.getSonLabelsWithParentId(data.getLong("id"), this.allLabels);
        // 子标签情况
        sonLabels.forEach((label) -> {
            this.getSonLabel(label, allSonLabels);
        });
        if (!CollectionUtils.isEmpty(sonLabels)) {
            allSonLabels.addAll(sonLabels);
        }
    }

    /**
     * 在所有标签中根据父id找出子标签
     */
    private List<DynamicObject> getSonLabelsWithParentId(Long id, DynamicObject[] dys) {
        // 筛选出parent节点等于 id
        List<DynamicObject> sonLabelList = Arrays.stream(dys).filter((dyc) -> {
            DynamicObject parent = dyc.getDynamicObject("parent");
            if (parent == null) {
                return false;
            } else {
                // The boxed id is unboxed, so this compares numeric values rather than object
                // identity.
                return parent.getLong("id") == id;
            }
        }).collect(Collectors.toList());
        return CollectionUtils.isEmpty(sonLabelList) ? Lists.newArrayList() : sonLabelList;
    }

    @Override
    protected int getRowCount() {
        return this.getQualifiedData(this.getEntryState());
    }


    @Override
    protected DynamicObject[] getEntryDataEntities(int startIndex, int endIndex) {
        // Uses the page index already clamped by treeEntryGridBindPageData, one-based like
        // qualifiedDataList access elsewhere.
        int currentPageIndex = this.getEntryState().getCurrentPageIndex();

        // No qualifying labels leaves the list empty, and an empty array skips row building.
        if (CollectionUtils.isEmpty(qualifiedDataList)) {
            return new DynamicObject[0];
        }

        Map<String, List<DynamicObject>> dataMap = qualifiedDataList.get(currentPageIndex - 1);
        DynamicObject[] parentLabels = dataMap.get(PARENT_LABELS).toArray(new DynamicObject[0]);

        List<DynamicObject> dys = Lists.newArrayList(parentLabels); // 当前页的父标签
        return dys.toArray(new DynamicObject[0]);
    }

    @Override
    public void setPageIndex(int pageIndex) {
        AbstractGrid.GridState entryState = this.getEntryState();
        // Rebinding reruns the query, so the page shows current data rather than a cached result.
        entryState.setCurrentPageIndex(pageIndex);
        this.treeEntryGridBindPageData();
    }


    @Override
    public void setPageRows(int rows) {
        AbstractGrid.GridState entryState = this.getEntryState();
        // The new size takes effect because the rebind calls getRowCount, which re-partitions the
        // top-level labels with it.
        entryState.setPageRows(rows);
        this.treeEntryGridBindPageData();
    }

}
