package com.fensalor.ejb.beans;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

/** Records each intercepted method and wraps the result of echo in angle brackets. */
public class TraceInterceptor {
    public static final List<String> CALLS = new CopyOnWriteArrayList<String>();

    /**
     * Every intercepted method name is recorded, in call order.
     */
    @AroundInvoke
    public Object trace(InvocationContext ic) throws Exception {
        CALLS.add(ic.getMethod().getName());
        Object result = ic.proceed();
        // Only echo is changed: echo("x") returns "<x>", and a null result becomes "<null>".
        return ic.getMethod().getName().equals("echo") ? "<" + result + ">" : result;
    }
}
