package com.fensalor.ejb.portable;

import com.fensalor.corba.ORBManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.spi.HandleDelegate;
import javax.rmi.PortableRemoteObject;
import javax.rmi.CORBA.Stub;

/**
 * Writes and reads EJB object and home references in handles as stringified IORs: a stub written
 * as an object names its class, which a JVM that generated its stubs at run time cannot load.
 */
public class HandleDelegateImpl implements HandleDelegate {

    public void writeEJBObject(EJBObject ejbObject, ObjectOutputStream out) throws IOException {
        out.writeObject(ior(ejbObject));
    }

    public EJBObject readEJBObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // string_to_object yields a plain CORBA object, so narrow is what makes it usable as the
        // EJBObject interface.
        return (EJBObject)PortableRemoteObject.narrow(object(in), EJBObject.class);
    }

    public void writeEJBHome(EJBHome ejbHome, ObjectOutputStream out) throws IOException {
        out.writeObject(ior(ejbHome));
    }

    public EJBHome readEJBHome(ObjectInputStream in) throws IOException, ClassNotFoundException {
        return (EJBHome)PortableRemoteObject.narrow(object(in), EJBHome.class);
    }

    private static String ior(Object stub) {
        // The reference must be a javax.rmi.CORBA.Stub, or the cast throws ClassCastException. It
        // is stringified with the stub's own ORB.
        return ((Stub)stub)._orb().object_to_string((Stub)stub);
    }

    private static org.omg.CORBA.Object object(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Reads back with the ORBManager ORB, not the writer's. The stream must hold the String
        // written by ior at this position.
        return ORBManager.getORB().string_to_object((String)in.readObject());
    }
}
