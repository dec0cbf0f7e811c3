package com.fensalor.deploy.runtime;

import java.util.Iterator;

/**
 * An interceptor class with its callback methods and environment references, bound to a bean at
 * one level: 1 default, 2 class, 3 method.
 */
public class Interceptor extends CallbackTarget {
    public static final int DEFAULT_LEVEL = 1;
    public static final int CLASS_LEVEL = 2;
    public static final int METHOD_LEVEL = 3;

    private final int level;
    private EnvContext env;

    public Interceptor(Class<?> interceptorClass, int level) {
        super(interceptorClass);
        this.level = level;
    }

    /**
     * The same interceptor bound at another level; callbacks and references are shared.
     */
    Interceptor withLevel(int level) {
        if (level == this.level)
            return this;
        // The copy gets the same callbacks object, so removing a callback from one removes it from
        // the other.
        Interceptor copy = new Interceptor(targetClass, level);
        copy.callbacks = callbacks;
        // Creates the environment here if it is missing, so both share one EnvContext and
        // references added later show in both.
        copy.env = getEnvContext(true);
        return copy;
    }

    public Class<?> getInterceptorClass() {
        return targetClass;
    }

    public boolean isDefaultLevel() {
        return level == DEFAULT_LEVEL;
    }

    public boolean isClassLevel() {
        return level == CLASS_LEVEL;
    }

    public boolean isMethodLevel() {
        return level == METHOD_LEVEL;
    }

    public EnvContext getEnvContext(boolean create) {
        if (env == null && create)
            env = new EnvContext();
        return env;
    }

    public void addEnvRef(NamedObject ref) {
        getEnvContext(true).addNamedObject(ref);
    }

    /**
     * Hands the references declared for this interceptor to the bean's environment.
     */
    public void transferEnvRefs(EnvContext target) {
        // Skipped when target is this interceptor's own environment, so its references are not
        // added to itself.
        if (env != null && env != target) {
            for (NamedObject ref : env.getNamedObjects())
                target.addNamedObject(ref);
        }
    }

    /**
     * PostActivate and PrePassivate apply to stateful session beans only; they are dropped for
     * the other kinds of bean.
     */
    public void checkEjbCallbacks(EJBModel ejb) {
        boolean stateful = ejb instanceof SessionBeanModel && ((SessionBeanModel)ejb).isStateful();
        if (stateful)
            return;
        for (Iterator<Callback> it = callbacks.iterator(); it.hasNext();) {
            Callback cb = it.next();
            // Removed through the iterator so the collection can shrink while it is being walked.
            if (cb.type == 2 || cb.type == 3)
                it.remove();
        }
    }
}
