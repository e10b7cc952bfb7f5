package kd.hr.hrcs.common.constants.hismodel;

/**
 * 实体依赖常量
 */
public interface HisEntityDependentConstants {
}
