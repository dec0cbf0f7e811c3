/*
 * Remote interface declaring greet(), which BrokenGreeterBean does not implement.
 */
package com.fensalor.tools.appctl.beans;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface Greeter extends EJBObject {
    String greet() throws RemoteException;
}
