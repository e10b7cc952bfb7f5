/*
 * Static helpers for role pages. One writes a success log line carrying the current user id. The
 * other resolves the organization dimension id and caches it in the page cache.
 */
package kd.hr.hrcs.bussiness.service.perm;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hrcs.bussiness.service.perm.check.DimService;

/**
 * 角色业务服务
 */
public class RoleService {
    private static final Log LOGGER = LogFactory.getLog(RoleService.class);

    private RoleService() {
    }

    /**
     * 记录操作成功日志
     */
    public static void commonWriteLog4Success(String operation, String entity, String permItem) {
        LOGGER.info("User {} {} on {} ({}) succeeded.", RequestContext.get().getCurrUserId(), operation, entity, permItem);
    }

    /**
     * 组织维度（hrcs_dimension 编码为 org），其ID缓存于页面 orgDimension
     */
    public static void getOrgDimension(IFormView view) {
        // When no dimension with number "org" exists, the orgDimension cache entry is left as it
        // was rather than cleared.
        Long dimensionId = DimService.getDimIdByNumber("org");
        if (dimensionId != null) {
            view.getPageCache().put("orgDimension", String.valueOf(dimensionId));
        }
    }
}
