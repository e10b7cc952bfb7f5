/*
 * Edits one filter condition on a chosen form and hands it back to the calling page. Before
 * binding, the filter grid is pointed at the form given by the formnumber parameter, and that
 * form's runtime metadata is kept in a field. After binding, the grid gets the form's filter
 * columns and any earlier condition passed as JSON. When an F7 opens for a filter field, the kept
 * metadata decides whether history-model parameters are added. The confirm operation either
 * cancels with a tip when no row is set or returns the serialized condition with its name.
 */
package kd.hr.hrcs.formplugin.web.econtract;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.ext.hr.metadata.field.HisModelBasedataField;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;

/**
 * 筛选条件编辑页面插件。
 */
public class FieldFilterCondition extends HRDataBaseEdit implements BeforeF7SelectListener,
        BeforeFilterF7SelectListener {

    /** 日志实例 */
    private static final Log LOGGER = LogFactory.getLog(FieldFilterCondition.class);

    /**
     * 表单实体对象
     */
    private EntityMetadata metadata;

    /**
     * Registers this page as the grid's before-F7 listener, so the F7 handling below runs when a
     * value picker opens from the grid.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterGrid filterGrid = this.getView().getControl("filtergridap");
        filterGrid.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FilterGrid filterGrid = this.getView().getControl("filtergridap");
        String formnumber = (String)this.getView().getFormShowParameter().getCustomParam("formnumber");
        filterGrid.setEntityNumber(formnumber);
        // The id is looked up in the Form category and then read as Entity runtime metadata in
        // getRuntimeMetaData.
        String idByNumber = MetadataDao.getIdByNumber(formnumber, MetaCategory.Form);
        // The loaded metadata goes into the page's own field that judegHisModel reads when an F7
        // opens.
        metadata = this.getRuntimeMetaData(idByNumber);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Only the confirm operation is checked; every other operation passes through unchanged.
        if ("confirm".equals(formOperate.getOperateKey())) {
            FilterGrid filterGrid = (FilterGrid)this.getControl("filtergridap");
            FilterCondition fc = filterGrid.getFilterGridState().getFilterCondition();
            // A null condition, or one with no rows, cancels confirm and shows a tip, so nothing
            // is returned to the parent.
            if (fc == null || CollectionUtils.isEmpty(fc.getFilterRow())) {
                args.setCancel(true);
                String errorInfo = ResManager.loadKDString("请配置规则。", "HRDataRuleEditPlugin_0", "hrmp-hrcs-formplugin",
                        new Object[0]);
                getView().showTipNotification(errorInfo);
            } else {
                String ruleStr = SerializationUtils.toJsonString(fc);
                // The returned map holds "rule" (the condition as JSON) and "conditionname" in the
                // current locale; confirm is not cancelled in this branch.
                if (HRStringUtils.isNotEmpty(ruleStr)) {
                    HashMap<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
                    returnData.put("rule", ruleStr);
                    // The model value of conditionname is expected to be a multi-language
                    // OrmLocaleValue.
                    OrmLocaleValue conditionname = (OrmLocaleValue) getModelVal("conditionname");
                    returnData.put("conditionname", conditionname.getLocaleValue());
                    getView().returnDataToParent(returnData);
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FilterGrid filterGrid = (FilterGrid)this.getControl("filtergridap");
        String formnumber = (String)this.getView().getFormShowParameter().getCustomParam("formnumber");
        String ruleStr = (String)this.getView().getFormShowParameter().getCustomParam("filtercondition");
        String conditionName = (String)this.getView().getFormShowParameter().getCustomParam("conditionname");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formnumber);
        //拿出所有的字段列表
        List<Map<String, Object>> filterColumns = EntityTypeUtil.getInstance().getFilterColumns(entityType);
        //过滤掉不需要的字段
        HRPermCommonUtil.removeExtraColumn(filterColumns, entityType);
        filterGrid.setFilterColumns(filterColumns);
        // An earlier rule passed as JSON is restored into the grid; without one the grid starts
        // with no rows.
        if (HRStringUtils.isNotEmpty(ruleStr)) {
            FilterCondition fc = SerializationUtils.fromJsonString(ruleStr, FilterCondition.class);
            filterGrid.SetValue(fc);
        }
        this.getModel().setValue("conditionname", conditionName);
        this.getView().updateView("filtergridap");
    }


    /**
     * 获取元数据实体
     */
    private EntityMetadata getRuntimeMetaData(String entityId) {
        // The log records the read time in milliseconds; a failed read is not caught here.
        long startTime = System.currentTimeMillis();
        EntityMetadata metadata = (EntityMetadata)MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        long endTime = System.currentTimeMillis();
        LOGGER.info("HisCommonFilterService.getRuntimeMetaData excute time " + (endTime - startTime));
        return metadata;
    }


    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent beforeFilterF7SelectEvent) {
        String fieldName = beforeFilterF7SelectEvent.getFieldName();
        // The part before the first dot is the field key; for "employee.name" it is "employee",
        // which is matched against the keys of the metadata items.
        String fieldKey = fieldName.substring(0, fieldName.indexOf("."));
        boolean judegHisModel = judegHisModel(fieldKey);
        // For history-model basedata fields that pick by bdversion, the F7 is set to list by
        // version, with an effective-date range control and disabled data hidden.
        if (judegHisModel) {
            beforeFilterF7SelectEvent.getCustomParams().put("selData", false);
            beforeFilterF7SelectEvent.getCustomParams().put("bsedField", null);
            beforeFilterF7SelectEvent.getCustomParams().put("isShowEffDateControl", true);
            beforeFilterF7SelectEvent.getCustomParams().put("isShowCurrentNumAndName", true);
            beforeFilterF7SelectEvent.getCustomParams().put("isShowDisableData", false);
            beforeFilterF7SelectEvent.getCustomParams().put("effDateFieldType", "effDateRange");
            beforeFilterF7SelectEvent.getCustomParams().put("listFilterType", "by_version");
        }
        // 不显示已使用的数据
        beforeFilterF7SelectEvent.getCustomParams().put("isShowUsed", false);
    }

    /**
     * Returns true only when the stored metadata holds a HisModelBasedataField with this key whose
     * selData is "bdversion". Missing metadata or items give false, so until beforeBindData has
     * run, no F7 gets history-model parameters.
     */
    private boolean judegHisModel(String compareFieldName) {
        if(metadata==null){
            return false;
        }
        List<EntityItem<?>> entityItems = metadata.getItems();
        if(entityItems == null){
            return false;
        }
        for(EntityItem<?> entityItem : entityItems){
            boolean isHisFieldAp = entityItem instanceof HisModelBasedataField;
            if(isHisFieldAp && HRStringUtils.equals(entityItem.getKey(), compareFieldName)){
                HisModelBasedataField hisModelBasedataField = (HisModelBasedataField)entityItem;
                String selData = hisModelBasedataField.getSelData();
                if("bdversion".equals(selData)){
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Every F7 opened through this event is shown as a lookup list; the cast expects the show
        // parameter to be a ListShowParameter.
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        showParameter.setLookUp(true);
    }
}
