/*
 * Holds one interceptor callback method and the object it runs on; next links holders into a
 * chain, and invoke runs the method through reflection.
 */
package com.fensalor.ejb.container;

import com.fensalor.deploy.runtime.Callback;
import com.fensalor.deploy.runtime.Interceptor;

import javax.interceptor.InvocationContext;

final class RuntimeCallback {

    final Interceptor interceptor;
    final Callback callback;
    final Object target;
    RuntimeCallback next;

    RuntimeCallback(Interceptor interceptor, Callback callback, Object target) {
        this.interceptor = interceptor;
        this.callback = callback;
        this.target = target;
    }

    Object invoke(InvocationContext invctx) throws Exception {
        // Made accessible so non-public callback methods can be invoked reflectively.
        callback.method.setAccessible(true);
        if ( callback.type == 4 || callback.type == 5) {
            return callback.method.invoke(target, invctx);
        } else {
            //The return value will be ignored for @PostConstruct/@PreDestroy methods
            if (callback.isComponentMethod) {
                callback.method.invoke(target);
                // A component's own method takes no context, so the chain is advanced here after
                // it returns.
                return invctx.proceed();
            } else {
                return callback.method.invoke(target, invctx);
            }
        }
    }

}
