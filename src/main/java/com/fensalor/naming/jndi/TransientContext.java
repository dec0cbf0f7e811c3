package com.fensalor.naming.jndi;

import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.naming.Binding;
import javax.naming.CannotProceedException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.Referenceable;
import javax.naming.spi.NamingManager;

/**
 * TransientContext is a wrapper of a ContextProvider instance.
 * TransientContext simplifies the implementation of JNDI service providers.
 * As the name indicates, a service provider is referred to as a <tt>transient
 * service provider</tt> if its naming space can be wrapped in a
 * TransientContext.
 */
public class TransientContext implements Context {
    /**
     * The string name of the context. The name is relative to the
     * root of the namespace that this context represents. The root
     * context is identified by the empty string.
     */
    protected String namespace;

    /**
     * The plug-in provider.
     */
    protected ContextProvider backend;

    /**
     * The environment properties introduced by application. It is
     * allowed be null.
     */
    protected Hashtable env;

    /**
     * NameParser that serves as the basis for any parsing needs.
     */
    protected static DefaultParser parser = new DefaultParser();

    /**
     * Constructs an instance of TransientContext with the specified argument.
     *
     * @param namespace the starting place of the context
     * @param backend the provider that manages the namespace
     * @param env the environment properties of the application
     */
    public TransientContext(String namespace, ContextProvider backend,
                            Hashtable env) {
        this.namespace = namespace;
        this.backend = backend;
        // The environment is cloned so the caller's Hashtable and this context never share later
        // changes. A null environment stays null, and every reader checks for that case.
        this.env = (env == null) ? null : (Hashtable) env.clone();
    }

    /**
     * Retrieves an object bound under a given name.
     *
     * @param name the name of the object to look up
     * @return the object bound to name
     * @exception NamingException if a naming exception has occurred
     */
    public Object lookup(Name name) throws NamingException {
        try {
            return resolveName(name);
        } catch (CannotProceedException e) {
            return NamingManager.getContinuationContext(e).lookup(
                e.getRemainingName());
        }
    }

    /**
     * Retrieves an object bound under a given name.
     *
     * @param name the name of the object to look up
     * @return the object bound to name
     * @exception NamingException if a naming exception has occurred
     */
    public Object lookup(String name) throws NamingException {
        return lookup(parser.parse(name));
    }

    /**
     * Binds name to an object. Missing intermediate contexts are created
     * during name resolution.
     *
     * @param name the name to bind; may not be empty
     * @param obj the object to bind; possibly null
     * @exception NamingException if a naming exception has occurred
     */
    public void bind(Name name, Object obj) throws NamingException {
        if (name.isEmpty())
            throw new InvalidNameException("Cannot bind empty name");

        try {
            // Simply delegates the operation to the plugin.
            TransientContext pctx = resolveNameToParentContext(name, true);
            Name suffix = getLastAtom(name);
            // Only the last atom reaches the provider, because the parent context has already been
            // found. The object is encoded by the parent, so state factories see that parent as
            // their context.
            pctx.backend.bind(suffix.toString(), pctx.encodeObject(obj, suffix));
        } catch (CannotProceedException ex) {
            NamingManager.getContinuationContext(ex).bind(
                ex.getRemainingName(), obj);
        }
    }

    /**
     * Binds name to an object. Missing intermediate contexts are created
     * during name resolution.
     *
     * @param name the name to bind; may not be empty
     * @param obj the object to bind; possibly null
     * @exception NamingException if a naming exception has occurred
     */
    public void bind(String name, Object obj) throws NamingException {
        bind(parser.parse(name), obj);
    }

    /**
     * Binds name to an object, overwriting any existing binding. Missing
     * intermediate contexts are created during name resolution.
     *
     * @param name the name to bind; may not be empty
     * @param obj the object to bind; possibly null
     * @exception NamingException if a naming exception has occurred
     */
    public void rebind(Name name, Object obj) throws NamingException {
        if (name.isEmpty())
            throw new InvalidNameException("Cannot rebind empty name");

        try {
            // Simply delegates the operation to the plugin.
            TransientContext pctx = resolveNameToParentContext(name, true);
            Name suffix = getLastAtom(name);
            // This works like bind but calls the provider's rebind, so whatever the provider does
            // about an existing binding applies here.
            pctx.backend.rebind(suffix.toString(),
                                pctx.encodeObject(obj, suffix));
        } catch (CannotProceedException ex) {
            NamingManager.getContinuationContext(ex).rebind(
                ex.getRemainingName(), obj);
        }
    }

    /**
     * Binds name to an object, overwriting any existing binding. Missing
     * intermediate contexts are created during name resolution.
     *
     * @param name the name to bind; may not be empty
     * @param obj the object to bind; possibly null
     * @exception NamingException if a naming exception has occurred
     */
    public void rebind(String name, Object obj) throws NamingException {
        rebind(parser.parse(name), obj);
    }

    /**
     * Unbinds the named object. All intermediate contexts must already exist.
     *
     * @param name the name to unbind; may not be empty
     * @exception NamingException if a naming exception has occurred
     */
    public void unbind(Name name) throws NamingException {
        if (name.isEmpty())
            throw new InvalidNameException("Cannot unbind empty name");

        try {
            // Simply delegates the operation to the plugin.
            TransientContext pctx = resolveNameToParentContext(name, false);
            Name suffix = getLastAtom(name);
            pctx.backend.unbind(suffix.toString());
        } catch (CannotProceedException ex) {
            NamingManager.getContinuationContext(ex).unbind(
                ex.getRemainingName());
        }
    }

    /**
     * Unbinds the named object. All intermediate contexts must already exist.
     *
     * @param name the name to unbind; may not be empty
     * @exception NamingException if a naming exception has occurred
     */
    public void unbind(String name) throws NamingException {
        unbind(parser.parse(name));
    }

    /**
     * Renames an object. The object bound to oldname is looked up, bound
     * to newname and then unbound from oldname.
     *
     * @param oldname the name of the existing binding; may not be empty
     * @param newname the name of the new binding; may not be empty
     * @exception NamingException if a naming exception has occurred
     */
    public void rename(Name oldname, Name newname) throws NamingException {
        if (oldname.isEmpty() || newname.isEmpty())
            throw new InvalidNameException("Cannot rename empty name");

        // The new binding is made before the old one is removed, so a failed bind leaves the old
        // name in place. If unbind then fails, the object stays bound under both names. bind also
        // fails when newname is already bound.
        bind(newname, lookup(oldname));
        unbind(oldname);
    }

    /**
     * Renames an object. The object bound to oldname is looked up, bound
     * to newname and then unbound from oldname.
     *
     * @param oldname the name of the existing binding; may not be empty
     * @param newname the name of the new binding; may not be empty
     * @exception NamingException if a naming exception has occurred
     */
    public void rename(String oldname, String newname)
                               throws NamingException {
        rename(parser.parse(oldname), parser.parse(newname));
    }

    /**
     * Lists the bindings of a context. Enumerates the names bound in
     * the named context, along with the class names of objects bound to them.
     * The contents of any subcontexts are not included.
     *
     * @param name the name of the context to list; empty names this context
     * @return an enumeration of NameClassPair enumeration
     * @exception NamingException if a naming exception has occurred
     * @see Context#list
     */
    public NamingEnumeration list(Name name) throws NamingException {
        try {
            // Calls the wrapped ContextProvider instance to do
            // the work.
            TransientContext ctx = resolveNameToContext(name);
            // The provider's array is read as it is, with no copy; a null array would fail later,
            // in hasMore.
            return new NameClassPairEnumerator(ctx.backend.list());
        } catch (CannotProceedException ex) {
            return NamingManager.getContinuationContext(ex).list(
                ex.getRemainingName());
        }
    }

    /**
     * Lists the bindings of a context. Enumerates the names bound in
     * the named context, along with the class names of objects bound to them.
     * The contents of any subcontexts are not included.
     *
     * @param name the name of the context to list; empty names this context
     * @return an enumeration of NameClassPair enumeration
     * @exception NamingException if a naming exception has occurred
     * @see Context#list
     */
    public NamingEnumeration list(String name) throws NamingException {
        return list(parser.parse(name));
    }

    /**
     * Lists the bindings of a context. Enumerates the bindings in the named
     * context, along with the objects bound to them. The contents of any
     * subcontexts are not included.
     *
     * @param name the name of the context to list; empty names this context
     * @return an enumeration of Binding enumeration
     * @exception NamingException if a naming exception has occurred
     * @see Context#listBindings
     */
    public NamingEnumeration listBindings(Name name)
                                          throws NamingException {
        try {
            TransientContext ctx = resolveNameToContext(name);
            // Enumerate all direct children of context, and return the
            // children as objects of type Binding.
            return new BindingEnumerator(ctx, ctx.backend.list());
        } catch (CannotProceedException ex) {
            return NamingManager.getContinuationContext(ex).listBindings(
                ex.getRemainingName());
        }
    }

    /**
     * Lists the bindings of a context. Enumerates the bindings in the named
     * context, along with the objects bound to them. The contents of any
     * subcontexts are not included.
     *
     * @param name the name of the context to list; empty names this context
     * @return an enumeration of Binding enumeration
     * @exception NamingException if a naming exception has occurred
     * @see Context#listBindings
     */
    public NamingEnumeration listBindings(String name)
                                          throws NamingException {
        return listBindings(parser.parse(name));
    }

    /**
     * Destroys the named context and removes it from the namespace.
     * Intermediate contexts are not destroyed and must already exist.
     *
     * @param name the name of the context to be destroyed; it may not be empty
     * @exception NamingException if a naming exception has occurred
     * @see Context#destroySubcontext
     */
    public void destroySubcontext(Name name) throws NamingException {
        if (name.isEmpty())
            throw new InvalidNameException(
                "Cannot destroy subcontext with empty name");

        try {
            // Simply delegates the operation to the plugin.
            TransientContext pctx = resolveNameToParentContext(name, false);
            Name suffix = getLastAtom(name);
            pctx.backend.destroySubcontext(suffix.toString());
        } catch (CannotProceedException e) {
            NamingManager.getContinuationContext(e).destroySubcontext(
                e.getRemainingName());
        }
    }

    /**
     * Destroys the named context and removes it from the namespace.
     * 
     * @param name the name of the context to be destroyed; it may not be empty
     * @exception NamingException if a naming exception has occurred
     * @see #destroySubcontext(Name)
     */
    public void destroySubcontext(String name) throws NamingException {
        destroySubcontext(parser.parse(name));
    }

    /**
     * Creates and binds a new context. Creates a new context with the given
     * name and binds it in the target context (that named by all but terminal
     * atomic component of the name). Missing intermediate contexts are
     * created during name resolution.
     *
     * @param name the name of this subcontext to create; it may not be empty
     * @return the newly created context
     * @exception NamingException if a naming exception has occurred
     * @see Context#createSubcontext
     */
    public Context createSubcontext(Name name) throws NamingException {
        if (name.isEmpty())
            throw new InvalidNameException(
                "Cannot create subcontext with empty name");

        try {
            // Simply delegates the operation to the provider.
            TransientContext pctx = resolveNameToParentContext(name, true);
            Name suffix = getLastAtom(name);
            ContextProvider subctx = pctx.backend.createSubcontext(suffix.toString());
            // The cast holds only if the object factories do not replace the new provider, because
            // decodeObject wraps only a ContextProvider.
            return (TransientContext)pctx.decodeObject(subctx, suffix);
        }catch (CannotProceedException ex) {
           return NamingManager.getContinuationContext(ex).createSubcontext( 
           ex.getRemainingName());
       }
    }

    /**
     * Creates and binds a new context. Creates a new context with the given
     * name and binds it in the target context (that named by all but terminal
     * atomic component of the name). Missing intermediate contexts are
     * created during name resolution.
     *
     * @param name the name of this subcontext to create; it may not be empty
     * @return the newly created context
     * @exception NamingException if a naming exception has occurred
     * @see Context#createSubcontext
     */
    public Context createSubcontext(String name) throws NamingException {
        return createSubcontext(parser.parse(name));
    }

    /**
     * Retrieves the named object. This implementation resolves the name
     * the same way as lookup.
     *
     * @param name the name of the object to look up
     * @return the object bound to name
     * @exception NamingException if a naming exception has occurred
     * @see Context#lookupLink
     */
    public Object lookupLink(Name name) throws NamingException {
        try {
            return resolveName(name);
        } catch (CannotProceedException e) {
            return NamingManager.getContinuationContext(e).lookupLink(
                e.getRemainingName());
        }
    }

    /**
     * Retrieves the named object. This implementation resolves the name
     * the same way as lookup.
     *
     * @param name the name of the object to look up
     * @return the object bound to name
     * @exception NamingException if a naming exception has occurred
     * @see Context#lookupLink
     */
    public Object lookupLink(String name) throws NamingException {
        return lookupLink(parser.parse(name));
    }

    /**
     * Retrieves the parser associated with the named context.
     *
     * @param name the name of the context from which to get the parser
     * @return a name parser associated with the named context
     * @exception NamingException if a naming exception has occurred
     * @see Context#getNameParser
     */
    public NameParser getNameParser(Name name) throws NamingException {
        // One static parser serves every context in this class, whatever name is asked for.
        return parser;
    }

    /**
     * Retrieves the parser associated with the named context.
     *
     * @param name the name of the context from which to get the parser
     * @return a name parser associated with the named context
     * @exception NamingException if a naming exception has occurred
     * @see Context#getNameParser
     */
    public NameParser getNameParser(String name) throws NamingException {
        return parser;
    }

    /**
     * Composes the name of this context with a name relative to this
     * context by appending name to prefix.
     *
     * @param name a name relative to this context
     * @param prefix the name of this context relative to the one to which
     * the name is to be added
     * @return the composition of name and prefix
     * @exception NamingException if a naming exception has occurred
     * @see Context#composeName
     */
    public Name composeName(Name name, Name prefix) throws NamingException {
        // The prefix is cloned because addAll changes the Name it is called on, and the caller's
        // prefix must stay unchanged.
        Name result = (Name)prefix.clone();
        return result.addAll(name);
    }

    /**
     * Composes the name of this context with a name relative to this
     * context by appending name to prefix.
     *
     * @param name a name relative to this context
     * @param prefix the name of this context relative to the one to which
     * the name is to be added
     * @return the composition of name and prefix
     * @exception NamingException if a naming exception has occurred
     * @see Context#composeName
     */
    public String composeName(String name, String prefix)
                              throws NamingException {
        // Both strings are parsed as composite names, whatever parser is set, so "a" and "b"
        // compose to "a/b".
        Name result = new CompositeName(prefix);
        result.addAll(new CompositeName(name));
        return result.toString();
    }

    /**
     * Adds a new environment property to the environment of this context.
     *
     * @param propName the name of the environment property to add
     * @param propValue the value of the environment property to add
     * @return the previous value of the property if the property was already
     * set; null if the property is not set
     * @exception NamingException if a naming exception has occurred
     * @see Context#addToEnvironment
     */
    public Object addToEnvironment(String propName, Object propValue)
                                   throws NamingException {
        // Changes go to a fresh copy rather than the shared table. A Hashtable handed out before,
        // such as the one passed to a subcontext by decodeObject, therefore keeps its earlier
        // contents.
        if (env == null)
            env = new Hashtable(7, 0.75f);
        else
            // Work on a copy of the hashtable.
            env = (Hashtable) env.clone();

        return env.put(propName, propValue);
    }

    /**
     * Removes an environment property from the environment of this context.
     *
     * @param propName the name of the environment property to remove
     * @return the previous value of the property if the property was already
     * set; null if the property is not set
     * @exception NamingException if a naming exception has occurred
     * @see Context#removeFromEnvironment
     */
    public Object removeFromEnvironment(String propName)
                                        throws NamingException {
        // Nothing is cloned when there is nothing to remove. A property whose stored value is null
        // cannot exist, because Hashtable does not accept null values.
        if (env == null || env.get(propName) == null)
            return null;

        // Work on a copy of the hashtable.
        env = (Hashtable)env.clone();
        return env.remove(propName);
    }

    /**
     * Retrieves the environment in effect for this context. If no environment
     * properties have been set, a new empty environment is returned; it is
     * never null. Changes to the returned environment do not affect the
     * environment of the context.
     *
     * @return the environment of this context; never null
     * @exception NamingException if a naming exception has occurred
     * @see Context#getEnvironment
     */
    public Hashtable getEnvironment() throws NamingException {
        return (env == null) ? new Hashtable() : (Hashtable) env.clone();
    }

    /**
     * Retrieves the full name of this context within its own namespace.
     * The root context is named by the empty string.
     *
     * @return this context's name in its own namespace
     * @exception NamingException if a naming exception has occurred
     * @see Context#getNameInNamespace
     */
    public String getNameInNamespace() throws NamingException {
        return namespace;
    }

    /**
     * Compute the string name of a context object relative to the root context
     * of the namespace.
     *
     * @return the string name of target relative to the namespace root context.
     */
    protected String getNamespaceFor(Name name) {
        String ns = name.toString();
        // The root namespace is the empty string, so names under the root take no leading
        // separator. In namespace "java:comp", the name "env" becomes "java:comp/env"; at the root
        // it stays "env".
        return (namespace.length() == 0) ? ns : namespace + "/" + ns;
    }

    /**
     * Closes this context. This method releases the resources associated
     * with this context. Repeated calls to the close method have no effect.
     *
     * @exception NamingException if a naming exception has occurred
     * @see javax.naming.Context#close
     */
    public void close() throws NamingException {
        // Clearing backend makes a second close a no-op. Any later operation on this context fails
        // on the null backend.
        if (backend != null) {
            backend.close();
            backend = null;
        }
    }

    /**
     * Converts an object into the form stored by the provider, using
     * NamingManager.getStateToBind, references for Referenceable objects
     * and the provider of a TransientContext.
     */
    protected Object encodeObject(Object obj, Name name)
                                  throws NamingException {
        // The state factories run first. A Referenceable result is then stored as its Reference,
        // and a wrapped TransientContext is stored as its bare provider, so the provider never
        // holds wrapper objects.
        obj = NamingManager.getStateToBind(obj, name, this, env);

        if (obj instanceof Referenceable)
            obj = ((Referenceable)obj).getReference();
        else if (obj instanceof TransientContext)
            obj = ((TransientContext)obj).backend;

        return obj;
    }

    /**
     * This reverses encodeObject: object factories turn stored state back into objects, and a
     * ContextProvider becomes a TransientContext. NamingException and RuntimeException are
     * rethrown as they are; any other checked exception becomes the root cause of a
     * NamingException, so callers only have to handle NamingException.
     */
    protected Object decodeObject(Object obj, Name name)
                                  throws NamingException {
        try {
            obj = NamingManager.getObjectInstance(obj, name, this, env);
        } catch (NamingException ex) {
            throw ex;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            // Wrap other checked exceptions in a NamingException.
            NamingException nex = new NamingException();
            nex.setRootCause(ex);
            throw nex;
        }

        // If obj is a context provider, use the provider to construct a
        // new Context object whose namespace is the name of obj.
        if (obj instanceof ContextProvider)
            obj = new TransientContext(
                getNamespaceFor(name), (ContextProvider)obj, env);

        return obj;
    }

    //
    // Private methods
    //

    /**
     * Resolves the argument name relative to this context, creating missing
     * intermediate subcontexts through the provider when
     * createIntermediateSubctx is true.
     *
     * @param inName name to be resolved; may be a composite name
     * @param resolveToParentCtx True if only resolving to the parent context
     * is required; false otherwise
     * @param createIntermediateSubctx True if intermediate subcontexts
     * should be created during name resolution; false otherwise
     * @return if resolveToParentCtx is true then the parent context of the
     * name; otherwise the object to which the name is bound
     * @exception NotContextException if an intermediate component resolves
     * to an object that is not a context
     * @exception NameNotFoundException if a component is not bound and
     * createIntermediateSubctx is false
     * @exception CannotProceedException if an intermediate component resolves
     * to a foreign context
     * @exception NamingException if a naming exception has occurred
     */
    private Object resolveName(Name inName, boolean resolveToParentCtx,
                               boolean createIntermediateSubctx)
                               throws NamingException {
        // The empty name always resolves to the current context object.
        if (inName.isEmpty())
            return this;

        // Name components that have been resolved during name resolution.
        Name resolvedName = new CompositeName();
        // The part of name that remain unbound.
        Name remainingName = (Name)inName.clone();
        // The result of the name resolution operation.
        Object answer = null;
        // The context to which objects are bound. This variable is set
        // to point to a newly created subcontext when
        // createIntermediateSubctx is true.
        TransientContext curctx = this;
        // The number of parsed atoms from the name.
        int i = 0;

        // Walk the name one atom at a time. The index i is incremented before the checks below, so
        // "i == inName.size()" means the atom just taken is the last one. For "a/b/c" with
        // resolveToParentCtx true, atoms "a" and "b" are looked up and the loop returns the
        // context for "b" without ever looking up "c".
        while (i < inName.size()) {
            // Get current atom
            String comp = inName.get(i++);

            // Stop searching before the final component.
            if (resolveToParentCtx && (i == inName.size()))
                return curctx;

            try {
                // Lookup the component in current context.
                answer = curctx.backend.lookup(comp);

                // The component has been resolved to an object. Adjusts
                // the two composite names.
                resolvedName.add(comp);
                // resolvedName and remainingName must move together: after each atom is consumed,
                // resolvedName plus remainingName still equals inName. The exceptions below report
                // both halves, and a continuation context resumes from remainingName, so an atom
                // missing from one side would make the delegated operation act on the wrong name.
                remainingName.remove(0);
            } catch (NameNotFoundException ex) {
                // If the target object is not found and createIntermediate-
                // Subctx is false, the name resolution is terminated
                // immediately. Otherwise, a new subcontext is created by the
                // provider and plays the role of "answer" in the steps below.
                if (!createIntermediateSubctx) {
                    // The message uses the full input name relative to the namespace root, while
                    // the resolved name, the resolved object and the remaining name let a caller
                    // see how far resolution got. For "a/b" where "a" is missing, resolvedName is
                    // empty and remainingName is still "a/b".
                    NameNotFoundException ex1 = new NameNotFoundException(getNamespaceFor(inName));
                    ex1.setResolvedName(resolvedName);
                    ex1.setResolvedObj(curctx);
                    ex1.setRemainingName(remainingName);
                    throw ex1;
                } else {
                    // The new subcontext takes the place of the lookup result, so the decoding
                    // step below wraps it like any other provider. A later missing atom is then
                    // created inside it, which is how bind or createSubcontext on "x/y/z" builds
                    // both "x" and "y".
                    answer = curctx.backend.createSubcontext(comp);
                    resolvedName.add(comp);
                    remainingName.remove(0);
                }
            }

            // If i does not refer to the last element, answer should
            // better be a Context. If answer is a ContextProvider, a new
            // wrapper TransientContext is created. If answer refers to
            // another kind of context, the operation must be delegated
            // to a responding context. Otherwise, the answer is not a context.
            if (i < inName.size()) {
                // Intermediate atoms are decoded against the full resolved path, so a provider
                // object becomes a TransientContext whose namespace is that path. Resolution
                // continues inside this process only while the result is a TransientContext.
                Object ans = decodeObject(answer, resolvedName);
                if (ans instanceof TransientContext) {
                    // Continue resolving on the new context.
                    curctx = (TransientContext)ans;
                } else if (ans instanceof Context) {
                    // Another kind of Context cannot be walked here, so this exception carries the
                    // resolved object and the unconsumed part of the name. Every public operation
                    // catches it and replays itself on NamingManager.getContinuationContext with
                    // getRemainingName. The alt name is set so the continuation can be tied back
                    // to this context.
                    CannotProceedException ex = new CannotProceedException();
                    ex.setAltName(resolvedName);
                    ex.setAltNameCtx(this);
                    ex.setEnvironment(env);
                    ex.setResolvedName(resolvedName);
                    ex.setResolvedObj(ans);
                    ex.setRemainingName(remainingName);
                    throw ex;
                } else {
                    // Both the message and the resolved name point at the atom that is not a
                    // context. The resolved object is the context that holds that atom, not the
                    // atom's own value.
                    NotContextException ex = new NotContextException(getNamespaceFor(resolvedName));
                    ex.setResolvedName(resolvedName);
                    ex.setResolvedObj(curctx);
                    ex.setRemainingName(remainingName);
                    throw ex;
                }
            }
        }

        // The provider returned null for the final component; answer with
        // this context.
        if (answer == null)
            return this;
        else
            return decodeObject(answer, resolvedName);
    }

    /**
     * Resolves the argument name relative to this context without creating
     * intermediate subcontexts.
     *
     * @param name name to be resolved; may be a composite name
     * @return the object to which the name is bound
     * @exception NamingException if a naming exception has occurred
     */
    private Object resolveName(Name name) throws NamingException {
        return resolveName(name, false, false);
    }

    /**
     * Resolves name to the final subcontext and returns it as
     * TransientContext object.
     *
     * @return the TransientContext instance represented by name, 
     * if the resolved object is not a TransientContext, a NotContextException
     * is thrown
     */
    private TransientContext resolveNameToContext(Name name)
                                                  throws NamingException {
        try {
            // A result that is not a TransientContext, including a foreign Context, surfaces as a
            // ClassCastException. It is reported as NotContextException carrying the name as
            // given.
            return (TransientContext)resolveName(name, false, false);
        } catch (ClassCastException ex) {
            throw new NotContextException(name.toString());
        }
    }

    /**
     * Resolves name to the parent subcontext of the final component
     * of name, and returns the parent subcontext.
     *
     * @param name name to be resolved; may be a composite name
     * @return the parent subcontext of the final component of name.
     */
    private TransientContext resolveNameToParentContext(Name name,
                                                       boolean createIntermediateSubctx)
                                                       throws NamingException {
        // Because resolveToParentCtx is true, the loop returns before the final atom, and every
        // object it returns is a context, so this cast only sees a TransientContext. For a
        // single-atom name the loop returns this context at once.
        return (TransientContext)resolveName(name, true, createIntermediateSubctx);
    }

    /**
     * Returns the final component of name as a Name. If name is empty,
     * returns an empty name.
     *
     * @param name target name argument of method
     * @return the final component of name
     */
    private Name getLastAtom(Name name) throws NamingException {
        try {
            // Using getSuffix to avoid parsing of name.
            return name.getSuffix(name.size()-1);
        } catch (ArrayIndexOutOfBoundsException ex) {
            // arrayIndexOutOfBounds means there are 0 components.
            return this.parser.parse("");
        }
    }


    /**
     * NameClassPairEnumerator is the enumerator of NameClassPair objects
     * returned by method list.
     */
    private static class NameClassPairEnumerator implements NamingEnumeration {
        /**
         * Name class pair array.
         */
        private NameClassPair[] pairs;

        /**
         * The position of name class pair from which the next enumeration takes
         * place.
         */
        private int next;

        /**
         * Construct an instance of NameClassPairEnumerator.
         */
        NameClassPairEnumerator(NameClassPair[] pairs) {
            this.pairs = pairs;
            this.next = 0;
        }

        /**
         * Tests if this enumeration contains more elements.
         */
         public boolean hasMore() {
             return (next < pairs.length);
         }

        /**
         * Tests if this enumeration contains more elements.
         */
         public boolean hasMoreElements() {
             return hasMore();
         }

         /**
          * Returns the next element of this enumeration if this enumeration
          * has at least one more element to provide.
          */
         public Object next() throws NamingException {
             if (! hasMore())
                 throw new NoSuchElementException();
             // A post-increment returns the current element and moves next forward; after the end,
             // NoSuchElementException is thrown instead of an array index error.
             return pairs[next++];
         }

        /**
         * Returns the next element of this enumeration if this enumeration
         * has at least one more element to provide.
         */
         public Object nextElement() {
             try {
                 return next();
             } catch (NamingException ex) {
                 // Report naming errors as NoSuchElementException.
                 throw new NoSuchElementException();
             }
         }

         /**
          * Closes this enumeration. This implementation does nothing.
          */
         public void close() {
         }
    }


    /**
     * A BindingEnumerator is returned by listBindings method to represent the
     * bindings in a naming context. Each Binding is created when it is
     * enumerated, by looking up the name of the corresponding name class
     * pair in the listed context.
     */
    private static class BindingEnumerator implements NamingEnumeration {
        /**
         * The context whose direct children are enumerated.
         */
        private TransientContext ctx;
        /**
         * Name class pair array.
         */
        private NameClassPair[] pairs;

        /**
         * The position of name class pair from which the next enumeration takes
         * place.
         */
        private int next;

        /**
         * Construct an instance of BindingEnumerator.
         */
        BindingEnumerator(TransientContext ctx, NameClassPair[] pairs) {
            this.ctx = ctx;
            this.pairs = pairs;
            this.next = 0;
        }

        /**
         * Tests if this enumeration contains more elements.
         */
        public boolean hasMore() {
            return (next < pairs.length);
        }

        /**
         * Tests if this enumeration contains more elements.
         */
        public boolean hasMoreElements() {
            return hasMore();
        }

        /**
         * Returns the next element of this enumeration if this enumeration
         * has at least one more element to provide.
         */
        public Object next() throws NamingException {
            if (! hasMore())
                throw new NoSuchElementException();
            String name = pairs[next++].getName();
            // The lookup goes through ctx, so the object is decoded and a foreign context is
            // followed just as in a direct lookup of that name.
            Object obj = this.ctx.lookup(name);
            return new Binding(name, obj);
        }

        /**
         * Returns the next element of this enumeration if this enumeration
         * has at least one more element to provide.
         */
        public Object nextElement() {
            try {
                return next();
            } catch (NamingException ex) {
                // nextElement cannot throw checked exceptions, so a lookup failure loses its cause
                // and surfaces as NoSuchElementException.
                throw new NoSuchElementException();
            }
        }

        /**
         * Closes this enumeration. This implementation does nothing.
         */
        public void close() {
        }
    };
}
