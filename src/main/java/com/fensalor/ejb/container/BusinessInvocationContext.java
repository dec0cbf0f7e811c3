package com.fensalor.ejb.container;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.ejb.Timer;

/**
 * Invocation context of an around-invoke or around-timeout chain: proceed() runs the next
 * interceptor and, after the last one, the bean method with the current parameters. Exceptions
 * reach the interceptors unwrapped.
 */
class BusinessInvocationContext extends LifeCycleInvocationContext {

    private final Method method;
    private Object[] args;
    /**
     * Null for business calls; set only for timeout calls.
     */
    private final Timer timer;

    BusinessInvocationContext(Object target, Method method, Object[] args, RuntimeCallback callbacks) {
        this(target, method, args, callbacks, null);
    }

    BusinessInvocationContext(Object target, Method method, Object[] args,
                              RuntimeCallback callbacks, Timer timer) {
        super(target, callbacks);
        this.method = method;
        this.args = args;
        this.timer = timer;
    }

    @Override
    public Object getTimer() {
        return timer;
    }

    @Override
    public Method getMethod() {
        return method;
    }

    @Override
    public Object[] getParameters() {
        return args;
    }

    @Override
    public void setParameters(Object[] params) {
        Class<?>[] types = method.getParameterTypes();
        // A null array counts as zero parameters. Only the count is checked, not the types; e.g.
        // null for a method with one parameter throws.
        int n = params == null ? 0 : params.length;
        if (n != types.length)
            throw new IllegalArgumentException("Wrong number of parameters for " + method);
        args = params;
    }

    @Override
    Object proceedTarget() throws Exception {
        try {
            // Lets non-public bean methods, such as a private timeout method, be invoked.
            method.setAccessible(true);
            // a timeout method without a Timer parameter is called without the timer
            Object[] a = (method.getParameterTypes().length == 0) ? null : args;
            return method.invoke(getTarget(), a);
        } catch (InvocationTargetException ex) {
            throw unwrap(ex);
        }
    }
}
