// Host platform stand-in: runs an operation on stored rows; delete removes them (a missing row is a validation error), others change nothing.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.host.Store;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds, OperateOption option) {
        OperationResult result = new OperationResult();
        ValidateResult errors = new ValidateResult();
        for (Object id : pkIds) {
            if (Store.get().find(entityNumber, id) == null) {
                errors.getAllErrorInfo().add(new OperateErrorInfo(id, "数据不存在或已被删除：" + id));
            } else if (!"delete".equals(operationKey) || Store.get().delete(entityNumber, id)) {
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
