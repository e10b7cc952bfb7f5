/*
 * Runs the edit form for a dynamic-form dimension, where a maintainer picks an entity type and
 * lists its property keys in the entryentity grid. registerListener routes the F7 pickers for
 * entitytype and bdtype through beforeF7Select, which narrows the list for each one. Choosing an
 * entity type copies its business app into the app field. Before deleteentry or save,
 * beforeDoOperation loads the prop keys already referenced by the hrcs_entityctrl record of the
 * same entity type and uses them to guard changes. A save that drops a referenced key asks for
 * confirmation, and confirmCallBack re-runs save with the page-cache flag hasConfirmed set so the
 * second pass skips the prompt.
 */
package kd.hr.hrcs.formplugin.web.perm.dimension;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 动态表单维度的编辑界面。
 */
public class DynamicFormCtrlEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * 键值只允许由数字、英文字母、下划线和 "." 组成。
     */
    private static final Pattern PROP_KEY_PATTERN = Pattern.compile("^[0-9a-zA-Z_.]{1,}$");

    /**
     * Registers this plugin as the F7 listener for both basedata fields; beforeF7Select tells them
     * apart by property name.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // 添加 f7 选择的监听
        BasedataEdit control = (BasedataEdit) getControl("entitytype");
        control.addBeforeF7SelectListener(this);

        BasedataEdit bdType = (BasedataEdit) getControl("bdtype");
        bdType.addBeforeF7SelectListener(this);
    }

    /**
     * 单据绑定数据后。
     *
     * @param evt 事件参数。
     */
    @Override
    public void afterBindData(EventObject evt) {
        // Preset rows are locked by row index, so the indices here follow the entry collection
        // order shown in the grid.
        super.afterBindData(evt);
        DynamicObjectCollection entry = getModel().getEntryEntity("entryentity");
        for (int index = 0; index < entry.size(); index++) {
            DynamicObject row = entry.get(index);
            if (row.getBoolean("issyspreset")) {
                // 系统预置行的键值、描述和基础资料类型不允许修改。
                getView().setEnable(Boolean.FALSE, index, "propkey", "propname", "bdtype");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String property = args.getProperty().getName();
        // Reads only the first change in the change set; the new value is a DynamicObject for
        // entitytype and may be null when the field is cleared.
        Object newValue = args.getChangeSet()[0].getNewValue();
        if (HRStringUtils.equals("entitytype", property)) {
            DynamicObject entityType = (DynamicObject) newValue;
            if (null == entityType) {
                //清空“应用字段”
                this.getModel().setValue("app", "");
            } else {
                // The app field always follows the entity type's business app, so it cannot drift
                // from the selected entity type.
                this.getModel().setValue("app", entityType.getString("bizappid.id"));
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Both F7 fields share this handler, and both end up opening the generic bos_listf7 list
        // form.
        String property = evt.getProperty().getName();
        ListShowParameter lsp = (ListShowParameter) evt.getFormShowParameter();
        if (HRStringUtils.equals("entitytype", property)) {
            // 仅选择动态表单以及报表建模的数据。
            QFilter modelTypeFilter = new QFilter("modeltype", "in", Arrays.asList("DynamicFormModel", "ReportFormModel"));
            lsp.getListFilterParameter().setFilter(modelTypeFilter);
            lsp.getListFilterParameter().setFilter(EntityCtrlServiceHelper.buildFilterForF7(false));
        } else if (HRStringUtils.equals("bdtype", property)) {
            // 对于基础资料类型只允许选择基础资料表单。
            QFilter modelTypeFilter = new QFilter("modeltype", "=", "BaseFormModel");
            lsp.getListFilterParameter().setFilter(modelTypeFilter);
        }
        lsp.setFormId("bos_listf7");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // The referenced keys are queried on every operation, so delete and save both compare
        // against the current hrcs_entityctrl data for this entity type.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        String entityId = dataEntity.getString("entitytype.id");
        DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_entityctrl");
        DynamicObject dynamicObject = serviceHelper.queryOne("entryentity.propkey", new QFilter[]{new QFilter("entitytype", "=", entityId)});
        // Stays empty when no hrcs_entityctrl record exists for the entity type, so nothing counts
        // as referenced and every non-preset row can be deleted.
        List<String> usedPropKeys = new ArrayList<>(16);
        if (null != dynamicObject) {
            usedPropKeys = dynamicObject.getDynamicObjectCollection("entryentity").stream()
                    .map(it -> it.getString("propkey")).collect(Collectors.toList());
        }
        // 删除操作，存在引用的不允许删除，预置行不允许删除。
        if (HRStringUtils.equals(operateKey, "deleteentry")) {
            EntryGrid entryGrid = (EntryGrid) getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // With no rows selected, only a tip is shown; args is not cancelled here.
            if (selectRows.length <= 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                        "DynamicFormCtrlEdit_6", "hrmp-hrcs-formplugin"));
                return;
            }
            // 预置行不能删除。
            for (int selectRow : selectRows) {
                // A single preset row in the selection cancels the whole delete, even when other
                // selected rows could be removed.
                if (collection.get(selectRow).getBoolean("issyspreset")) {
                    getView().showErrorNotification(ResManager.loadKDString("预置数据无法删除",
                            "DynamicFormCtrlEdit_5", "hrmp-hrcs-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
            // 引用不允许删除。
            List<Integer> toDelRowIndexs = new ArrayList<>(selectRows.length);
            List<String> cannotDelPropKeys = new ArrayList<>(selectRows.length);
            for (int selectRow : selectRows) {
                DynamicObject row = collection.get(selectRow);
                String propKey = row.getString("propkey");
                if (usedPropKeys.contains(propKey)) {
                    cannotDelPropKeys.add(propKey);
                } else {
                    toDelRowIndexs.add(selectRow);
                }
            }
            // Deletable rows are removed here directly. For example, with rows 0, 1 and 2 selected
            // and only row 1's key referenced, rows 0 and 2 go and row 1 stays.
            if (toDelRowIndexs.size() > 0) {
                getModel().deleteEntryRows("entryentity", toDelRowIndexs.stream().mapToInt(Integer::intValue).toArray());
                // 已在此删除，不再按原选中行删除一次
                args.setCancel(true);
            }
            if (cannotDelPropKeys.size() > 0) {
                // 提示
                String msg = String.join(",", cannotDelPropKeys);
                getView().showErrorNotification(ResManager.loadKDString("%s存在引用不允许删除。",
                        "DynamicFormCtrlEdit_1", "hrmp-hrcs-formplugin", msg));
                args.setCancel(true);
            }
        } else if (HRStringUtils.equals(operateKey, "save")) {
            // 键值校验
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            // Only rows with both a key and a name are checked; a row missing either one is
            // skipped by these key checks.
            List<String> newPropKeys = entryEntity.stream().filter(it -> HRStringUtils.isNotEmpty(it.getString("propkey"))
                    && HRStringUtils.isNotEmpty(it.getString("propname"))).map(it -> it.getString("propkey"))
                    .collect(Collectors.toList());
            // 输入的键值只允许字母、数字、下划线和“.”
            for (String propKey : newPropKeys) {
                if (!isValidPropKey(propKey)) {
                    getView().showErrorNotification(ResManager.loadKDString("不能输入中文、下划线及”.“之外的特殊字符",
                            "DynamicFormCtrlEdit_3", "hrmp-hrcs-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // 键值最多三段，即最多关联两层基础资料属性。
                if (propKey.split("\\.").length > 3) {
                    getView().showErrorNotification(ResManager.loadKDString("只能关联两层基础资料属性",
                            "DynamicFormCtrlEdit_4", "hrmp-hrcs-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
            //校验基础资料类型为“业务单元”的数据行，“业务组织职能”是否为null。为null则不允许保存
            List<Integer> rowIds = Lists.newArrayListWithExpectedSize(entryEntity.size());
            for (DynamicObject row : entryEntity) {
                String bdTypeId = row.getString("bdtype.id");
                DynamicObject bucafunc = row.getDynamicObject("bucafunc");
                if (HRStringUtils.equals("bos_org", bdTypeId) && null == bucafunc) {
                    // Collects the grid seq rather than the collection index, so the message names
                    // row numbers as the user sees them; rows 2 and 5 give "2,5".
                    rowIds.add(row.getInt("seq"));
                }
            }
            if (CollectionUtils.isNotEmpty(rowIds)) {
                String rowStr = rowIds.stream().map(String::valueOf).collect(Collectors.joining(","));
                String message = ResManager.loadKDString("第%s行的基础资料类型为业务单元，请选择对应职能。",
                        "DynamicFormCtrlEdit_7", "hrmp-hrcs-formplugin", rowStr);
                getView().showMessage(message);
                args.setCancel(true);
                return;
            }
            OperationStatus status = getView().getFormShowParameter().getStatus();
            // A new record can have no references yet, so the reference prompt below applies only
            // to edits.
            if (OperationStatus.ADDNEW.equals(status)) {
                // 新增不用提示
                return;
            }
            // Set to "1" by confirmCallBack just before it re-invokes save. It is reset to "0"
            // here, so the next manual save prompts again.
            if (HRStringUtils.equals("1", getPageCache().get("hasConfirmed"))) {
                getPageCache().put("hasConfirmed", "0");
                // 已经提示过了，不需要再提示
                return;
            }
            if (!getModel().getDataChanged()) {
                // 页面没变更不用提示保存
                return;
            }
            // Prompts only if some referenced key is missing from the saved keys. For example,
            // referenced {a,b} and saved keys {a,c} lack b, so the user is asked to confirm.
            if (!newPropKeys.containsAll(usedPropKeys)) {
                getView().showConfirm(ResManager.loadKDString("业务对象维度映射已引用，变更后需要手动调整业务对象维度映射，避免验权失效",
                        "DynamicFormCtrlEdit_2", "hrmp-hrcs-formplugin"), MessageBoxOptions.OKCancel
                        , new ConfirmCallBackListener("save_confirm", this));
                args.setCancel(true);
            }
        }
    }

    /**
     * 校验键值是否只由数字、英文字母、下划线和 "." 组成。
     *
     * @param text 需要校验的字符串。
     * @return 校验通过则返回 true，否则false。
     */
    private boolean isValidPropKey(String text) {
        // The pattern is anchored at both ends, so find() succeeds only when the whole key
        // matches.
        Matcher matcher = PROP_KEY_PATTERN.matcher(text);
        return matcher.find();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // 重新执行一次保存操作
        if (HRStringUtils.equals("save_confirm", callBackId) && MessageBoxResult.Yes.equals(evt.getResult())) {
            // The flag must be stored before invokeOperation, because the re-run save reads it in
            // beforeDoOperation to skip the prompt.
            getPageCache().put("hasConfirmed", "1");
            getView().invokeOperation("save");
        }
    }
}
