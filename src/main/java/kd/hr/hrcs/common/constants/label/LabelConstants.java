package kd.hr.hrcs.common.constants.label;

/**
 * 标签
 */
public interface LabelConstants {
    /**
     * 预置的“未分类”因子分类（hrcs_lblfieldtype，labelobjectid 为 0，各打标对象共用）
     */
    long VAL_DEFAULT_NODE_ID = 1L;
}
