/*
 * Wraps a naming Context so that lookup and lookupLink run with the embedded server's class loader
 * installed as the thread context loader, then restore the caller's loader. Every other Context
 * operation passes straight to the wrapped context. Subcontexts created through the wrapper are
 * wrapped again with the same server, so lookups on them also switch the loader. The server is
 * used only to obtain that loader, and the wrapped context holds all naming state.
 */
package com.fensalor.embed;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class EmbedContext implements Context {

    /**
     * Supplies the class loader installed around lookups. It is asked again on every lookup call
     * rather than cached here.
     */
    final EmbedServer server;
    /**
     * Delegate for every Context call. close() closes it, so the wrapper is unusable once closed.
     */
    final Context ctx;

    EmbedContext(EmbedServer server, Context ctx) {
        this.server = server;
        this.ctx = ctx;
    }

    @Override
    public Object addToEnvironment(String propName, Object propVal)
            throws NamingException {
        return ctx.addToEnvironment(propName, propVal);
    }

    @Override
    public void bind(Name name, Object obj) throws NamingException {
        ctx.bind(name, obj);
    }

    @Override
    public void bind(String name, Object obj) throws NamingException {
        ctx.bind(name, obj);
    }

    @Override
    public void close() throws NamingException {
        ctx.close();
    }

    @Override
    public Name composeName(Name name, Name prefix) throws NamingException {
        return ctx.composeName(name, prefix);
    }

    @Override
    public String composeName(String name, String prefix)
            throws NamingException {
        return ctx.composeName(name, prefix);
    }

    /**
     * The new subcontext is wrapped before it is returned. Handing it back unwrapped would let
     * lookups through it run under the caller's context loader.
     */
    @Override
    public Context createSubcontext(Name name) throws NamingException {
        return new EmbedContext(server, ctx.createSubcontext(name));
    }

    /**
     * Same wrapping as the Name overload, for the same reason.
     */
    @Override
    public Context createSubcontext(String name) throws NamingException {
        return new EmbedContext(server, ctx.createSubcontext(name));
    }

    @Override
    public void destroySubcontext(Name name) throws NamingException {
        ctx.destroySubcontext(name);
    }

    @Override
    public void destroySubcontext(String name) throws NamingException {
        ctx.destroySubcontext(name);
    }

    @Override
    public Hashtable<?, ?> getEnvironment() throws NamingException {
        return ctx.getEnvironment();
    }

    @Override
    public String getNameInNamespace() throws NamingException {
        return ctx.getNameInNamespace();
    }

    @Override
    public NameParser getNameParser(Name name) throws NamingException {
        return ctx.getNameParser(name);
    }

    @Override
    public NameParser getNameParser(String name) throws NamingException {
        return ctx.getNameParser(name);
    }

    @Override
    public NamingEnumeration<NameClassPair> list(Name name)
            throws NamingException {
        return ctx.list(name);
    }

    @Override
    public NamingEnumeration<NameClassPair> list(String name)
            throws NamingException {
        return ctx.list(name);
    }

    @Override
    public NamingEnumeration<Binding> listBindings(Name name)
            throws NamingException {
        return ctx.listBindings(name);
    }

    @Override
    public NamingEnumeration<Binding> listBindings(String name)
            throws NamingException {
        return ctx.listBindings(name);
    }

    /**
     * Saves the caller's context loader and installs the server's loader, so that classes and
     * object factories resolved during the lookup load through it. The finally block restores the
     * saved loader even when the lookup throws NamingException, so the calling thread is never
     * left switched.
     */
    @Override
    public Object lookup(Name name) throws NamingException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(server.getContextLoader());
        try {
            return ctx.lookup(name);
        } finally {
            Thread.currentThread().setContextClassLoader(cl);
        }
    }

    @Override
    public Object lookup(String name) throws NamingException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(server.getContextLoader());
        try {
            return ctx.lookup(name);
        } finally {
            Thread.currentThread().setContextClassLoader(cl);
        }
    }

    /**
     * Uses the same save, switch and restore sequence as lookup, because resolving a link can also
     * need server-side classes.
     */
    @Override
    public Object lookupLink(Name name) throws NamingException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(server.getContextLoader());
        try {
            return ctx.lookupLink(name);
        } finally {
            Thread.currentThread().setContextClassLoader(cl);
        }
    }

    /**
     * String form of lookupLink, with the identical loader switch.
     */
    @Override
    public Object lookupLink(String name) throws NamingException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(server.getContextLoader());
        try {
            return ctx.lookupLink(name);
        } finally {
            Thread.currentThread().setContextClassLoader(cl);
        }
    }

    @Override
    public void rebind(Name name, Object obj) throws NamingException {
        ctx.rebind(name, obj);
    }

    @Override
    public void rebind(String name, Object obj) throws NamingException {
        ctx.rebind(name, obj);
    }

    @Override
    public Object removeFromEnvironment(String propName) throws NamingException {
        return ctx.removeFromEnvironment(propName);
    }

    @Override
    public void rename(Name oldName, Name newName) throws NamingException {
        ctx.rename(oldName, newName);
    }

    @Override
    public void rename(String oldName, String newName) throws NamingException {
        ctx.rename(oldName, newName);
    }

    @Override
    public void unbind(Name name) throws NamingException {
        ctx.unbind(name);
    }

    @Override
    public void unbind(String name) throws NamingException {
        ctx.unbind(name);
    }

}
