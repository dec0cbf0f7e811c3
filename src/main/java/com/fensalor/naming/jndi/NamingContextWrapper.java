/*
 * Gives the JNDI layer one call surface over three kinds of CosNaming context, choosing the
 * variant once in wrap and then dispatching by override. The base class forwards each operation
 * straight to the held context and refuses value bindings. The JNamingContext variant sends value
 * bindings as encoded bytes through the extended interface, and the TransientNamingContext variant
 * calls the servant's local_ methods for value binding, resolve and bind_new_context.
 */
package com.fensalor.naming.jndi;

import com.fensalor.naming.ins.TransientNamingContext;
import com.fensalor.naming.ins.ext.JNamingContext;
import com.fensalor.naming.ins.ext.JNamingContextHelper;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.SystemException;
import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotEmpty;
import org.omg.CosNaming.NamingContextPackage.NotFound;

/**
 * The wrapper class for calling methods on a org.omg.CosNaming.NamingContext instance.
 **/
class NamingContextWrapper<NC extends NamingContext> {
    /**
     * Its static type is fixed by NC, so subclasses call the extended or local methods without
     * casts.
     */
    NC nc;

    static NamingContextWrapper wrap(org.omg.CORBA.Object ncRef)
        throws SystemException
    {
        if (ncRef == null) {
            return null;
        } else
        if (ncRef instanceof TransientNamingContext) {
            return new TransientNamingContextWrapper((TransientNamingContext)ncRef);
        }
        try {
            // Narrowing fails with BAD_PARAM when the reference does not support the extended
            // interface; that case falls back to the plain wrapper, whose own narrow may still
            // throw BAD_PARAM to the caller.
            return new JNamingContextWrapper(JNamingContextHelper.narrow(ncRef));
        } catch (BAD_PARAM ex) {
            return new NamingContextWrapper(NamingContextHelper.narrow(ncRef));
        }
    }

    NamingContextWrapper(NC nc) {
        this.nc = nc;
    }

    void bind(NameComponent[] path, org.omg.CORBA.Object obj)
        throws NotFound,CannotProceed,InvalidName,AlreadyBound
    {
        nc.bind(path, obj);
    }

    void bind_context(NameComponent[] path, NamingContext ctx)
        throws NotFound,CannotProceed,InvalidName,AlreadyBound
    {
        nc.bind_context(path, ctx);
    }

    void bind_value(NameComponent[] path, Object value, byte[] encoded)
        throws NotFound,CannotProceed,InvalidName,AlreadyBound
    {
        // The plain wrapper cannot store non-CORBA values, so both value-binding methods here
        // always throw IllegalArgumentException.
        throw new IllegalArgumentException("Only instance of CORBA object can be bound");
    }

    void rebind(NameComponent[] path, org.omg.CORBA.Object obj)
        throws NotFound,CannotProceed,InvalidName
    {
        nc.rebind(path, obj);
    }

    void rebind_context(NameComponent[] path, NamingContext ctx)
        throws NotFound,CannotProceed,InvalidName
    {
        nc.rebind_context(path, ctx);
    }

    void rebind_value(NameComponent[] path, Object value, byte[] encoded)
        throws NotFound,CannotProceed,InvalidName
    {
        throw new IllegalArgumentException("Only instanceof CORBA object can be bound");
    }

    org.omg.CORBA.Object resolve(NameComponent[] path)
        throws NotFound,CannotProceed,InvalidName
    {
        return nc.resolve(path);
    }

    void unbind(NameComponent[] path)
        throws NotFound,CannotProceed,InvalidName
    {
        nc.unbind(path);
    }

    void list(int how_many, BindingListHolder bl, BindingIteratorHolder bi) {
        nc.list(how_many, bl, bi);
    }

    NamingContext new_context() {
        return nc.new_context();
    }

    NamingContext bind_new_context(NameComponent[] path)
        throws NotFound,AlreadyBound,CannotProceed,InvalidName
    {
        return nc.bind_new_context(path);
    }

    void destroy()
        throws NotEmpty
    {
        nc.destroy();
    }

    static class TransientNamingContextWrapper extends NamingContextWrapper<TransientNamingContext> {
        TransientNamingContextWrapper(TransientNamingContext nc) {
            super(nc);
        }

        void bind_value(NameComponent[] path, Object value, byte[] encoded)
            throws NotFound,CannotProceed,InvalidName,AlreadyBound
        {
            // Passes both the original object and its encoded bytes to the local method.
            nc.local_bind_value(path, value, encoded);
        }

        void rebind_value(NameComponent[] path, Object value, byte[] encoded)
            throws NotFound,CannotProceed,InvalidName
        {
            nc.local_rebind_value(path, value, encoded);
        }

        org.omg.CORBA.Object resolve(NameComponent[] path)
            throws NotFound,CannotProceed,InvalidName
        {
            // Only resolve, bind_new_context and the value bindings go to local methods; bind,
            // rebind, unbind, list, new_context and destroy still use the inherited forwarding
            // calls.
            return nc.local_resolve(path);
        }

        NamingContext bind_new_context(NameComponent[] path)
            throws NotFound,AlreadyBound,CannotProceed,InvalidName
        {
            return nc.local_bind_new_context(path);
        }
    }

    private static class JNamingContextWrapper extends NamingContextWrapper<JNamingContext> {
        JNamingContextWrapper(JNamingContext nc) {
            super(nc);
        }

        void bind_value(NameComponent[] path, Object value, byte[] encoded)
            throws NotFound,CannotProceed,InvalidName,AlreadyBound
        {
            // Only the encoded bytes cross the extended interface; the value argument is ignored.
            nc.bind_value(path, encoded);
        }

        void rebind_value(NameComponent[] path, Object value, byte[] encoded)
            throws NotFound,CannotProceed,InvalidName
        {
            nc.rebind_value(path, encoded);
        }
    }
}
