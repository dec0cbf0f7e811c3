/*
 * Forwards lookups, listing and emptiness checks to the environment provider of the thread's
 * current invocation. It uses the component's environment, or the application's environment when
 * built with inapp true. Since only that flag is kept, one static instance can be shared across
 * invocations. Every forwarded call outside an invocation fails with ConfigurationException, and
 * mutators throw OperationNotSupportedException.
 */
package com.fensalor.naming.jndi.url.java;

import com.fensalor.invocation.Invocation;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.naming.jndi.ContextProvider;

import javax.naming.ConfigurationException;
import javax.naming.NameClassPair;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

final class EnvContextProvider implements ContextProvider {
    public EnvContextProvider() {
    }
 
    /**
     * False unless the one-argument constructor sets it; JavaAppContextProvider passes true.
     */
    private boolean inapp = false; // "java:app/env" lookup in application context

    public EnvContextProvider(boolean inapp) {
        this.inapp = inapp;
    }

    /**
     * The provider is resolved again on every call rather than cached, so each call follows
     * whichever invocation is current on the calling thread at that moment.
     */
    private ContextProvider getEnvContextProvider() throws NamingException {
        Invocation inv = InvocationContext.currentInvocation();
        if (inv == null) {
            throw new ConfigurationException("No environment context");
        }
        if (inapp) {
            return inv.getAppContext().getEnvContext().getContextProvider();
        }
        return inv.getEnvContext().getContextProvider();
    }

    public Object lookup(String name) throws NamingException {
        return getEnvContextProvider().lookup(name);
    }

    public NameClassPair[] list() throws NamingException {
        return getEnvContextProvider().list();
    }

    public void bind(String name, Object obj) throws NamingException {
        throw new OperationNotSupportedException("bind is not supported");
    }

    public void rebind(String name, Object obj) throws NamingException {
        throw new OperationNotSupportedException("rebind is not supported");
    }

    public void unbind(String name) throws NamingException {
        throw new OperationNotSupportedException("unbind is not supported");
    }

    public ContextProvider createSubcontext(String name)
	throws NamingException
    {
    	throw new OperationNotSupportedException("createSubcontext is not supported");
    }

    public void destroySubcontext(String name)
	throws NamingException
    {
    	throw new OperationNotSupportedException("destroySubcontext is not supported");
    }

    public boolean isEmpty() throws NamingException {
    	return getEnvContextProvider().isEmpty();
    }
    public void close()
    {
    }
}
