/*
 * Backs a small dialog for entering a mapping key. Before binding, it fills the key field from the
 * "customizekey" parameter when one is given. On "confirm" it checks the key's format and cancels
 * with a tip if the format is wrong. Otherwise it writes isChange and customizeKey into the parent
 * view's parameter map, returns that map and closes.
 */
package kd.hr.hrcs.formplugin.web.econtract;

import java.util.EventObject;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class CustomizeMappingF7ListPlugin extends HRDynamicFormBasePlugin {

    /**
     * matches() needs the whole key to be word characters, so "a_1" passes, while "a-1" and an
     * empty key fail.
     */
    private static Pattern PAT = Pattern.compile("\\w+");

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //获取映射Key自定义参数并给模型字段赋值
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String customizeKey = (String)customParams.get("customizekey");
        if (StringUtils.isNotEmpty(customizeKey)) {
            this.getModel().setValue("customizekey", customizeKey);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        if(!StringUtils.equals("confirm",formOperate.getOperateKey())){
            return;
        }
        //获取父页面自定义参数，校验映射Key后回传
        Map<String,Object> customParams = this.getView().getParentView().getFormShowParameter().getCustomParams();
        String customizeKey = (String)this.getModel().getValue("customizekey");
        if(!PAT.matcher(customizeKey).matches()){
            String msg = ResManager.loadKDString("映射Key为1-50位，格式要求由字母大小写或数字或者下划线组成。", "CustomizeMappingF7ListPlugin_0",
                "hrmp-hrcs-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
            args.setCancel(true);
            return;
        }
        customParams.put("isChange",Boolean.TRUE);
        customParams.put("customizeKey",customizeKey);
        this.getView().returnDataToParent(customParams);
        this.getView().close();
    }
}
