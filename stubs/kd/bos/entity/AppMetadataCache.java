// Host platform stand-in: application metadata, read from the run's bos_devportal_bizapp rows.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.Store;

public class AppMetadataCache {
    /** The application with the id, or null when there is none. */
    public static AppInfo getAppInfo(String appId) {
        DynamicObject app = appId == null ? null : Store.get().find("bos_devportal_bizapp", appId);
        if (app == null) {
            return null;
        }
        String name = app.getString("name");
        return new AppInfo(appId, name == null ? null : new LocaleString(name), app.getString("bizcloud.id"));
    }
}
