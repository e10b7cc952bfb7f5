/*
 * Maps a permission file id to its user id, using 0 when no file is found.
 */
package kd.hr.hrcs.bussiness.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 权限档案服务
 */
public class PermFilesServiceHelper {
    private PermFilesServiceHelper() {
    }

    /**
     * 权限档案的用户ID，档案不存在时为0
     */
    public static Long getUserIdByPermFile(long permFileId) {
        // Only the user field is loaded, which is enough to read user.id.
        DynamicObject permFile = new HRBaseServiceHelper("hrcs_userpermfile").queryOne("user", permFileId);
        return permFile == null ? Long.valueOf(0L) : Long.valueOf(permFile.getLong("user.id"));
    }
}
