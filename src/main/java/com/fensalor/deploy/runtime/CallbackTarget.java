/*
 * Collects the callback methods of one target class and its superclasses, checking each method's
 * modifiers and signature before registering it. Every addCallback overload ends in the
 * five-argument form, which runs checkCallBack when check is true and then doAddCallback.
 * doAddCallback ignores duplicates, rejects or skips a second method of one class for the same
 * type, and makes the method accessible. It also keeps the list ordered so that superclass methods
 * come before subclass methods. getCallbacks returns the live list, so callers see later
 * additions.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.server.VMOptions;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

import javax.interceptor.InvocationContext;

/**
 * The callback methods of a callback target.
 */
public class CallbackTarget {
    /**
     * Stored and returned only; none of the checks here read it.
     */
    protected Class<?> targetClass;
    /**
     * Callbacks of all types in one list, in the superclass-first order built by doAddCallback.
     */
    protected List<Callback> callbacks;
    /**
     * Fixed at construction: true makes checkCallBack demand static methods, false makes it forbid
     * them.
     */
    protected boolean staticMethods;

    public CallbackTarget(Class<?> targetClass) {
        // Defaults to non-static callback methods.
        this(targetClass, false);
    }

    public CallbackTarget(Class<?> targetClass, boolean staticMethods) {
        this.targetClass = targetClass;
        callbacks = new ArrayList<Callback>();
        this.staticMethods = staticMethods;
    }

    public Class<?> getTargetClass() {
        return targetClass;
    }

    public List<Callback> getCallbacks() {
        return callbacks;
    }

    public void addCallback(Callback cb) {
        // Re-registers the Callback's parts with checking on, so it gets the same checks as a bare
        // Method.
        addCallback(cb.type, cb.method, cb.isComponentMethod, cb.isEjbCallback);
    }

    public void addCallback(Callback cb, boolean check) {
        addCallback(cb.type, cb.method, cb.isComponentMethod, cb.isEjbCallback, check);
    }

    public void addCallback(int type, Method method) {
        // A bare Method counts as a component method that is not an EJB callback, with checking
        // on.
        addCallback(type, method, true, false);
    }

    public void addCallback(int type, Method method, boolean isComponentMethod) {
        addCallback(type, method, isComponentMethod, false);
    }

    public void addCallback(int type, Method method, boolean isComponentMethod, boolean isEjbCallback) {
        addCallback(type, method, isComponentMethod, isEjbCallback, true);
    }

    public void addCallback(int type, Method method, boolean isComponentMethod, boolean isEjbCallback, boolean check) {
        if (check) {
            // Checks run before anything is added, so an IllegalArgumentException leaves the list
            // unchanged.
            checkCallBack(type, method, isComponentMethod, isEjbCallback);
        }
        doAddCallback(type, method, isComponentMethod, isEjbCallback);
    }

    private void doAddCallback(int type, Method method, boolean isComponentMethod, boolean isEjbCallback) {
        // A callback method that is already registered for the same event is ignored.
        for (Callback cb : callbacks) {
            // Only entries of the same type are compared, so one method may be registered under
            // several types.
            if (cb.type == type) {
                // Method.equals compares declaring class, name, parameter and return types, so
                // adding the same method again adds no second entry.
                if (cb.method.equals(method)) {
                    return;
                } else if (cb.method.getDeclaringClass() == method.getDeclaringClass()) {
                    // A class must not declare two callback methods for the same lifecycle event.
                    if (VMOptions.strict()) {
                        throw new IllegalArgumentException(method.toString() + ": "
                                + "A class may not have more than one lifecycle callback methods "
                                + "for the same lifecycle event.");
                    } else {
                        // Outside strict mode the second method is only reported on standard
                        // output and is not registered; the first one stays.
                        System.out.println(method.toString() + ": "
                                + "A class may not have more than one lifecycle callback methods "
                                + "for the same lifecycle event.");
                        return;
                    }
                }
            }
        }

        // setAccessible lets later reflective calls reach non-public callback methods;
        // doPrivileged runs it with this code's own permissions when a security manager is active.
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                method.setAccessible(true);
                return null;
            }
        });

        Callback newcb = new Callback(type, method, isComponentMethod, isEjbCallback);
        // The superclass's callback must be performed before the subclass's.
        Class declClass = method.getDeclaringClass();
        // The method goes before the first entry of any type whose declaring class is its own
        // class or a subclass of it. For example, with the list [Sub.a], adding Base.b where Sub
        // extends Base gives [Base.b, Sub.a]. When no such entry exists, the method is appended.
        for (int i = 0; i < callbacks.size(); i++) {
            Callback cb = callbacks.get(i);
            if (declClass.isAssignableFrom(cb.method.getDeclaringClass())) {
                callbacks.add(i, newcb);
                return;
            }
        }
        callbacks.add(newcb);
    }

    private void checkCallBack(int type, Method method, boolean isComponentMethod, boolean isEjbCallback) {
        int mod = method.getModifiers();
        // The method must be static if and only if this target takes static methods.
        if (staticMethods) {
            if (!Modifier.isStatic(mod)) {
                throw new IllegalArgumentException(method.toString() + ": "
                        + "The lifecycle callback method must be static.");
            }
        } else if (Modifier.isStatic(mod)) {
            throw new IllegalArgumentException(method.toString() + ": "
                    + "The lifecycle callback method cannot be static.");
        }
        // Must not be final or abstract method.
        if (Modifier.isFinal(mod)) {
            throw new IllegalArgumentException(method.toString() + ": "
                    + "The lifecycle callback method cannot be final.");
        } else if (Modifier.isAbstract(mod)) {
            throw new IllegalArgumentException(method.toString() + ": "
                    + "The lifecycle callback method cannot be abstract.");
        }
        Class<?> returnType = method.getReturnType();
        Class<?>[] paramTypes = method.getParameterTypes();
        Class<?>[] exceptions = method.getExceptionTypes();
        // Types 4 and 5 must both be Object name(InvocationContext) throws Exception, with exactly
        // that one declared exception; isComponentMethod and isEjbCallback play no part for them.
        if (type == 4) {
            if (returnType != Object.class || paramTypes.length != 1 || paramTypes[0] != InvocationContext.class
                    || exceptions.length != 1 || exceptions[0] != Exception.class) {
                throw new IllegalArgumentException(method.toString() + ":"
                        + "The business interceptor method must have the signature: " + "Object "
                        + method.getName() + "(InvocationContext) throws Exception");
            }
        } else if (type == 5) {
            if (returnType != Object.class || paramTypes.length != 1 || paramTypes[0] != InvocationContext.class
                    || exceptions.length != 1 || exceptions[0] != Exception.class) {
                throw new IllegalArgumentException(method.toString() + ":"
                        + "The timeout interceptor method must have the signature: " + "Object "
                        + method.getName() + "(InvocationContext) throws Exception");
            }
        } else if (!isEjbCallback) {
            // This branch applies only when isEjbCallback is false; EJB callbacks of other types
            // pass with just the modifier checks. Component methods take no arguments, and the
            // others take the InvocationContext.
            if (isComponentMethod) {
                if (returnType != void.class || paramTypes.length != 0) {
                    throw new IllegalArgumentException(method.toString() + ":"
                            + "The lifecycle callback method must have the signature: " + "void "
                            + method.getName() + "()");
                }
            } else {
                if (returnType != void.class || paramTypes.length != 1 || paramTypes[0] != InvocationContext.class) {
                    throw new IllegalArgumentException(method.toString() + ":"
                            + "The lifecycle callback method must have the signature: " + "void "
                            + method.getName() + "(InvocationContext)");
                }
            }
            // Must not throw checked exception.
            for (Class<?> exc : exceptions) {
                // RuntimeException, Error and their subclasses are allowed in the throws clause.
                if (!RuntimeException.class.isAssignableFrom(exc) && !Error.class.isAssignableFrom(exc)) {
                    throw new IllegalArgumentException(method.toString() + ":"
                            + "The lifecycle callback method cannot throws a checked exception.");
                }
            }
        }
    }
}
