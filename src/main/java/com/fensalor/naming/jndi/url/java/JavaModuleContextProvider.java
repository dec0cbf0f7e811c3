/*
 * Answers module-level names for the thread's current invocation. "ModuleName" comes from the
 * invoking module, and "env" is a shared component-environment provider, but only during servlet
 * invocations. Every other name, including "env" in any other invocation, goes to the module
 * context's own provider. Outside an invocation, lookups and listing fail with
 * ConfigurationException, and mutators throw OperationNotSupportedException.
 */
package com.fensalor.naming.jndi.url.java;

import com.fensalor.invocation.Invocation;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.naming.jndi.ContextProvider;
import com.fensalor.util.Utils;
import com.fensalor.web.container.ServletInvocation;

import javax.naming.ConfigurationException;
import javax.naming.NameClassPair;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

public class JavaModuleContextProvider implements ContextProvider {
    public JavaModuleContextProvider() {
    }
 
    /**
     * Built with inapp false, so it reaches the invocation's own environment, the same target as
     * ComponentContextProvider's "env" entry.
     */
    private static ContextProvider envCtx = new EnvContextProvider();
    
    public Object lookup(String name) throws NamingException {
	// For an EJB invocation, "env" is not intercepted here; it reaches the module context
	// provider, which decides what it resolves to.
	if (name.equals("env") && InvocationContext.currentInvocation() instanceof ServletInvocation) {
	    return envCtx;
	} else if (name.equals("ModuleName")) {
	    Invocation inv = InvocationContext.currentInvocation();
	    if (inv == null) {
		throw new ConfigurationException("No module context");
	    }
	    return inv.getJ2EEModule().getModuleName();
	}

	return getJavaModuleContextProvider().lookup(name);
    }

    private ContextProvider getJavaModuleContextProvider() throws NamingException {
	Invocation inv = InvocationContext.currentInvocation();
	if (inv == null) {
	    throw new ConfigurationException("No module context");
	}
	return inv.getModuleContext().getContextProvider();
    }

    public NameClassPair[] list() throws NamingException {
	// Inside a servlet invocation, an "env" entry is prepended to mirror lookup.
	NameClassPair[] list = getJavaModuleContextProvider().list();
	if (InvocationContext.currentInvocation() instanceof ServletInvocation) {
	    list = Utils.prependToList(list, new NameClassPair("env", "javax.naming.Context"));
	}
	return list;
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

    /**
     * Reports non-empty even outside an invocation, where list would throw.
     */
    public boolean isEmpty() {
	return false;
    }
    public void close()
    {
    }
}
