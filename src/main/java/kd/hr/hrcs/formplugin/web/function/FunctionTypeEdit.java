/*
 * Edits a formula function category, showing the application scope field only for a custom scope
 * type. After binding, and whenever the scope type changes, appscope is made required and visible
 * for a custom scope, optional and hidden otherwise. A change also resets appscope: to an empty
 * value for custom, to null otherwise.
 */
package kd.hr.hrcs.formplugin.web.function;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.hr.hbp.business.service.formula.enums.ScopeTypeEnum;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

import org.apache.commons.lang3.StringUtils;

/**
 * 公式函数类别编辑
 *
 */
public class FunctionTypeEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit bizAppF7 = this.getView().getControl("appscope");
        // Registers this plugin as the F7 lookup listener of appscope, so beforeF7Select runs
        // before its selection list opens.
        bizAppF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Clears the model's changed flag before binding.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 自定义时才显示适用业务领域
        BasedataEdit control = (BasedataEdit) getControl("appscope");
        // Scope type is read as text; ScopeTypeEnum.isCustom decides both required and visible
        // state.
        String scopeType = getModelValStr("rgfscopetype");
        if (ScopeTypeEnum.isCustom(scopeType)) {
            control.setMustInput(true);
            getView().setVisible(true, "appscope");
        } else {
            control.setMustInput(false);
            getView().setVisible(false, "appscope");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only a change of rgfscopetype updates the layout; appscope and other fields are ignored.
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case "rgfscopetype":
                scopeTypeChange();
                break;
            case "appscope":
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    /**
     * 适用范围属性变化，修改界面布局
     */
    private void scopeTypeChange() {
        BasedataEdit appScopeControl = (BasedataEdit) getControl("appscope");
        String scopeType = getModelValStr("rgfscopetype");
        if (ScopeTypeEnum.isCustom(scopeType)) {
            setMustInput(appScopeControl);
            // Unlike afterBindData, a change also resets appscope, so a value chosen under one
            // scope type does not carry over.
            setModelEmptyVal("appscope");
            show("appscope");
        } else {
            setNotMustInput(appScopeControl);
            setModelNullVal("appscope");
            hide("appscope");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        if (StringUtils.equals(fieldKey, "appscope")) {
        }
    }
}
