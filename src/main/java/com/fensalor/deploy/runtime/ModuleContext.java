/*
 * Lazily creates a local naming context provider and builds a transient "java:module" context with
 * it. initBind gets the provider through getContextProvider, so the provider is created on first
 * use and the same instance is reused by later calls on this object.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.naming.jndi.ContextProvider;
import com.fensalor.naming.jndi.LocalContextProvider;
import com.fensalor.naming.jndi.TransientContext;
import com.fensalor.util.StringManager;

import java.util.logging.Logger;

import javax.naming.NamingException;

public class ModuleContext {
    private ContextProvider prov = null;

    private static Logger log = Logger.getLogger("fensalor.deploy.module");
    
    static StringManager sm = StringManager.getManager();

    public ModuleContext() {
    }

    public void initBind() throws NamingException {
        ContextProvider prov = getContextProvider();
        new TransientContext("java:module", prov, null);
    }

    public ContextProvider getContextProvider() {
        if (prov == null) {
            prov = new LocalContextProvider();
        }
        return prov;
    }
}
