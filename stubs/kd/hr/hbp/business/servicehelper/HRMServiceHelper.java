/*
 * Stand-in for the HR base platform's micro-service call: the service of an app is the class
 * app.service in stubs/, and the method is called by its name and argument count.
 */
package kd.hr.hbp.business.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class HRMServiceHelper {
    public static Object invokeHRMPService(String app, String service, String method, Object[] args) {
        try {
            Class<?> serviceClass = Class.forName(app + "." + service);
            for (Method candidate : serviceClass.getMethods()) {
                if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                    return candidate.invoke(serviceClass.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new NoSuchMethodException(app + "." + service + "." + method);
        } catch (ReflectiveOperationException e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            throw new KDBizException(cause, new ErrorCode("", "invoke " + app + " " + service + " " + method + " failed: " + cause));
        }
    }
}
