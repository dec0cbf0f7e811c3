/*
 * Interceptor for Logged beans that appends the name of each intercepted method to the static
 * CALLS list before the call runs.
 */
package com.fensalor.cdi.beans;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.interceptor.AroundInvoke;
import javax.interceptor.Interceptor;
import javax.interceptor.InvocationContext;

@Logged
@Interceptor
public class LogInterceptor {
    public static final List<String> CALLS = new CopyOnWriteArrayList<String>();

    @AroundInvoke
    public Object log(InvocationContext ctx) throws Exception {
        CALLS.add(ctx.getMethod().getName());
        // Proceeding passes the call to the target and returns its result unchanged.
        return ctx.proceed();
    }
}
