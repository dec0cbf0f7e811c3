/*
 * Remote home creating Greeter objects, named in the broken descriptor.
 */
package com.fensalor.tools.appctl.beans;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface GreeterHome extends EJBHome {
    Greeter create() throws CreateException, RemoteException;
}
