// HR base library replacement: calls a micro-service by name; the services are the in-process replacements.
package kd.hr.hbp.business.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import econtract.provider.EContractServer;

public class HRMServiceHelper {
    private static final Map<String, Class<?>> SERVICES = new HashMap<>();

    static {
        SERVICES.put("IHRCSEContractService", EContractServer.class);
    }

    /**
     * Calls a static method, matched by name and argument count, on the one local class mapped
     * above, not the named cloud and app's service as the platform does.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        Class<?> service = SERVICES.get(serviceName);
        if (service == null) {
            throw new IllegalStateException("no service " + serviceName + " in " + cloudId + "/" + appId);
        }
        for (Method method : service.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(null, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no method " + methodName + " in " + serviceName);
    }
}
