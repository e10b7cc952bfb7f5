/*
 * Single-method contract for running one label policy task.
 */
package kd.hr.hrcs.bussiness.service.label;

/**
 * 标签策略任务
 */
public interface ILabelTaskService {
    void execute();
}
