/*
 * Binds each custom tree control operation to its fixed method-name text, which getMethod returns.
 */
package kd.hr.hrcs.common.constants.econtract;

/**
 * 自定义树控件的方法名。
 */
public enum TreeMethodEnum {
    /** 初始化树 */
    INIT_TREE("initTree"),
    /** 更新树 */
    UPDATE_TREE("updateTree"),
    /** 刷新节点的过滤器标识 */
    NODE_FILTER("nodeFilter");

    private final String method;

    TreeMethodEnum(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }
}
