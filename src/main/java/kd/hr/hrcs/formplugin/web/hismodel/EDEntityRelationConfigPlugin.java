/*
 * Lets the user edit the join conditions between a left and a right entity. The relation arrives
 * as a JSON string in the "relation" custom parameter and is returned to the parent as JSON when
 * "ok" runs. beforeBindData fills one entry row per stored condition, looking up each side's
 * display name and property type from entity metadata. Clicking the left or right text box opens a
 * modal field picker, and the key of the clicked box is cached so closedCallBack knows which side
 * of the current row to fill. The relation is always read through getEntityRelation, which copies
 * the raw string into the page cache on first use.
 */
package kd.hr.hrcs.formplugin.web.hismodel;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.CloseCheckFormPlugin;
import kd.hr.hrcs.common.constants.hismodel.HisEntityDependentConstants;
import kd.hr.hrcs.common.model.hismodel.HisEDEntityConditionVO;
import kd.hr.hrcs.common.model.hismodel.HisEDEntityRelVO;

/**
 * @Description 配置实体间关联条件提单插件
 */
public class EDEntityRelationConfigPlugin extends CloseCheckFormPlugin implements HisEntityDependentConstants {
    /**
     * Key of the entry grid that holds one row per join condition. The other constants are its
     * column keys: left and right hold display names, and leftprop and rightprop hold property
     * numbers.
     */
    private static final String ENTRY = "relationconditions";
    private static final String LEFT = "left";
    private static final String RIGHT = "right";
    private static final String LEFT_PROP = "leftprop";
    private static final String RIGHT_PROP = "rightprop";


    @Override
    public void registerListener(EventObject e) {
        // Both text boxes need a click listener so that click() can open the field picker for the
        // matching side.
        super.registerListener(e);
        // 添加左右侧输入框点击事件
        TextEdit entityEdit = (TextEdit) this.getControl(LEFT);
        entityEdit.addClickListener(this);
        TextEdit joinEntityEdit = (TextEdit) this.getControl(RIGHT);
        joinEntityEdit.addClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 取外面传过来的关联关系对象
        HisEDEntityRelVO hisEDEntityRelVO = getEntityRelation();
        // With no relation, or with an empty condition list, no rows are filled and only the
        // column settings below are applied.
        if (hisEDEntityRelVO != null && hisEDEntityRelVO.getConditionList().size() > 0) {
            List<HisEDEntityConditionVO> conditions = hisEDEntityRelVO.getConditionList();
            // Creates size - 1 rows on top of the row the entry is taken to start with. For
            // example, three conditions add two rows, giving row indexes 0 to 2.
            int createRows = conditions.size() - 1;
            if (createRows > 0) {
                this.getModel().batchCreateNewEntryRow(ENTRY, createRows);
            }
            // 循环赋值
            int i = 0;
            // A condition whose left or right property no longer resolves to a display name is
            // skipped without advancing i. The next valid condition therefore takes that row.
            for (HisEDEntityConditionVO conditionVO : conditions) {
                // 左侧字段信息
                DynamicProperty fieldProp = getFieldProp(hisEDEntityRelVO.getLeftEntityNum(), conditionVO.getLeftProp());
                String leftDisplayName = getFieldName(fieldProp);
                // 若找不到对应字段，跳过
                if (HRStringUtils.isEmpty(leftDisplayName)) {
                    continue;
                }
                // 右侧字段信息
                DynamicProperty rightFieldProp = getFieldProp(hisEDEntityRelVO.getRightEntityNum(), conditionVO.getRightProp());
                String rightDisplayName = getFieldName(rightFieldProp);
                if (HRStringUtils.isEmpty(rightDisplayName)) {
                    continue;
                }
                // 设置基础属性
                this.getModel().setValue("id", conditionVO.getConditionId(), i);
                this.getModel().setValue(LEFT, leftDisplayName, i);
                this.getModel().setValue(LEFT_PROP, conditionVO.getLeftProp(), i);
                this.getModel().setValue("comparetype", conditionVO.getCompareType(), i);
                // The type name is stored per side so that click() can pass it to the picker as
                // the type the opposite side must match.
                this.getModel().setValue("leftfieldtype", fieldProp.getPropertyType().getName(), i);
                this.getModel().setValue(RIGHT, rightDisplayName, i);
                this.getModel().setValue(RIGHT_PROP, conditionVO.getRightProp(), i);
                this.getModel().setValue("rightfieldtype", rightFieldProp.getPropertyType().getName(), i);
                i++;
            }
        }
        // 设置列宽按照预设决定
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
        map.put("columnResizeMode", "preset");
        // Applies the preset column-resize mode to the entry control's metadata, so column widths
        // follow the preset instead of being resized.
        this.getView().updateControlMetadata(ENTRY, map);
        // Writing the rows marks the model as changed. Clearing the flag keeps the loaded values
        // from being reported as unsaved edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof TextEdit) {
            // 获取点击控件key
            String key = ((TextEdit) evt.getSource()).getKey();
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("hrcs_selectentityfields");
            HisEDEntityRelVO hisEDEntityRelVO = getEntityRelation();
            // Both entity numbers are required, because the picker lists the fields of one of
            // them.
            if (hisEDEntityRelVO == null || HRStringUtils.isEmpty(hisEDEntityRelVO.getLeftEntityNum())
                    || HRStringUtils.isEmpty(hisEDEntityRelVO.getRightEntityNum())) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择实体。", "EDEntityRelationConfigPlugin_0", "hrmp-hrcs-formplugin", new Object[0]));
                return;
            }
            String entityNum;
            String entityName;
            String fieldType;
            if (LEFT.equals(key)) {
                entityNum = hisEDEntityRelVO.getLeftEntityNum();
                entityName = hisEDEntityRelVO.getLeftEntityName();
                // 添加参数，用于在点开的关联页面可以对右侧的属性类型做限制，只允许同类型属性关联
                fieldType = (String) this.getModel().getValue("rightfieldtype");
            } else {
                entityNum = hisEDEntityRelVO.getRightEntityNum();
                entityName = hisEDEntityRelVO.getRightEntityName();
                fieldType = (String) this.getModel().getValue("leftfieldtype");
            }
            parameter.setCustomParam("entityNum", entityNum);
            parameter.setCustomParam("entityName", entityName);
            parameter.setCustomParam("fieldType", fieldType);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(this, "selectFields"));
            this.getView().showForm(parameter);
            // The clicked key ("left" or "right") is cached because closedCallBack runs in a later
            // request and needs it to choose the columns to fill.
            this.getPageCache().put("entryFieldKey", key);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // 校验，将面板数据存入json通过上级返回数据
        if (HRStringUtils.equals(operateKey, "ok")) {
            // 子页面参数校验
            if (!validateData()) {
                args.setCancel(true);
                return;
            }
            // 存关联关系对象
            HisEDEntityRelVO entityRelation = getEntityRelation();
            // relation为空返回空对象
            if (entityRelation == null) {
                // A new relation object is used when none was passed in, so the parent still
                // receives a JSON object.
                entityRelation = new HisEDEntityRelVO();
            }
            // 存放关联实体属性的集合，对应关联关系entry
            List<HisEDEntityConditionVO> conditions = Lists.newArrayListWithCapacity(10);
            // 获取面板关联配置信息
            DynamicObjectCollection conditionEntry = this.getModel().getEntryEntity(ENTRY);
            // 循环录入关联信息
            for (DynamicObject conditionDy : conditionEntry) {
                HisEDEntityConditionVO row = new HisEDEntityConditionVO();
                row.setLeftProp(conditionDy.getString(LEFT_PROP));
                row.setCompareType(conditionDy.getString("comparetype"));
                row.setRightProp(conditionDy.getString(RIGHT_PROP));
                // The id column carries the conditionId written in beforeBindData, so loaded
                // conditions keep their ids in the returned list.
                row.setConditionId(conditionDy.getString("id"));
                conditions.add(row);
            }
            if (conditionEntry.isEmpty()) {
                // 如果为空，把左右实体编码和关联条件设为空，此时返回到上级插件是孤立配置。没有关联关系。
                entityRelation.setLeftEntityNum(null);
                entityRelation.setRightEntityNum(null);
                entityRelation.setConditionList(null);
            } else {
                // 重新赋值
                entityRelation.setConditionList(conditions);
            }
            this.getView().returnDataToParent(SerializationUtils.toJsonString(entityRelation));
            // Inherited flag, set only after the data has been returned to the parent.
            closeConfirmStatus = true;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Handles the picker opened by click(). A null return leaves the row unchanged.
        if (HRStringUtils.equals(evt.getActionId(), "selectFields")) {
            Object returnData = evt.getReturnData();
            if (returnData != null) {
                @SuppressWarnings("unchecked")
                Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                // Values go to the entry's current row. The cached key chooses the side, and any
                // key other than "left" fills the right columns. displayName, number and fieldType
                // are the same keys EDEntityRelationFieldPlugin puts in its returned map.
                int currentRow = this.getModel().getEntryCurrentRowIndex(ENTRY);
                String entryFieldKey = this.getPageCache().get("entryFieldKey");
                if (HRStringUtils.equals(entryFieldKey, LEFT)) {
                    this.getModel().setValue(entryFieldKey, returnDataMap.get("displayName"), currentRow);
                    this.getModel().setValue(LEFT_PROP, returnDataMap.get("number"), currentRow);
                    this.getModel().setValue("leftfieldtype", returnDataMap.get("fieldType"), currentRow);
                } else {
                    this.getModel().setValue(RIGHT, returnDataMap.get("displayName"), currentRow);
                    this.getModel().setValue(RIGHT_PROP, returnDataMap.get("number"), currentRow);
                    this.getModel().setValue("rightfieldtype", returnDataMap.get("fieldType"), currentRow);
                }
            }
        }
    }

    /**
     * 校验面板信息是否完整，若不完整，不允许关闭页面进行后续操作。防止返回空的数据
     */
    private boolean validateData() {
        // Stops at the first row that lacks a left or right display name. An entry with no rows
        // passes, which lets "ok" return a relation whose entity numbers and conditions are
        // cleared.
        boolean isEmpty = false;
        // 循环获取关联字段属性配置信息
        for (DynamicObject row : this.getModel().getEntryEntity(ENTRY)) {
            String left = row.getString(LEFT);
            String right = row.getString(RIGHT);
            if (HRStringUtils.isEmpty(left) || HRStringUtils.isEmpty(right)) {
                isEmpty = true;
                break;
            }
        }
        if (isEmpty) {
            this.getView().showTipNotification(ResManager.loadKDString("请配置关联条件。", "SetEntityRelationPlugin_1", "hrmp-hbp-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 取关联实体对象
     */
    private HisEDEntityRelVO getEntityRelation() {
        // 从缓存中取数据
        String relationStr = this.getPageCache().get("relation");
        // 如果缓存中没有
        if (HRStringUtils.isEmpty(relationStr)) {
            // The parameter string is copied into the page cache on first read and read from the
            // cache afterwards. Each call deserializes a new object, so changes made to a returned
            // object are not written back.
            relationStr = (String) this.getView().getFormShowParameter().getCustomParam("relation");
            // 存缓存
            this.getPageCache().put("relation", relationStr);
        }
        HisEDEntityRelVO hisEDEntityRelVO = null;
        // 反序列化
        if (HRStringUtils.isNotEmpty(relationStr)) {
            // An empty string yields null. Every caller in this class checks for null before using
            // the result.
            hisEDEntityRelVO = SerializationUtils.fromJsonString(relationStr, HisEDEntityRelVO.class);
        }
        return hisEDEntityRelVO;
    }

    /**
     * 根据实体属性取属性的显示名称
     */
    private String getFieldName(DynamicProperty property) {
        // A property that was not found gives a null name, which beforeBindData treats as empty
        // and skips.
        if (property == null) {
            return null;
        }
        return property.getDisplayName().getLocaleValue();
    }

    /**
     * 获取实体指定属性
     */
    private DynamicProperty getFieldProp(String entityNum, String fieldNum) {
        // The property is looked up by its number in the entity's runtime metadata. The result
        // goes to getFieldName, which maps a null property to a null name.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNum);
        return dataEntityType.getProperty(fieldNum);
    }
}
