/*
 * Base class for scheduled permission export tasks. execute builds a progress consumer and passes
 * it, with the request context and task parameters, to the subclass's doExecute. The consumer
 * turns each (stage, total, complete) triple into a percentage and clamps it to the range 0 to 99.
 * It then stores that percentage, the stage label and the raw counts for this task id through the
 * scheduler's task DAO, and logs the update.
 */
package kd.hr.hrcs.formplugin.web.perm.init.task;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.ExecutorService;

import org.apache.commons.lang3.tuple.Triple;

public abstract class AbstractPermTask extends AbstractTask {
    /**
     * Subclasses format the current date with this pattern to build a dated suffix for the
     * exported file name.
     */
    protected static final String DATE_PATTERN = "yyyyMMdd";
    private final Log LOGGER = LogFactory.getLog(this.getClass());

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        doExecute(requestContext, map, getFeedbackProgress());
    }

    protected abstract void doExecute(RequestContext requestContext, Map<String, Object> map,
                                      Consumer<Triple<String, Long, Long>> feedbackProgress) throws KDException;

    protected Consumer<Triple<String, Long, Long>> getFeedbackProgress() {
        return progressInfo -> {
            String stageName = progressInfo.getLeft();
            long total = progressInfo.getMiddle();
            long complete = progressInfo.getRight();
            Map<String, Object> custData = Maps.newHashMapWithExpectedSize(2);
            long progress = 0L;
            // A total of zero leaves progress at 0 and avoids division by zero. For example,
            // complete 90 of total 100 gives 90.
            if (total != 0) {
                progress = complete * 100L / total;
            }
            // Values of 100 or more are held at 99 (for example, 150 of 100 gives 150 and then
            // 99). Negative values become 0, so the int cast below always receives 0 to 99.
            if (progress >= 100L) {
                progress = 99;
            } else if (progress < 0L) {
                progress = 0;
            }
            custData.put("desc", stageName);
            custData.put("total", String.valueOf(total));
            custData.put("complete", String.valueOf(complete));
            ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(this.taskId, (int) progress, stageName, custData);
            LOGGER.info("Update task[{}] process[{}] with data:[{}].", this.taskId, progress, custData);
        };
    }
}
