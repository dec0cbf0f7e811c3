/*
 * URL context that hands root resolution to CNContext.create, whose ResolveResult gives
 * GenericURLContext a starting context and the remaining name to continue from.
 */
package com.fensalor.naming.jndi.url.iiop;

import com.fensalor.naming.jndi.CNContext;
import com.fensalor.naming.jndi.GenericURLContext;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.spi.ResolveResult;

public class iiopURLContext extends GenericURLContext {
    
    public iiopURLContext(Hashtable env) {
        super(env);
    }
    
    protected ResolveResult getRootContext(String url, Hashtable env)
        throws NamingException
    {
    	return CNContext.create(url, env);
    }
}
