// Host platform stand-in: the operation log; each entry is a row of bos_operationlog in the host's store.
package kd.bos.servicehelper.log;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.host.Store;

public class LogServiceHelper {
    public static void addLog(IFormView view, String opName, String opDescription) {
        DynamicObject log = new DynamicObject(Store.get().type("bos_operationlog"));
        log.set("form", view.getFormId());
        log.set("opname", opName);
        log.set("opdescription", opDescription);
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("time", new Date());
        Store.get().save(log);
    }
}
