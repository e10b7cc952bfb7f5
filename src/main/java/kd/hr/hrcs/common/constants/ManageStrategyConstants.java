package kd.hr.hrcs.common.constants;

/**
 * 管理策略常量
 */
public interface ManageStrategyConstants {

    /**
     * 行政组织类型标准：集团
     */
    Long ID_ORGTYPE_GROUP = 1010L;

    /**
     * 行政组织类型标准：公司
     */
    Long ID_ORGTYPE_COMPANY = 1020L;
}
