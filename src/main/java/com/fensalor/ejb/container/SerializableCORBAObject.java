package com.fensalor.ejb.container;

import com.fensalor.corba.ORBManager;

import java.io.Serializable;
import java.rmi.Remote;

import javax.ejb.EJBException;
import javax.rmi.PortableRemoteObject;

/**
 * Serializable stand-in for a CORBA object reference: keeps its stringified IOR and, for an
 * RMI-IIOP stub, its remote interface, so that the reference is narrowed again when read back.
 */
final class SerializableCORBAObject implements Serializable {

    private String ior;
    private String type;

    SerializableCORBAObject(org.omg.CORBA.Object obj) {
        ior = ORBManager.getORB().object_to_string(obj);
        // Walks up the class chain and keeps the first interface extending Remote, skipping Remote
        // itself; with none found, type stays null.
        for (Class<?> c = obj.getClass(); c != null && type == null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                if (Remote.class.isAssignableFrom(i) && i != Remote.class) {
                    type = i.getName();
                    break;
                }
            }
        }
    }

    private Object readResolve() {
        try {
            org.omg.CORBA.Object obj = ORBManager.getORB().string_to_object(ior);
            if (type == null)
                return obj;
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            // Loaded without initialization through the reader's context class loader, then
            // narrowed to that interface.
            return PortableRemoteObject.narrow(obj, Class.forName(type, false, cl));
        } catch (Exception ex) {
            throw new EJBException(ex);
        }
    }
}
