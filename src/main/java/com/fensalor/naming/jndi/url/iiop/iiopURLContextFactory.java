/*
 * Builds iiop URL contexts for JNDI. With no URL it returns a new iiopURLContext for later
 * lookups. With one URL, or an array of them, it looks the URL up in a fresh context and returns
 * the named object instead. Any other argument raises ConfigurationException.
 */
package com.fensalor.naming.jndi.url.iiop;

import java.util.Hashtable;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

public class iiopURLContextFactory implements ObjectFactory {

    public Object getObjectInstance(Object urlInfo, Name name,
                                    Context nameCtx, Hashtable env)
        throws Exception
    {
        if (urlInfo == null) {
            return new iiopURLContext(env);
        } else if (urlInfo instanceof String) {
            return getUsingURL((String)urlInfo, env); 
        } else if (urlInfo instanceof String[]) {
            return getUsingURLs((String[])urlInfo, env); 
        } else {
            throw new ConfigurationException(
                "iiopURLContextFactory.getObjectInstance: " +
                "argument must be a URL String or an array of them"
            );
        }
    }

    private static Object getUsingURL(String url, Hashtable env)
        throws NamingException
    {
        iiopURLContext urlCtx = new iiopURLContext(env);
        return urlCtx.lookup(url);
    }

    private static Object getUsingURLs(String[] urls, Hashtable env)
        throws NamingException
    {
        // Without this check the loop would never run, nex would stay null, and throw nex would
        // raise NullPointerException.
        if (urls.length == 0) {
            throw new ConfigurationException("empty URL array");
        }
        iiopURLContext urlCtx = new iiopURLContext(env);
        NamingException nex = null;
        // URLs are tried in order and the first successful lookup wins: for ["a", "b"] where "a"
        // fails, b's object is returned. If both fail, the last exception, the one from "b", is
        // thrown.
        for (int i = 0; i < urls.length; i++) {
            try {
                return urlCtx.lookup(urls[i]);
            } catch (NamingException ex) { nex = ex; }
        }
        throw nex;
    }
}
