/*
 * Answers application-level names for the thread's current invocation. "AppName" is the name of
 * the application that owns the invoking module, and "env" is a shared provider bound to the
 * application's environment. Every other name is looked up in the application context's own
 * provider. Lookups of other names and listing fail with ConfigurationException outside an
 * invocation, and mutators throw OperationNotSupportedException.
 */
package com.fensalor.naming.jndi.url.java;

import com.fensalor.invocation.Invocation;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.naming.jndi.ContextProvider;

import javax.naming.ConfigurationException;
import javax.naming.NameClassPair;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

public class JavaAppContextProvider implements ContextProvider {
    public JavaAppContextProvider() {
    }
 
    private static ContextProvider envCtx = new EnvContextProvider(true);
    
    public Object lookup(String name) throws NamingException {
	if (name.equals("AppName")) {
	    Invocation inv = InvocationContext.currentInvocation();
	    if (inv == null) {
		throw new ConfigurationException("No app context");
	    }
	    return inv.getJ2EEModule().getApplication().getApplicationName();
	} else if (name.equals("env")) {
	    // Returned even with no active invocation; any failure then surfaces only when the env
	    // provider is used.
	    return envCtx;
	}

	return getJavaAppContextProvider().lookup(name);
    }

    private ContextProvider getJavaAppContextProvider() throws NamingException {
	Invocation inv = InvocationContext.currentInvocation();
	if (inv == null) {
	    throw new ConfigurationException("No app context");
	}
	return inv.getAppContext().getContextProvider();
    }

    /**
     * Lists only what the application context provider holds, so "AppName" and "env" appear only
     * if that provider lists them itself.
     */
    public NameClassPair[] list() throws NamingException {
	return getJavaAppContextProvider().list();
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

    public boolean isEmpty() {
	return false;
    }
    public void close()
    {
    }
}
