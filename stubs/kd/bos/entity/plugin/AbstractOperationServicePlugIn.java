// Host platform stand-in: the base of an operation's server plug-in; the host runs it after the operation wrote its data.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.AfterOperationArgs;

public abstract class AbstractOperationServicePlugIn {
    private OperateOption option;

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
