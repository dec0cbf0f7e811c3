/*
 * Makes an EJB object reference into a serializable handle. The field is transient, so the stream
 * holds only what HandleDelegateImpl writes for the reference, its stringified IOR, and readObject
 * rebuilds the reference from that string.
 */
package com.fensalor.ejb.portable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.ejb.Handle;

/**
 * Handle of an EJB object; the reference is written through the HandleDelegate.
 */
public final class HandleImpl implements Handle {

    private static final long serialVersionUID = 1L;

    private transient EJBObject ejbObject;

    public HandleImpl(EJBObject ejbObject) {
        this.ejbObject = ejbObject;
    }

    public EJBObject getEJBObject() throws RemoteException {
        return ejbObject;
    }

    /**
     * A new delegate is created for each call; it keeps no state between writing and reading.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        new HandleDelegateImpl().writeEJBObject(ejbObject, out);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        ejbObject = new HandleDelegateImpl().readEJBObject(in);
    }
}
