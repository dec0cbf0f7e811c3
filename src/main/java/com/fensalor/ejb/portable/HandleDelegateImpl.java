package com.fensalor.ejb.portable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.spi.HandleDelegate;
import javax.rmi.PortableRemoteObject;

/**
 * Writes and reads EJB object and home references in handles. The references are RMI-IIOP stubs,
 * whose serialized form is their IOR.
 */
public class HandleDelegateImpl implements HandleDelegate {

    public void writeEJBObject(EJBObject ejbObject, ObjectOutputStream out) throws IOException {
        out.writeObject(ejbObject);
    }

    public EJBObject readEJBObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        return (EJBObject)PortableRemoteObject.narrow(in.readObject(), EJBObject.class);
    }

    public void writeEJBHome(EJBHome ejbHome, ObjectOutputStream out) throws IOException {
        out.writeObject(ejbHome);
    }

    public EJBHome readEJBHome(ObjectInputStream in) throws IOException, ClassNotFoundException {
        return (EJBHome)PortableRemoteObject.narrow(in.readObject(), EJBHome.class);
    }
}
