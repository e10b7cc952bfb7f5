// Host platform stand-in: which application's parameters, for which organisation.
package kd.bos.entity.param;

public class AppParam {
    private String appId;
    private Long orgId;

    public AppParam(String appId, Long orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public Long getOrgId() {
        return orgId;
    }
}
