package com.fensalor.corba.rmi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

import javax.rmi.PortableRemoteObject;

/**
 * Exports a target object as a RemoteInvoker: remote calls are dispatched to the target's
 * methods. Subclasses change what a call does through dispatch.
 */
public class Dispatcher extends PortableRemoteObject implements RemoteInvoker {

    protected Object target;

    public Dispatcher(Object target) throws RemoteException {
        this.target = target;
    }

    public Object invoke(String methodName, Class[] parameterTypes, Object[] args)
        throws Throwable {
        return dispatch(findMethod(methodName, parameterTypes), args);
    }

    public Object dispatch(Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException ex) {
            // Rethrows the target's own exception, so the caller sees what the method threw, not
            // InvocationTargetException.
            throw ex.getTargetException();
        }
    }

    /**
     * Takes the method from a public interface of the target where it can, since the target's
     * class itself need not be public (a driver's or a pool's connection class).
     */
    private Method findMethod(String name, Class[] types) throws NoSuchMethodException {
        // Searches from the target's class up through its superclasses; the first declared
        // interface with a matching signature wins.
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Class intf : c.getInterfaces()) {
                try {
                    return intf.getMethod(name, types);
                } catch (NoSuchMethodException ex) {
                    // try the next interface
                }
            }
        }
        // No interface has the method: falls back to the class, which throws NoSuchMethodException
        // if it lacks it too.
        return target.getClass().getMethod(name, types);
    }
}
