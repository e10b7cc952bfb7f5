/*
 * Creates e-signature service implementations by reflection. It looks up the implementation class
 * name registered for an interface's fully qualified name, then builds it with the app info. Each
 * getter call creates a new instance.
 */
package kd.hr.hrcs.bussiness.service.esign.factory;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.hr.hrcs.bussiness.service.esign.api.AcrossCorporateAuth;
import kd.hr.hrcs.bussiness.service.esign.api.CorporateSealQuery;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;

/**
 * 电子签章服务工厂：按服务商注册的服务类（接口 -> 实现类）创建接口实例
 */
public class BaseESignSrvFactory {
    private final ESignAppInfo appInfo;
    /**
     * Maps interface class names to implementation class names; it may be null.
     */
    private final Map<String, String> instanceMap;

    public BaseESignSrvFactory(ESignAppInfo appInfo, Map<String, String> instanceMap) {
        this.appInfo = appInfo;
        this.instanceMap = instanceMap;
    }

    public CorporateSealQuery getCorporateSealQuery() {
        return create(CorporateSealQuery.class);
    }

    public AcrossCorporateAuth getAcrossCorporateAuth() {
        return create(AcrossCorporateAuth.class);
    }

    /** 未注册实现类时返回null */
    private <T> T create(Class<T> api) {
        // A null map, or a missing or blank entry, returns null instead of throwing, so callers
        // must null-check.
        String className = instanceMap == null ? null : instanceMap.get(api.getName());
        if (StringUtils.isBlank(className)) {
            return null;
        }
        try {
            // The implementation needs a public constructor taking ESignAppInfo. The name is
            // trimmed first, so stray spaces in the registration still resolve.
            Object instance = Class.forName(className.trim()).getConstructor(ESignAppInfo.class).newInstance(appInfo);
            return api.cast(instance);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("服务类注册有误：%s", "BaseESignSrvFactory_0",
                    "hrmp-hrcs-business"), className));
        }
    }
}
