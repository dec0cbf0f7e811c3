package com.fensalor.ejb.container;

import java.io.Serializable;

import javax.ejb.EJBException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.spi.NamingManager;

/**
 * A serializable holder for the Reference of a Referenceable object.
 * The Reference is captured at construction time, and the object is
 * recreated through the JNDI object factory at readResolve() time.
 */
final class SerializableReference
    implements Serializable
{
    Reference refInfo;

    SerializableReference(Referenceable obj) {
        try {
            // The reference is captured once at construction. Later changes to the object are not
            // reflected.
            this.refInfo = obj.getReference();
        } catch (NamingException ex) {
            throw new EJBException(ex);
        }
    }

    private Object readResolve() {
        try {
            // Deserialization replaces this holder with the object built from the reference by the
            // JNDI object factory.
            return NamingManager.getObjectInstance(refInfo,
                                                   null, null, null);
        } catch (Exception ex) {
            throw new EJBException(ex);
        }
    }
}
