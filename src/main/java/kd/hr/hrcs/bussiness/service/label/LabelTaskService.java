/*
 * Runs one label policy against the data of its label object. execute takes a distributed lock
 * keyed by the policy id, loads the policy, and delegates to label. It then always writes one
 * hrcs_lblpolicytask row with start and end time, a status, and either a result count or an error
 * message. label evaluates the policy's label value rules against every row of the object's join
 * entity. It then replaces the policy's earlier hrcs_labelresult rows with the new matches. A
 * second concurrent run of the same policy is refused rather than queued.
 */
package kd.hr.hrcs.bussiness.service.label;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.function.service.ReportFunctionExecuteService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.label.HRLabelObjectConfigServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.label.LabelServiceHelper;

/**
 * 标签策略任务：按策略的打标值规则给打标对象的数据打标，写入打标结果和任务记录
 */
public class LabelTaskService implements ILabelTaskService {
    private static final Log LOGGER = LogFactory.getLog(LabelTaskService.class);
    private static final String APP = "hrmp-hrcs-formplugin";
    /**
     * policyId keys the lock, the task row and every result row; taskNumber stamps the task row
     * and each result so results can be traced to the run.
     */
    private final Long policyId;
    private final String taskNumber;

    public LabelTaskService(Long policyId, String taskNumber) {
        this.policyId = policyId;
        this.taskNumber = taskNumber;
    }

    @Override
    public void execute() {
        // The lock name is "lbl_" plus the id, e.g. policy 42 locks "lbl_42". tryLock does not
        // wait, so a policy already running raises an error at once.
        DLock lock = DLock.create("lbl_" + policyId);
        if (!lock.tryLock()) {
            throw new KDBizException(ResManager.loadKDString("标签策略[%s]正在执行，请稍后再试。", "LabelTaskService_0", APP, policyId));
        }
        // The finally releases the lock on every path after it was acquired, including a missing
        // policy and a failing saveOne.
        try {
            DynamicObject policy = new HRBaseServiceHelper("hrcs_labelpolicy").queryOne(policyId);
            if (policy == null) {
                throw new KDBizException(ResManager.loadKDString("标签策略[%s]不存在。", "LabelTaskService_1", APP, policyId));
            }
            HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("hrcs_lblpolicytask");
            DynamicObject task = taskHelper.generateEmptyDynamicObject();
            task.set("number", taskNumber);
            task.set("labelpolicy", policyId);
            task.set("starttime", new Date());
            // Only KDException from label is caught; the task is then still saved with status "2"
            // and the message. Other exception types leave no task row. Status "1" marks success.
            try {
                task.set("resultcount", label(policy));
                task.set("status", "1");
            } catch (KDException e) {
                LOGGER.error("label task " + taskNumber + " failed", e);
                task.set("status", "2");
                task.set("message", e.getMessage());
            }
            // endtime is taken after label returns or fails, so the task spans the whole
            // evaluation in both outcomes.
            task.set("endtime", new Date());
            taskHelper.saveOne(task);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 每条数据取第一个成立的打标值规则，结果替换该策略上次的结果
     */
    private int label(DynamicObject policy) {
        // A policy whose label object has no join entity fails here, before any rule is read or
        // any old result is touched.
        long objId = policy.getLong("labelobject");
        DynamicObject joinEntity = HRLabelObjectConfigServiceHelper.getJoinEntity(objId);
        if (joinEntity == null) {
            throw new KDBizException(ResManager.loadKDString("打标对象[%s]没有主实体。", "LabelTaskService_2", APP, objId));
        }
        // Rules are limited to this object and to values of this policy's label, ordered by id.
        // The order matters because the first matching rule per row wins.
        DynamicObject[] rules = new HRBaseServiceHelper("hrcs_labelvaluerule").query("id,labelvalue,brmtarget", new QFilter[] {
            new QFilter("labelobject", "=", objId), new QFilter("labelvalue.label", "=", policy.getLong("label"))}, "id");
        // The field list decides which columns are copied into the variables the rule expressions
        // see.
        List<Map<String, Object>> fields = LabelServiceHelper.getFieldList(objId, null);
        ReportFunctionExecuteService executor = new ReportFunctionExecuteService();
        HRBaseServiceHelper resultHelper = new HRBaseServiceHelper("hrcs_labelresult");
        List<DynamicObject> results = new ArrayList<>();
        // The join entity is queried without a filter, so every row is evaluated and all results
        // are held in memory until the end.
        for (DynamicObject row : new HRBaseServiceHelper(joinEntity.getString("entitynumber")).query(null)) {
            Map<String, Object> values = new HashMap<>();
            for (Map<String, Object> field : fields) {
                String number = (String) field.get("fieldNumber");
                Object value = row.get(number);
                // Reference fields are reduced to their primary key, so expressions compare ids
                // rather than objects.
                values.put(number, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            for (DynamicObject rule : rules) {
                String expr = rule.getString("brmtarget.conditions");
                // A rule without conditions is skipped. Only a result equal to Boolean.TRUE
                // counts, so null or non-Boolean results mean no match.
                if (expr != null && Boolean.TRUE.equals(executor.execute(expr, values))) {
                    DynamicObject result = resultHelper.generateEmptyDynamicObject();
                    result.set("labelpolicy", policyId);
                    result.set("labelobject", objId);
                    result.set("label", policy.getLong("label"));
                    result.set("labelvalue", rule.getLong("labelvalue"));
                    result.set("dataid", row.getPkValue());
                    result.set("tasknumber", taskNumber);
                    results.add(result);
                    // The break keeps at most one result per data row; later rules are not tried
                    // once one matched.
                    break;
                }
            }
        }
        // Old results of this policy are deleted only after every row was evaluated, so an
        // exception while matching leaves the previous results in place.
        resultHelper.deleteByFilter(new QFilter[] {new QFilter("labelpolicy", "=", policyId)});
        resultHelper.save(results.toArray(new DynamicObject[0]));
        // The count of labelled rows becomes the task's resultcount, e.g. 100 rows with 30
        // matching give 30.
        return results.size();
    }
}
