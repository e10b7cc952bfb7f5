// Host platform stand-in: who runs the request (user and org), set from the run's script.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    /**
     * One static context is shared by every thread here; the platform keeps one per thread.
     */
    private static RequestContext current = new RequestContext();
    private String userId = "1";
    private long orgId = 1L;
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Lang getLang() {
        return lang;
    }
}
