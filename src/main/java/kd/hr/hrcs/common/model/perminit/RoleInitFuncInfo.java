/*
 * Immutable value for one row of the role function report, holding the cloud, application,
 * business object and permission item names exactly as given.
 */
package kd.hr.hrcs.common.model.perminit;

/**
 * 角色功能报表的一行：云、应用、业务对象、权限项名称
 */
public class RoleInitFuncInfo {
    private final String bizCloudName;
    private final String appName;
    private final String entityType;
    private final String permItemName;

    public RoleInitFuncInfo(String bizCloudName, String appName, String entityType, String permItemName) {
        this.bizCloudName = bizCloudName;
        this.appName = appName;
        this.entityType = entityType;
        this.permItemName = permItemName;
    }

    public String getBizCloudName() {
        return bizCloudName;
    }

    public String getAppName() {
        return appName;
    }

    public String getEntityType() {
        return entityType;
    }

    public String getPermItemName() {
        return permItemName;
    }
}
