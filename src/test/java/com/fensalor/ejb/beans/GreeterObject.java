package com.fensalor.ejb.beans;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/** The EJB 2.x remote view of GreeterBean. */
public interface GreeterObject extends EJBObject {
    /**
     * Every method of an EJBObject interface must declare RemoteException.
     */
    String greet(String name) throws GreetException, RemoteException;
}
