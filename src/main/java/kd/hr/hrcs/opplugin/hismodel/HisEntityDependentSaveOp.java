/*
 * After the save transaction, passes the operation's saveData variable to
 * HisEntityDependentService once for each saved entity, together with that entity's id; when the
 * variable is absent nothing is saved.
 */
package kd.hr.hrcs.opplugin.hismodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.hr.hrcs.bussiness.service.hismodel.HisEntityDependentService;

/**
 * 实体依赖保存操作：保存自定义控件传来的依赖图（操作参数saveData）
 */
public class HisEntityDependentSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        if (!getOption().containsVariable("saveData")) {
            return;
        }
        HisEntityDependentService service = new HisEntityDependentService();
        // Every entity in the batch receives the same saveData value.
        for (DynamicObject dataEntity : e.getDataEntities()) {
            service.saveData(dataEntity.getLong("id"), getOption().getVariableValue("saveData"));
        }
    }
}
