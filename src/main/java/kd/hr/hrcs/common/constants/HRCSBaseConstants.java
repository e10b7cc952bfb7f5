/*
 * Holds a shared boxed Long -1 for use where no value exists.
 */
package kd.hr.hrcs.common.constants;

/**
 * 人力公共服务基础常量
 */
public final class HRCSBaseConstants {

    /**
     * 无值时使用的 -1
     */
    public static final Long LONG_MINUS_ONE = -1L;

    private HRCSBaseConstants() {
    }
}
