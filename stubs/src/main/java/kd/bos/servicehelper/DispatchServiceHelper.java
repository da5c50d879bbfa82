/* Stand-in for the absent platform: calls a micro-service registered as <cloud>.<app>.<service> in META-INF/kd-services.properties. */
package kd.bos.servicehelper;

import kd.bos.service.ServiceFactory;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String key = cloudId + "." + appId + "." + serviceName;
        Object service = ServiceFactory.lookup(key);
        if (service == null) {
            throw new IllegalStateException("no micro-service registered for " + key);
        }
        return ServiceFactory.invoke(service, methodName, params);
    }
}
