package kd.hr.hrcs.common.constants.label;

/**
 * 打标值规则
 */
public interface LabelValueRuleConstants {
}
