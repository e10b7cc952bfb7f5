package kd.hr.hrcs.bussiness.service.perm;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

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
}
