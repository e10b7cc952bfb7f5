/*
 * Runs a label task on the spot from an edit form: every operation is cancelled, and instead the
 * policy's lock is force-released and a LabelTaskService runs with the form's policy id and task
 * number.
 */
package kd.hr.hrcs.formplugin.web.label;

import java.util.EventObject;

import kd.bos.dlock.DLock;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.hr.hrcs.bussiness.service.label.ILabelTaskService;
import kd.hr.hrcs.bussiness.service.label.LabelTaskService;

/**
 * 标签本地测试
 */
public class LabelPolicyTaskTestPlugin extends HRCoreBaseBillEdit {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // The form operation itself never proceeds; pressing it only starts the task.
        args.setCancel(true);

        // policyid is read as text and parsed; a non-numeric value throws NumberFormatException.
        Long policyId = Long.parseLong(String.valueOf(this.getModel().getValue("policyid")));

        // The lock name is lbl_ followed by the policy id, e.g. policy 42 gives lbl_42.
        DLock.forceUnlock(new String[]{"lbl_" + policyId});
        ILabelTaskService labelTask = new LabelTaskService(policyId, String.valueOf(this.getModel().getValue("tasknumber")));
        labelTask.execute();
    }
}
