/*
 * Serves as the JNDI object factory for "java:" URLs. Without URL information it returns a new
 * javaURLContext. With one URL string it returns the result of looking that URL up. With an array
 * of strings it tries each URL in turn, and any other argument type is rejected.
 */
package com.fensalor.naming.jndi.url.java;

import java.util.Hashtable;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

public class javaURLContextFactory implements ObjectFactory {

    public Object getObjectInstance(Object urlInfo, Name name, Context nameCtx,
                                    Hashtable env) throws NamingException {
        if (urlInfo == null) {
            return new javaURLContext(env);
        } else {
            if (urlInfo instanceof String) {
                return getUsingURL((String) urlInfo, env);
            } else if (urlInfo instanceof String[]) {
                return getUsingURLs((String[]) urlInfo, env);
            } else {
                throw new ConfigurationException("javaURLContextFactory.getObjectInstance: argument must be a java URL String or an array of them");
            }
        }
    }

    private static Object getUsingURL(String url, Hashtable env)
        throws NamingException {
        javaURLContext urlCtx = new javaURLContext(env);
        return urlCtx.lookup(url);
    }

    private static Object getUsingURLs(String[] urls, Hashtable env)
        throws NamingException {
        // An empty array is refused up front because the loop would then have no exception to
        // rethrow.
        if (urls.length == 0)
            throw new ConfigurationException("Empty URL array");
        javaURLContext urlCtx = new javaURLContext(env);
        NamingException nex = null;
        // URLs are tried in array order and the first successful lookup wins; if every one fails,
        // only the last NamingException is thrown and earlier ones are lost.
        for (int i = 0; i < urls.length; i++) {
            try {
                return urlCtx.lookup(urls[i]);
            } catch (NamingException ex) {
                nex = ex;
            }
        }
        throw nex;
    }
}
