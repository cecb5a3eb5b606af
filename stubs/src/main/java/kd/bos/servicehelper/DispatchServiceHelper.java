/*
 * Stand-in for the platform's call into another application's service: the stand-in of service
 * S of cloud c and application a is the class kd.c.a.service.S (without S's leading I) in stubs/;
 * the method is called by name.
 */
package kd.bos.servicehelper;

import java.lang.reflect.Method;

import kd.bos.exception.KDException;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
        Object... args) {
        try {
            Class<?> type = Class.forName("kd." + cloudId + "." + appId + ".service." + serviceName.replaceFirst("^I", ""));
            for (Method method : type.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    return method.invoke(type.newInstance(), args);
                }
            }
            throw new NoSuchMethodException(type.getName() + "." + methodName);
        } catch (ReflectiveOperationException e) {
            throw new KDException(e);
        }
    }
}
