/*
 * Keeps one naming level in memory as a map from name strings to bound objects, with nested levels
 * stored as further LocalContextProvider instances under their names. Every method except close
 * synchronizes on the instance, so each operation on one level is atomic.
 */
package com.fensalor.naming.jndi;

import com.fensalor.util.Utils;

import java.util.Map;

import javax.naming.ContextNotEmptyException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.Reference;

/**
 * A context provider that keeps its bindings in a local map.
 **/
public class LocalContextProvider implements ContextProvider {
    private Map<String, Object> table = Utils.newMap();

    public synchronized Object lookup(String name) throws NamingException {
        Object obj = table.get(name);
        if (obj == null)
            throw new NameNotFoundException(name);

        return obj;
    }

    public synchronized void bind(String name, Object obj) throws NamingException {
        // Presence is tested by a non-null value, so a name mapped to null counts as unbound here
        // and in lookup.
        if (table.get(name) != null)
            throw new NameAlreadyBoundException(name);

        table.put(name, obj);
    }

    public synchronized void rebind(String name, Object obj) throws NamingException {
        // Never fails on an existing name; it replaces whatever was there, a subcontext included.
        table.put(name, obj);
    }

    public synchronized void unbind(String name) throws NamingException {
        if (table.remove(name) == null)
            throw new NameNotFoundException(name);
    }

    public synchronized NameClassPair[] list() throws NamingException{
        String name;
        Object obj;

        // The array is sized from the map while the lock is held, so the loop fills exactly one
        // slot per entry.
        NameClassPair[] pairs = new NameClassPair[table.size()];
        String className;

        int next = 0;
        for (Map.Entry<String, Object> e : table.entrySet()) {
            name = e.getKey();
            obj = e.getValue();
            // Subcontexts are listed as javax.naming.Context and References by their target class
            // name rather than their own Java class.
            if (obj instanceof ContextProvider) {
                className = "javax.naming.Context";
            } else
            if (obj instanceof Reference) {
                className = ((Reference)obj).getClassName();
            } else {
                className = obj.getClass().getName();
            }
            pairs[next ++] = new NameClassPair(name, className);
        }

        return pairs;
    }

    public synchronized ContextProvider createSubcontext(String name) throws NamingException {
        if (table.get(name) != null)
            throw new NameAlreadyBoundException(name);
        ContextProvider subctx = new LocalContextProvider();
        table.put(name, subctx);
        return subctx;
    }

    public synchronized void destroySubcontext(String name) throws NamingException {
        Object obj = table.get(name);
        // Destroying a name that is not bound is silently accepted.
        if (obj == null)
            return;

        if (obj instanceof ContextProvider == false)
            throw new NotContextException(name);

        // Calls into the child while this level's lock is held, so locks are taken parent first,
        // then child.
        if (!((ContextProvider)obj).isEmpty())
            throw new ContextNotEmptyException();

        table.remove(name);
    }

    public synchronized boolean isEmpty() {
        return table.isEmpty();
    }

    /**
     * Nothing to release; later calls still work on the map.
     */
    public void close() throws NamingException {
    }
}
