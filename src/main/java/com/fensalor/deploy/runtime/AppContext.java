/*
 * Holds application-wide naming state: a lazily created context provider and an environment
 * context supplied from outside. initBind creates the java:app transient context on that provider.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.naming.jndi.ContextProvider;
import com.fensalor.naming.jndi.LocalContextProvider;
import com.fensalor.naming.jndi.TransientContext;
import com.fensalor.util.StringManager;

import javax.naming.NamingException;

public class AppContext {

    private ContextProvider prov = null;

    private EnvContext envContext = null;

    private static java.util.logging.Logger log =
	java.util.logging.Logger.getLogger("fensalor.deploy.app");

    static StringManager sm = StringManager.getManager();

    public void initBind() throws NamingException {
	ContextProvider prov = getContextProvider();

	new TransientContext("java:app", prov, null);
    }

    public ContextProvider getContextProvider() {
	// Created on first use and reused by every later call, so initBind and other callers share one
	// provider.
	if (prov == null)
	    prov = new LocalContextProvider();
	return prov;
    }

    public EnvContext getEnvContext() {
	return envContext;
    }

    public void setEnvContext(EnvContext envContext) {
	this.envContext = envContext;
    }

}
