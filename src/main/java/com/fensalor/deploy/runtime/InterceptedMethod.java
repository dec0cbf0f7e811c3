/*
 * Holds the interceptors bound to one bean method, their explicit order, and whether default or
 * class interceptors are excluded for it.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;

import java.lang.reflect.Method;

/**
 * The method-level interceptor binding of one bean method.
 */
public class InterceptedMethod {
    private final Method method;
    private Interceptor[] interceptors = new Interceptor[0];
    /**
     * Null until an order is set.
     */
    private String[] interceptorOrder;
    private boolean excludeDefaultInterceptors;
    private boolean excludeClassInterceptors;

    public InterceptedMethod(Method method) {
        this.method = method;
    }

    public Method getMethod() {
        return method;
    }

    public Interceptor[] getInterceptors() {
        return interceptors;
    }

    void addInterceptor(Interceptor interceptor) {
        // Interceptors are matched by class identity, so a second binding of the same class is
        // ignored and the first one is kept.
        for (Interceptor it : interceptors) {
            if (it.getInterceptorClass() == interceptor.getInterceptorClass())
                return;
        }
        interceptors = Utils.addToList(interceptors, interceptor);
    }

    public String[] getInterceptorOrder() {
        return interceptorOrder;
    }

    void setInterceptorOrder(String[] order) {
        this.interceptorOrder = order;
    }

    public boolean isExcludeDefaultInterceptors() {
        return excludeDefaultInterceptors;
    }

    public boolean isExcludeClassInterceptors() {
        return excludeClassInterceptors;
    }

    /**
     * Bit 1 excludes the default interceptors, bit 2 the class interceptors.
     */
    void addExclusion(int exclusion) {
        // Flags only accumulate and are never cleared: exclusion 3 sets both, and a later call
        // with 1 leaves the class flag set.
        if ((exclusion & 1) != 0)
            excludeDefaultInterceptors = true;
        if ((exclusion & 2) != 0)
            excludeClassInterceptors = true;
    }
}
