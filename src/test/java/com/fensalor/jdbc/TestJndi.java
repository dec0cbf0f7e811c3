/*
 * An InitialContextFactory whose contexts are dynamic proxies over one static map. bind, rebind,
 * unbind and lookup read and write that map, keyed by the string form of the name, and close does
 * nothing. Every other Context method throws OperationNotSupportedException. Because the map is
 * static, every context handed out shares the same bindings for as long as the class is loaded,
 * and the environment passed in is ignored.
 */
package com.fensalor.jdbc;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/** JNDI for the tests while the domain has no naming service: one map of bound objects. */
public class TestJndi implements InitialContextFactory {
    /**
     * Nothing here clears the map, so bindings outlive the context that made them.
     * ConcurrentHashMap cannot hold null values, so binding null throws NullPointerException.
     */
    public static final Map<String, Object> bound = new ConcurrentHashMap<String, Object>();

    public Context getInitialContext(Hashtable<?, ?> env) {
        return (Context) Proxy.newProxyInstance(TestJndi.class.getClassLoader(),
                new Class<?>[] { Context.class }, (proxy, m, a) -> {
                    switch (m.getName()) {
                    case "bind":
                        // putIfAbsent returns the object already under the name, so a second bind
                        // of a taken name fails, while rebind replaces it.
                        if (bound.putIfAbsent(a[0].toString(), a[1]) != null)
                            throw new NameAlreadyBoundException(a[0].toString());
                        return null;
                    case "rebind":
                        bound.put(a[0].toString(), a[1]);
                        return null;
                    case "unbind":
                        bound.remove(a[0].toString());
                        return null;
                    case "lookup":
                        Object o = bound.get(a[0].toString());
                        // A missing name throws NameNotFoundException rather than returning null.
                        if (o == null)
                            throw new NameNotFoundException(a[0].toString());
                        return o;
                    case "close":
                        return null;
                    default:
                        throw new OperationNotSupportedException(m.getName());
                    }
                });
    }
}
