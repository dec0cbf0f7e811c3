package com.fensalor.ejb.container;

import java.io.Serializable;

import javax.ejb.EJBException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Serializable stand-in for a naming context: keeps the context's full name and looks it up
 * again when read back.
 */
final class SerializableNamingContext implements Serializable {

    private String name;

    SerializableNamingContext(Context ctx) {
        try {
            // A failing name lookup makes construction fail with an EJBException.
            name = ctx.getNameInNamespace();
        } catch (NamingException ex) {
            throw new EJBException(ex);
        }
    }

    private Object readResolve() {
        try {
            InitialContext ic = new InitialContext();
            // An empty or missing name stands for the root, so the initial context itself is
            // returned.
            return (name == null || name.length() == 0) ? ic : ic.lookup(name);
        } catch (NamingException ex) {
            throw new EJBException(ex);
        }
    }
}
