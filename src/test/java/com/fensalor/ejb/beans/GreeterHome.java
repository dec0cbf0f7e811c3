/*
 * The EJB 2.x remote home of GreeterBean; create returns a remote GreeterObject.
 */
package com.fensalor.ejb.beans;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface GreeterHome extends EJBHome {
    GreeterObject create() throws CreateException, RemoteException;
}
