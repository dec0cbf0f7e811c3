/*
 * Makes an EJB home reference into a serializable handle. The transient field is skipped by
 * default serialization, so only HandleDelegateImpl's stringified IOR goes into the stream, and
 * readObject narrows it back to an EJBHome.
 */
package com.fensalor.ejb.portable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.HomeHandle;

/**
 * Handle of an EJB home; the reference is written through the HandleDelegate.
 */
public final class HomeHandleImpl implements HomeHandle {

    private static final long serialVersionUID = 1L;

    private transient EJBHome ejbHome;

    public HomeHandleImpl(EJBHome ejbHome) {
        this.ejbHome = ejbHome;
    }

    public EJBHome getEJBHome() throws RemoteException {
        return ejbHome;
    }

    /**
     * A fresh delegate is used each time; the write and read here must stay symmetric.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        new HandleDelegateImpl().writeEJBHome(ejbHome, out);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        ejbHome = new HandleDelegateImpl().readEJBHome(in);
    }
}
