/*
 * Implements every JNDI Context operation for names that begin with a URL. Each operation first
 * has the subclass's getRootContext turn the URL into a root context and the name still to resolve
 * in it, then calls the same operation on that context with that remaining name. Name arguments
 * carry the URL as component 0, and the components after it are appended to the remaining name.
 * The environment table is shared by all operations. It is copied before each change, so a table
 * already passed to getRootContext keeps its contents.
 */
package com.fensalor.naming.jndi;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.spi.ResolveResult;

/**
 * Base of the URL contexts. A URL names a root context and a name in it;
 * each operation resolves the URL with getRootContext and hands the rest of
 * the name to that context. In a Name argument the first component is the
 * URL and the others follow the URL's name.
 */
public abstract class GenericURLContext implements Context {
    /**
     * May be null until a property is added; never mutated in place, since addToEnvironment and
     * removeFromEnvironment swap in a modified clone instead.
     */
    protected Hashtable env;

    public GenericURLContext(Hashtable env) {
        // Cloned so that later changes the caller makes to its own table do not reach this
        // context; a null table is kept as null.
        this.env = (env == null) ? null : (Hashtable) env.clone();
    }

    /**
     * Resolves url to a context and the name left to resolve in it.
     */
    protected abstract ResolveResult getRootContext(String url, Hashtable env)
        throws NamingException;

    private ResolveResult resolve(String url) throws NamingException {
        // In the String forms the whole string is the URL, so only getRootContext decides how much
        // of it is left as the remaining name.
        return getRootContext(url, env);
    }

    private ResolveResult resolve(Name name) throws NamingException {
        // An empty Name has no URL component to resolve, so it is rejected before getRootContext
        // is called.
        if (name.isEmpty())
            throw new InvalidNameException("Empty URL");
        // Only component 0 is treated as the URL; any other components are joined on below.
        ResolveResult res = getRootContext(name.get(0), env);
        if (name.size() > 1) {
            // The remaining name is cloned before addAll so that the Name held by the original
            // ResolveResult is not altered. Example: for components ["u", "b", "c"], if resolving
            // "u" leaves "a", the rest becomes a, b, c.
            Name rest = (Name) res.getRemainingName().clone();
            rest.addAll(name.getSuffix(1));
            res = new ResolveResult(res.getResolvedObj(), rest);
        }
        return res;
    }

    private static Context context(ResolveResult res) {
        // The resolved object must be a Context; any other type makes the cast throw
        // ClassCastException.
        return (Context) res.getResolvedObj();
    }

    public Object lookup(String name) throws NamingException {
        ResolveResult res = resolve(name);
        return context(res).lookup(res.getRemainingName());
    }

    public Object lookup(Name name) throws NamingException {
        ResolveResult res = resolve(name);
        return context(res).lookup(res.getRemainingName());
    }

    public void bind(String name, Object obj) throws NamingException {
        ResolveResult res = resolve(name);
        context(res).bind(res.getRemainingName(), obj);
    }

    public void bind(Name name, Object obj) throws NamingException {
        ResolveResult res = resolve(name);
        context(res).bind(res.getRemainingName(), obj);
    }

    public void rebind(String name, Object obj) throws NamingException {
        ResolveResult res = resolve(name);
        context(res).rebind(res.getRemainingName(), obj);
    }

    public void rebind(Name name, Object obj) throws NamingException {
        ResolveResult res = resolve(name);
        context(res).rebind(res.getRemainingName(), obj);
    }

    public void unbind(String name) throws NamingException {
        ResolveResult res = resolve(name);
        context(res).unbind(res.getRemainingName());
    }

    public void unbind(Name name) throws NamingException {
        ResolveResult res = resolve(name);
        context(res).unbind(res.getRemainingName());
    }

    /**
     * Both names must lie in the same root context; the new name is taken
     * relative to the context of the old one.
     */
    public void rename(String oldName, String newName) throws NamingException {
        ResolveResult res = resolve(oldName);
        // The old name is resolved first, then the new one, and only the new name's remaining part
        // is used. If resolving the new name throws, the rename call is never made.
        context(res).rename(res.getRemainingName(), resolve(newName).getRemainingName());
    }

    public void rename(Name oldName, Name newName) throws NamingException {
        ResolveResult res = resolve(oldName);
        context(res).rename(res.getRemainingName(), resolve(newName).getRemainingName());
    }

    public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
        ResolveResult res = resolve(name);
        return context(res).list(res.getRemainingName());
    }

    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
        ResolveResult res = resolve(name);
        return context(res).list(res.getRemainingName());
    }

    public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
        ResolveResult res = resolve(name);
        return context(res).listBindings(res.getRemainingName());
    }

    public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
        ResolveResult res = resolve(name);
        return context(res).listBindings(res.getRemainingName());
    }

    public void destroySubcontext(String name) throws NamingException {
        ResolveResult res = resolve(name);
        context(res).destroySubcontext(res.getRemainingName());
    }

    public void destroySubcontext(Name name) throws NamingException {
        ResolveResult res = resolve(name);
        context(res).destroySubcontext(res.getRemainingName());
    }

    public Context createSubcontext(String name) throws NamingException {
        ResolveResult res = resolve(name);
        return context(res).createSubcontext(res.getRemainingName());
    }

    public Context createSubcontext(Name name) throws NamingException {
        ResolveResult res = resolve(name);
        return context(res).createSubcontext(res.getRemainingName());
    }

    public Object lookupLink(String name) throws NamingException {
        ResolveResult res = resolve(name);
        return context(res).lookupLink(res.getRemainingName());
    }

    public Object lookupLink(Name name) throws NamingException {
        ResolveResult res = resolve(name);
        return context(res).lookupLink(res.getRemainingName());
    }

    public NameParser getNameParser(String name) throws NamingException {
        ResolveResult res = resolve(name);
        return context(res).getNameParser(res.getRemainingName());
    }

    public NameParser getNameParser(Name name) throws NamingException {
        ResolveResult res = resolve(name);
        return context(res).getNameParser(res.getRemainingName());
    }

    public String composeName(String name, String prefix) throws NamingException {
        // Joins two string names with "/", and an empty side yields the other side unchanged.
        // Example: prefix "a" and name "b" give "a/b", while prefix "" and name "b" give "b".
        if (prefix.length() == 0)
            return name;
        if (name.length() == 0)
            return prefix;
        return prefix + "/" + name;
    }

    public Name composeName(Name name, Name prefix) throws NamingException {
        // The prefix is cloned so the caller's Name is not changed; addAll returns that same clone
        // with the components of name appended.
        Name result = (Name) prefix.clone();
        return result.addAll(name);
    }

    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
        // A null table is replaced by a new one with initial capacity 7, and an existing one by
        // its clone. The put then returns the previous value for the key, or null if there was
        // none.
        env = (env == null) ? new Hashtable(7) : (Hashtable) env.clone();
        return env.put(propName, propVal);
    }

    public Object removeFromEnvironment(String propName) throws NamingException {
        // When the key has no value nothing is copied, and null is returned.
        if (env == null || env.get(propName) == null)
            return null;
        env = (Hashtable) env.clone();
        return env.remove(propName);
    }

    public Hashtable getEnvironment() throws NamingException {
        // Always hands out a fresh table, empty when no environment was ever set, so callers
        // cannot change this context's environment through it.
        return (env == null) ? new Hashtable() : (Hashtable) env.clone();
    }

    /**
     * A URL context is outside any namespace.
     */
    public String getNameInNamespace() throws NamingException {
        return "";
    }

    public void close() throws NamingException {
    }
}
