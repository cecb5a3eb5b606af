/* Stand-in for the workflow engine's service factory: one instance of each service asked for. */
package kd.bos.workflow.service.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;

public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    public static Object getService(Class<?> type) {
        return SERVICES.computeIfAbsent(type, key -> {
            try {
                return key.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new KDException(e);
            }
        });
    }
}
