package kd.hr.hrcs.common.constants.label;

/**
 * 打标值规则公式
 */
public interface FunctionConstants {
}
