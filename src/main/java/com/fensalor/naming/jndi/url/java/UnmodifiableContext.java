/*
 * Wraps a ContextProvider as a read-only JNDI context. Every bind, rebind, unbind, rename and
 * subcontext change, in both Name and String forms, throws OperationNotSupportedException, while
 * reads are left to TransientContext. decodeObject lets JNDI object factories turn References into
 * real objects. It also wraps any ContextProvider result in a new UnmodifiableContext, so nested
 * namespaces stay read-only too.
 */
package com.fensalor.naming.jndi.url.java;

import com.fensalor.naming.jndi.ContextProvider;
import com.fensalor.naming.jndi.TransientContext;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.NamingManager;

public class UnmodifiableContext extends TransientContext {
    public UnmodifiableContext(String namespace, ContextProvider prov, Hashtable env) {
	super(namespace, prov, env);
    }

    /**
     * NamingManager.getObjectInstance runs the factory a Reference names, such as
     * UserTransactionFactory for the component UserTransaction entry, and returns other objects as
     * given. NamingException and RuntimeException pass through unchanged, while any other
     * exception from a factory is wrapped in a NamingException with it as the root cause.
     */
    protected Object decodeObject(Object obj, Name name) throws NamingException  {
	try {
	    obj = NamingManager.getObjectInstance(obj, name, this, env);
	} catch (NamingException ex) {
	    throw ex;
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (Exception ex) {
	    NamingException nex = new NamingException();
	    nex.setRootCause(ex);
	    throw nex;
	}
	if (obj instanceof ContextProvider) {
	    // A provider such as the shared EnvContextProvider returned for "env" becomes a nested
	    // read-only context that shares this context's environment, with a namespace that
	    // getNamespaceFor derives from the looked-up name.
	    obj = new UnmodifiableContext(getNamespaceFor(name), (ContextProvider)obj, env);
	}
	return obj;
    }

    public void bind(Name name, Object obj)
	throws NamingException
    {
        throw new OperationNotSupportedException("bind not supported");
    }

    public void bind(String name, Object obj)
	throws NamingException
    {
        throw new OperationNotSupportedException("bind not supported");
    }

    public void rebind(Name name, Object obj)
	throws NamingException
    {
        throw new OperationNotSupportedException("rebind not supported");
    }

    public void rebind(String name, Object obj)
	throws NamingException
    {
        throw new OperationNotSupportedException("rebind not supported");
    }

    public void unbind(Name name)
	throws NamingException
    {
        throw new OperationNotSupportedException("unbind not supported");
    }

    public void unbind(String name)
	throws NamingException
    {
        throw new OperationNotSupportedException("unbind not supported");
    }

    public void rename(Name oldname, Name newname)
	throws NamingException
    {
        throw new OperationNotSupportedException("rename not supported");
    }

    public void rename(String oldname, String newname)
	throws NamingException
    {
        throw new OperationNotSupportedException("rename not supported");
    }

    public void destroySubcontext(Name name)
	throws NamingException
    {
        throw new OperationNotSupportedException("destroySubcontext not supported");    
    }

    public void destroySubcontext(String name)
	throws NamingException
    {
        throw new OperationNotSupportedException("destroySubcontext not supported");
    }

    public Context createSubcontext(Name name)
	throws NamingException
    {
        throw new OperationNotSupportedException("createSubcontext not supported");
    }

    public Context createSubcontext(String name)
	throws NamingException
    {
        throw new OperationNotSupportedException("createSubcontext not supported");    
    }
}
