package com.fensalor.deploy.runtime;

import java.lang.reflect.Method;

/**
 * One lifecycle or interceptor callback method. Types: 0 PostConstruct, 1 PreDestroy,
 * 2 PostActivate, 3 PrePassivate, 4 AroundInvoke, 5 AroundTimeout.
 */
public class Callback {
    /**
     * One of the codes 0 to 5 listed above; nothing here rejects other values.
     */
    public int type;
    public Method method;
    /** The method belongs to the component itself and takes no InvocationContext. */
    public boolean isComponentMethod;
    /** An EJB 2.x callback such as ejbCreate or ejbActivate. */
    public boolean isEjbCallback;

    /**
     * Stores the arguments as given; the fields are public and can be changed afterwards.
     */
    public Callback(int type, Method method, boolean isComponentMethod, boolean isEjbCallback) {
        this.type = type;
        this.method = method;
        this.isComponentMethod = isComponentMethod;
        this.isEjbCallback = isEjbCallback;
    }
}
