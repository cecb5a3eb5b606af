/*
 * Stand-in for the workflow engine's command context: one instance of each entity manager class
 * asked for; the stand-in engine registers no entity manager under an entity number.
 */
package kd.bos.workflow.engine.impl.interceptor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDException;

public class CommandContext {

    private final Map<Class<?>, Object> entityManagers = new HashMap<>();

    public Object getEntityManager(Class<?> type) {
        return entityManagers.computeIfAbsent(type, key -> {
            try {
                return key.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new KDException(e);
            }
        });
    }

    public Object getEntityManagerByEntityNumber(String entityNumber) {
        return null;
    }
}
