// Host platform stand-in: runs an operation on stored rows: delete removes them, enable and disable set "enable" (a missing row is a validation error), others change nothing.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

public class OperationServiceHelper {
    /**
     * This stub ignores option and runs no validators or plugins; the platform runs them under
     * that option.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds, OperateOption option) {
        // the operation's type is bound in the entity's metadata ("key" or "key:type"), as for a form
        String bound = Metadata.form(entityNumber) == null || Metadata.form(entityNumber).getJSONObject("operations") == null
            ? null : Metadata.form(entityNumber).getJSONObject("operations").getString(operationKey);
        String type = bound == null ? operationKey : bound.substring(bound.indexOf(':') + 1);
        OperationResult result = new OperationResult();
        ValidateResult errors = new ValidateResult();
        for (Object id : pkIds) {
            if (Store.get().find(entityNumber, id) == null) {
                errors.getAllErrorInfo().add(new OperateErrorInfo(id, "数据不存在或已被删除：" + id));
            } else if (!"delete".equals(type) || Store.get().delete(entityNumber, id)) {
                if ("enable".equals(type) || "disable".equals(type)) {
                    DynamicObject row = Store.copy(Store.get().find(entityNumber, id));
                    row.set("enable", "enable".equals(type) ? "1" : "0");
                    Store.get().save(row);
                }
                result.getSuccessPkIds().add(Store.key(id));
            }
        }
        if (!errors.getAllErrorInfo().isEmpty()) {
            result.setSuccess(false);
            result.getValidateResult().getValidateErrors().add(errors);
        }
        return result;
    }
}
