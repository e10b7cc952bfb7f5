// Host platform stand-in: an operation of a form (save, delete, or one that does nothing but fire its events).
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public abstract class AbstractOperate {
    private final String operateKey;
    private final String operateType;
    private final IFormView view;
    private final OperateOption option = OperateOption.create();

    protected AbstractOperate(String operateKey, String operateType, IFormView view) {
        this.operateKey = operateKey;
        this.operateType = operateType;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return operateType;
    }

    public IFormView getView() {
        return view;
    }

    public OperateOption getOption() {
        return option;
    }
}
