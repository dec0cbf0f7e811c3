package com.fensalor.ejb.container;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.naming.Referenceable;

/**
 * This class replaces CORBA object references, referenceable objects and
 * naming contexts in the serialized stream by their serializable
 * representations.
 */
public final class EJBObjectOutputStream extends ObjectOutputStream {
    //~ Constructors -----------------------------------------------------------

    /**
     * Creates an output stream for writing objects, with object
     * replacement enabled.
     *
     * @throws  IOException
     *      if underlying ouput stream throws one.
     *
     * @throws  SecurityException
     *      if object replacement cannot be enabled.
     */
    public EJBObjectOutputStream(final OutputStream out)
        throws IOException
    {
        super(out);
        // enableReplaceObject needs the SerializablePermission enableSubstitution when a security
        // manager is present, so it runs privileged; without that permission the constructor
        // throws SecurityException.
        AccessController.doPrivileged(
            new PrivilegedAction() {
                public Object run() {
                    enableReplaceObject(true);
                    return null;
                }
            }
        );
    }

    //~ Methods ----------------------------------------------------------------

    /**
     * Replaces CORBA object references, referenceable objects and naming
     * contexts by their serializable representations.
     *
     * @param obj
     *      the object to be replaced.
     * @return
     *      the replacement object.
     */
    protected Object replaceObject(Object obj) {
        // Order matters: an object that is both a CORBA object and Referenceable or a Context is
        // written as a CORBA object, and a Referenceable context as a reference.
        if (obj instanceof org.omg.CORBA.Object) {
            return new SerializableCORBAObject((org.omg.CORBA.Object)obj);
        } else if (obj instanceof Referenceable) {
            return new SerializableReference((Referenceable)obj);
        } else if (obj instanceof javax.naming.Context) {
            return new SerializableNamingContext((javax.naming.Context)obj);
        } else {
            // All other objects are written unchanged.
            return obj;
        }
    }
}
