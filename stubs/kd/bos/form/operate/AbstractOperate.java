// Host platform stand-in: an operation of a form (save, delete, or one that does nothing but fire its events).
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;

public abstract class AbstractOperate {
    private final String operateKey;
    private final String operateType;
    private final IFormView view;
    private final OperateOption option = OperateOption.create();
    private LocaleString operateName;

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

    /** The operation's name as the user sees it: set by the host, else its key. */
    public LocaleString getOperateName() {
        return operateName == null ? new LocaleString(operateKey) : operateName;
    }

    public void setOperateName(LocaleString operateName) {
        this.operateName = operateName;
    }

    /** The entity the operation runs on: its form's entity. */
    public String getEntityId() {
        return view == null ? null : view.getEntityId();
    }

    public IFormView getView() {
        return view;
    }

    public OperateOption getOption() {
        return option;
    }
}
