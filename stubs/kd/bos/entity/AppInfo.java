// Host platform stand-in: what the host knows of a deployed application (its name and cloud).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {
    private final String id;
    private final LocaleString name;
    private final String cloudId;

    public AppInfo(String id, LocaleString name, String cloudId) {
        this.id = id;
        this.name = name;
        this.cloudId = cloudId;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    public String getCloudId() {
        return cloudId;
    }
}
