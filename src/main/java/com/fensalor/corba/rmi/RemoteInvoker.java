package com.fensalor.corba.rmi;

import java.rmi.Remote;

/**
 * A server object called by method name: the client names a method of the object's interfaces
 * and its parameter types, and gets the result or the exception the method threw.
 */
public interface RemoteInvoker extends Remote {

    /**
     * parameterTypes selects among overloaded methods of that name; args follow the same order.
     */
    Object invoke(String methodName, Class[] parameterTypes, Object[] args) throws Throwable;
}
