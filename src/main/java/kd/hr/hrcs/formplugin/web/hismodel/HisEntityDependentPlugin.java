/*
 * Backs a form built around a custom control keyed "dependent", which exchanges data with this
 * plugin through custom events and setData calls. Each setData payload is a map from getDataMap
 * that names a method and carries data, so the control can tell the init, getAllData, clickEntity
 * and clickRelevance replies apart. Picking an entity opens a lookup list, and the chosen row is
 * merged into the entity info cached from the event. Editing a relation opens the relation config
 * form and relays its JSON back. Saving takes several steps: the getAllData event caches its
 * payload and invokes save, and save then passes the cached payload on as the saveData option.
 */
package kd.hr.hrcs.formplugin.web.hismodel;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.service.hismodel.HisEntityDependentService;
import kd.hr.hrcs.common.constants.hismodel.HisEntityDependentConstants;
import kd.hr.hrcs.common.model.hismodel.HisEDEntityRelVO;
import kd.hr.hrcs.common.model.hismodel.HisEDEntityVO;
import kd.hr.hrcs.common.model.hismodel.HisEntityDependentVO;

/**
 * @Description 实体依赖提单插件
 */
public class HisEntityDependentPlugin extends HRDataBaseEdit implements HisEntityDependentConstants {

    /**
     * 实体依赖service
     */
    HisEntityDependentService service = new HisEntityDependentService();

    /**
     * 界面加载数据
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Loads the dependent records for the id of the bound record and sends them to the control
        // under method "init".
        List<HisEntityDependentVO> hisEntityDependentVOList = service.loadData((Long) this.getModel().getValue("id"));
        Map<String, Object> data = getDataMap("init", hisEntityDependentVOList);
        setCustomControlData(data);
    }

    /**
     * 自定义控件回调事件
     */
    public void customEvent(CustomEventArgs e) {
        // Event names not listed here are ignored.
        if ("clickEntity".equals(e.getEventName())) {
            // 选择关联实体，弹出列表查询页面
            clickEntity(e);
        } else if ("clickRelevance".equals(e.getEventName())) {
            // 录入实体间关联关系，弹出配置页面
            clickRelevance(e);
        } else if ("getAllData".equals(e.getEventName())) {
            getAllData(e);
        }
    }

    /**
     * 操作回调事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // getalldata sends a request with null data under method "getAllData". The data itself
        // arrives later through the getAllData custom event.
        if ("getalldata".equals(operate.getOperateKey())) {
            Map<String, Object> data = getDataMap("getAllData", null);
            setCustomControlData(data);
        } else if ("save".equals(operate.getOperateKey())) {
            // saveData is the payload cached by getAllData and is handed to the save operation as
            // an option variable. The custom event must therefore run before save for the
            // operation to receive the current data.
            String saveData = this.getPageCache().get("saveData");
            operate.getOption().setVariableValue("saveData", saveData);
        }
    }

    /**
     * 关闭回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("clickEntity".equals(closedCallBackEvent.getActionId())) {
            // 选择关联实体完成回调，将选择实体信息返回给自定义控件
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                // The lookup is single-select, so only the first selected row is read.
                ListSelectedRowCollection selectedRowCol = (ListSelectedRowCollection) returnData;
                // 获取选中实体信息
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbp_entityobject");
                DynamicObject result = serviceHelper.loadDynamicObject(new QFilter("id", "=", selectedRowCol.get(0).getPrimaryKeyValue()));
                // 获取之前存入缓存中的实体信息
                HisEDEntityVO hisEDEntityVO = SerializationUtils.fromJsonString(this.getPageCache().get("clickEntity"), HisEDEntityVO.class);
                // 实体变更时清空实体关联
                String entityId = result.getString("id");
                // A different entity id drops the relation, because its conditions refer to the
                // previous entity's fields.
                if (!HRStringUtils.equals(hisEDEntityVO.getEntity(), entityId)) {
                    hisEDEntityVO.setEdEntityRel(null);
                }
                hisEDEntityVO.setEntity(entityId);
                hisEDEntityVO.setEntityNum(result.getString("number"));
                hisEDEntityVO.setEntityName(result.getString("name"));
                Map<String, Object> data = getDataMap("clickEntity", hisEDEntityVO);
                setCustomControlData(data);
            }
        } else if ("clickRelevance".equals(closedCallBackEvent.getActionId())) {
            // 实体关联关系录入完成回调
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                // 存在关联关系配置
                HisEDEntityRelVO entityRelation = SerializationUtils.fromJsonString((String) returnData, HisEDEntityRelVO.class);
                Map<String, Object> data = getDataMap("clickRelevance", entityRelation);
                setCustomControlData(data);
            } else {
                // When the config form returned nothing, the control is still notified, with null
                // data.
                Map<String, Object> data = getDataMap("clickRelevance", null);
                setCustomControlData(data);
            }
        }
    }

    private void getAllData(CustomEventArgs args) {
        // The payload is cached rather than passed on directly because the save operation reads it
        // later, in beforeDoOperation.
        this.getPageCache().put("saveData", args.getEventArgs());
        this.getView().invokeOperation("save");
    }

    /**
     * 选择关联实体，弹出列表页面
     */
    private void clickEntity(CustomEventArgs args) {
        // 存入页面信息
        this.getPageCache().put("clickEntity", args.getEventArgs());
        // The whole payload is cached so that closedCallBack can merge the chosen entity into it.
        // Its current entity id is preselected in the list.
        HisEDEntityVO hisEDEntityVO = SerializationUtils.fromJsonString(args.getEventArgs(), HisEDEntityVO.class);
        ListShowParameter entityShowParameter = getEntityShowParameter(hisEDEntityVO.getEntity());
        this.getView().showForm(entityShowParameter);
    }

    /**
     * 用于录入实体间关联关系
     */
    private void clickRelevance(CustomEventArgs e) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hrcs_edentityrelconfig");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 为当前页面回调注册关闭事件
        showParameter.setCloseCallBack(new CloseCallBack(this, "clickRelevance"));
        // 自定义控件传回的自定义数据，取出关联关系对应传到下级实体关联配置页面。
        showParameter.setCustomParam("relation", e.getEventArgs());
        this.getView().showForm(showParameter);
    }

    /**
     * 选择关联实体的列表页面
     */
    private ListShowParameter getEntityShowParameter(String entityId) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hbp_entityobject");
        // Shows entity objects in a tree-list lookup with a single selection. The close callback
        // id "clickEntity" routes the result back to closedCallBack.
        showParameter.setFormId("bos_treelistf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        if (!HRStringUtils.isEmpty(entityId)) {
            showParameter.setSelectedRow(entityId);
        }
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960");
        styleCss.setHeight("580");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setCloseCallBack(new CloseCallBack(this, "clickEntity"));
        // 增加表名非空过滤
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        // Together the two filters keep only entity objects whose table name is neither null nor a
        // single space.
        qFilters.add(new QFilter("tablename", "is not null", null));
        qFilters.add(new QFilter("tablename", "!=", " "));
        return showParameter;
    }

    /**
     * 设置自定义控件数据
     */
    private void setCustomControlData(Object data) {
        // All replies to the control go through this one method, keyed "dependent".
        CustomControl customControl = (CustomControl) this.getControl("dependent");
        customControl.setData(data);
    }

    /**
     * 获取自定义控件map参数
     */
    private Map<String, Object> getDataMap(String method, Object data) {
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
        map.put("method", method);
        // A current timestamp is added to every payload, so two payloads with the same method and
        // data still differ.
        map.put("random", System.currentTimeMillis());
        map.put("data", data);
        return map;
    }

}
