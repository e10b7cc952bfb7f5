/*
 * Prepares the value-rule sub-form for one label object. It reads the label object id, scene id
 * and expression passed by the opener and binds the label object to the model. It then starts the
 * embedded formula page with that object's field list and the report execute service.
 */
package kd.hr.hrcs.formplugin.web.label;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.function.service.ReportFunctionExecuteService;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.function.ReportFunctionSubPagePlugin;
import kd.hr.hrcs.bussiness.servicehelper.label.LabelServiceHelper;
import kd.hr.hrcs.common.constants.label.LabelValueRuleConstants;

public class LabelValueRulePlugin extends ReportFunctionSubPagePlugin implements LabelValueRuleConstants {
    private final static String  LABEL_OBJECT="labelobject";
    @Override
    public void beforeBindData(EventObject evtObj) {
        super.beforeBindData(evtObj);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long lblObjId = (Long)customParams.get(LABEL_OBJECT);
        String expr=(String)customParams.get("expression");
        getPageCache().put("expr", expr);
        // The id is set and the referenced DynamicObject is read back, so the id passed on below
        // is the one the model resolved.
        this.getModel().setValue(LABEL_OBJECT, lblObjId);
        DynamicObject labelObject = (DynamicObject)this.getModel().getValue(LABEL_OBJECT);
        initRuleExpForm(labelObject.getLong("id"), (Long) customParams.get("scene"));

        // The values set here by code are then not counted as user edits.
        this.getModel().setDataChanged(false);

    }

    /**
     * 初始化公式子页面，没有传入公式时取规则目标中的条件
     */
    private void initRuleExpForm(Long lblObjId, Long sceneId) {
        List<Map<String, Object>> fieldList = LabelServiceHelper.getFieldList(lblObjId, sceneId);
        String expr = getPageCache().get("expr");
        // When the opener passed no expression, the conditions of the bound brmtarget are used, if
        // one is set.
        if(HRStringUtils.isEmpty(expr)){
            DynamicObject brmTarget= (DynamicObject)getModel().getValue("brmtarget");
            if(brmTarget !=null){
                expr =brmTarget.getString("conditions");
            }
        }


        initFuncPageView("functionconfigflax", fieldList, ReportFunctionExecuteService.class.getName(),expr);
    }
}
