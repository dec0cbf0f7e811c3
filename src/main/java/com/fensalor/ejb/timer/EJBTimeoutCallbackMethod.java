package com.fensalor.ejb.timer;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.ejb.EJBException;
import javax.ejb.Timer;

/**
 * Checks the signature of a timeout callback: void, neither static nor final, and taking either
 * no argument or one javax.ejb.Timer.
 */
public final class EJBTimeoutCallbackMethod {

    private EJBTimeoutCallbackMethod() {}

    /**
     * @return true if the method takes a Timer argument
     * @throws EJBException if the method is not a valid timeout callback
     */
    public static boolean check(Method method) {
        int mod = method.getModifiers();
        Class<?>[] params = method.getParameterTypes();
        // The argument must be exactly Timer: a subtype or Object parameter is rejected.
        // Visibility is not checked.
        if (method.getReturnType() != void.class || Modifier.isStatic(mod) || Modifier.isFinal(mod)
                || params.length > 1 || (params.length == 1 && params[0] != Timer.class)) {
            throw new EJBException("Invalid timeout callback method " + method
                + ": it must return void, must not be static or final and may only take a "
                + Timer.class.getName() + " argument");
        }
        // True only when the single parameter is Timer; a no-argument method returns false.
        return params.length == 1;
    }
}
