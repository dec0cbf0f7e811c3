/*
 * Implements the JNDI Context interface on top of a CosNaming context reached through
 * NamingContextWrapper. Each operation turns the JNDI name into a path with toPath, calls the
 * wrapper, and routes any failure through mapException. bind sorts a value into a subcontext, a
 * CORBA object (an RMI-IIOP remote object is first turned into a connected stub) or serialized
 * bytes. lookup reverses this in decode: naming contexts become new CNContext objects and bound
 * values become objects again. Child contexts share the ORB and the environment table with their
 * parent but carry their own prefix.
 */
package com.fensalor.naming.jndi;

import com.fensalor.corba.ORBManager;
import com.fensalor.naming.NameService;
import com.fensalor.naming.ins.BoundObjectImpl;
import com.fensalor.naming.ins.CorbaLoc;
import com.fensalor.naming.ins.NamingUtils;
import com.fensalor.naming.ins.TransientNamingContext;
import com.fensalor.naming.ins.ext.BoundObjectHelper;
import com.fensalor.naming.ins.ext.JNamingContextHelper;
import com.fensalor.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.rmi.Remote;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.naming.Binding;
import javax.naming.CannotProceedException;
import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.Referenceable;
import javax.naming.spi.NamingManager;
import javax.naming.spi.ResolveResult;
import javax.rmi.CORBA.Stub;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CosNaming.BindingIterator;
import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.BindingType;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotEmpty;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.CosNaming.NamingContextPackage.NotFoundReason;

/**
 * A JNDI context over a CosNaming naming context. CORBA objects and RMI-IIOP
 * remote objects are bound as objects; any other value is bound in its
 * serialized form (in the server's own name space the value object itself is
 * kept as well). Each JNDI name component is the id of a CosNaming name
 * component with an empty kind, so names such as "ejb/Foo!com.x.Iface" keep
 * their dots.
 **/
public class CNContext implements Context {
    /** The environment property that gives the ORB to use. */
    private static final String ORB_PROPERTY = "java.naming.corba.orb";

    /** How many bindings one list call fetches. */
    private static final int LIST_CHUNK = 100;

    /**
     * One parser shared by every instance; both getNameParser methods return it whatever name they
     * are given.
     */
    private static NameParser parser = new CNParser();

    private ORB orb;
    private NamingContextWrapper nc;
    /**
     * Shared with the child contexts this one creates; addToEnvironment and removeFromEnvironment
     * replace it with a copy, so the children keep their own table.
     */
    private Hashtable env;
    /** The name of this context in its name space. */
    private Name prefix;

    /**
     * Creates the initial context: the naming service at the provider URL
     * (iiop://host:port[/name]), else the server's own name space, else the
     * ORB's "NameService".
     **/
    public CNContext(Hashtable env) throws NamingException {
        // Cloned, so later changes to the caller's table do not reach this context.
        this.env = (env == null) ? new Hashtable() : (Hashtable) env.clone();
        String url = (String) this.env.get(Context.PROVIDER_URL);
        if (url != null) {
            // create parses the URL and resolves its naming service. Any name given in the URL is
            // then looked up as a nested context, and this object takes over that context's ORB,
            // wrapper and prefix while keeping its own environment.
            ResolveResult res = create(url, this.env);
            CNContext ctx = (CNContext) res.getResolvedObj();
            if (!res.getRemainingName().isEmpty()) {
                Object obj = ctx.lookup(res.getRemainingName());
                // A URL whose name denotes a plain object rather than a context cannot serve as an
                // initial context.
                if (!(obj instanceof CNContext))
                    throw new NotContextException(url);
                ctx = (CNContext) obj;
            }
            orb = ctx.orb;
            nc = ctx.nc;
            prefix = ctx.prefix;
            return;
        }

        // Without a provider URL the ORB comes from the environment, else it is the shared one
        // from ORBManager.
        orb = (ORB) this.env.get(ORB_PROPERTY);
        if (orb == null)
            orb = ORBManager.getORB();
        // The server's own root context is preferred; the ORB's initial reference is asked for
        // only when that root is null.
        org.omg.CORBA.Object root = NameService.getRootContext();
        try {
            if (root == null)
                root = orb.resolve_initial_references("NameService");
            nc = NamingContextWrapper.wrap(root);
        } catch (Exception ex) {
            // An empty name is reported, since this failure concerns reaching the naming service
            // and not any name.
            throw mapException(ex, new CompositeName());
        }
        // The initial context is the root, so its name in the name space is empty.
        prefix = new CompositeName();
    }

    /**
     * Used for the contexts this class hands out; the arguments are stored as given, so env is
     * shared, not copied.
     */
    private CNContext(ORB orb, NamingContextWrapper nc, Hashtable env, Name prefix) {
        this.orb = orb;
        this.nc = nc;
        this.env = env;
        this.prefix = prefix;
    }

    /**
     * Resolves an iiop, iiopname or corbaname URL to the context of its
     * naming service and the name the URL gives in it.
     */
    public static ResolveResult create(String url, Hashtable env) throws NamingException {
        CorbaLoc loc;
        try {
            // CorbaLoc rejects a malformed URL with IllegalArgumentException; JNDI callers see it
            // as an InvalidNameException with the original exception as root cause.
            loc = new CorbaLoc(url);
        } catch (IllegalArgumentException ex) {
            InvalidNameException nex = new InvalidNameException(url);
            nex.setRootCause(ex);
            throw nex;
        }
        env = (env == null) ? new Hashtable() : (Hashtable) env.clone();
        ORB orb = (ORB) env.get(ORB_PROPERTY);
        // With no ORB in the environment, one is taken from ORBManager for the host and port of
        // the URL's first address.
        if (orb == null) {
            CorbaLoc.Address addr = loc.getAddressList()[0];
            orb = ORBManager.getORB(addr.host, addr.port);
        }
        NamingContextWrapper root;
        try {
            // Only the naming service itself is resolved here; the name inside it is left to the
            // caller as the remaining name of the result.
            root = NamingContextWrapper.wrap(orb.string_to_object(loc.getLocation()));
        } catch (Exception ex) {
            throw mapException(ex, new CompositeName());
        }
        String sn = loc.getStringName();
        // A URL without a name yields an empty remaining name, which the public constructor tests
        // with isEmpty.
        return new ResolveResult(new CNContext(orb, root, env, new CompositeName()),
                                 parser.parse(sn == null ? "" : sn));
    }

    public ORB getORB() {
        return orb;
    }

    public Object lookup(Name name) throws NamingException {
        // An empty name gives a new context object over the same naming context, environment and
        // prefix, as JNDI asks of lookup("").
        if (name.isEmpty())
            return new CNContext(orb, nc, env, prefix);
        try {
            // nc.resolve yields a CORBA object; decode turns it into a context, a value or the
            // object itself.
            return decode(nc.resolve(toPath(name)), name);
        } catch (Exception ex) {
            throw mapException(ex, name);
        }
    }

    public Object lookup(String name) throws NamingException {
        return lookup(parser.parse(name));
    }

    public void bind(Name name, Object obj) throws NamingException {
        bind(name, obj, false);
    }

    public void bind(String name, Object obj) throws NamingException {
        bind(parser.parse(name), obj, false);
    }

    public void rebind(Name name, Object obj) throws NamingException {
        bind(name, obj, true);
    }

    public void rebind(String name, Object obj) throws NamingException {
        bind(parser.parse(name), obj, true);
    }

    private void bind(Name name, Object obj, boolean rebind) throws NamingException {
        NameComponent[] path = toPath(name);
        try {
            if (obj instanceof CNContext) {
                // A CNContext is linked, not serialized: its underlying CosNaming context is bound
                // under path, so it resolves as a subcontext.
                NamingContext ctx = ((CNContext) obj).nc.nc;
                if (rebind)
                    nc.rebind_context(path, ctx);
                else
                    nc.bind_context(path, ctx);
                return;
            }
            // State factories run first, so the type checks below see what they return, such as a
            // Reference or a Remote.
            obj = NamingManager.getStateToBind(obj, name, this, env);
            // A remote object becomes its RMI-IIOP stub, connected to this context's ORB, and is
            // then bound as a CORBA object.
            if (obj instanceof Remote)
                obj = toCorbaObject((Remote) obj);
            if (obj instanceof org.omg.CORBA.Object) {
                if (rebind)
                    nc.rebind(path, (org.omg.CORBA.Object) obj);
                else
                    nc.bind(path, (org.omg.CORBA.Object) obj);
                return;
            }
            // A Referenceable is stored as its Reference, which lookup later hands to the object
            // factories through NamingManager.getObjectInstance.
            if (obj instanceof Referenceable)
                obj = ((Referenceable) obj).getReference();
            byte[] encoded = null;
            try {
                // If encoding fails in the server's own name space, encoded stays null and only
                // the object itself is passed on.
                encoded = encode(obj);
            } catch (IOException ex) {
                // Only the server's own name space can keep a value it cannot send.
                if (!(nc instanceof NamingContextWrapper.TransientNamingContextWrapper))
                    throw ex;
            }
            // The wrapper receives both the object and its bytes.
            if (rebind)
                nc.rebind_value(path, obj, encoded);
            else
                nc.bind_value(path, obj, encoded);
        } catch (Exception ex) {
            throw mapException(ex, name);
        }
    }

    /**
     * Unbinding a name that is not bound succeeds; a missing intermediate
     * context is an error.
     */
    public void unbind(Name name) throws NamingException {
        // toPath throws InvalidNameException for an empty name before any call to the naming
        // service.
        NameComponent[] path = toPath(name);
        try {
            nc.unbind(path);
        } catch (NotFound ex) {
            // CosNaming reports the rest of the name from the first missing component on.
            // Unbinding "a/b" where a exists but holds no b leaves rest [b] of length 1 and
            // succeeds. If a itself is missing, the rest is [a, b] and NameNotFoundException is
            // thrown.
            if (!leafNotFound(ex))
                throw mapException(ex, name);
        } catch (Exception ex) {
            throw mapException(ex, name);
        }
    }

    public void unbind(String name) throws NamingException {
        unbind(parser.parse(name));
    }

    public void rename(Name oldName, Name newName) throws NamingException {
        // bind runs first, so if the new name is taken or invalid the old binding is left in
        // place. The looked-up object goes through the full bind path again, so a value passes the
        // state factories and is encoded anew.
        bind(newName, lookup(oldName));
        unbind(oldName);
    }

    public void rename(String oldName, String newName) throws NamingException {
        rename(parser.parse(oldName), parser.parse(newName));
    }

    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
        List<NameClassPair> list = Utils.newList();
        // getContext rejects a name that does not denote a context; all bindings are fetched
        // before the enumeration is returned.
        for (org.omg.CosNaming.Binding b : listBindings(getContext(name).nc, name)) {
            list.add(new NameClassPair(atom(b.binding_name), className(b)));
        }
        return new ListEnumeration<NameClassPair>(list.iterator());
    }

    public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
        return list(parser.parse(name));
    }

    public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
        CNContext ctx = getContext(name);
        List<Binding> list = Utils.newList();
        for (org.omg.CosNaming.Binding b : listBindings(ctx.nc, name)) {
            String atom = atom(b.binding_name);
            // Each binding's object comes from a separate lookup on the listed context, so there
            // is one resolve per entry on top of the list calls.
            list.add(new Binding(atom, className(b), ctx.lookup(new CompositeName().add(atom))));
        }
        return new ListEnumeration<Binding>(list.iterator());
    }

    public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
        return listBindings(parser.parse(name));
    }

    /**
     * Destroying a name that is not bound succeeds.
     */
    public void destroySubcontext(Name name) throws NamingException {
        NameComponent[] path = toPath(name);
        try {
            // The context is destroyed before its name is unbound. CosNaming's destroy refuses a
            // context that still holds bindings by raising NotEmpty, which maps to
            // ContextNotEmptyException, and the binding then stays.
            NamingContextWrapper.wrap(nc.resolve(path)).destroy();
            nc.unbind(path);
        } catch (NotFound ex) {
            // The same leaf rule as in unbind: a missing last component is not an error.
            if (!leafNotFound(ex))
                throw mapException(ex, name);
        } catch (Exception ex) {
            throw mapException(ex, name);
        }
    }

    public void destroySubcontext(String name) throws NamingException {
        destroySubcontext(parser.parse(name));
    }

    public Context createSubcontext(Name name) throws NamingException {
        try {
            // bind_new_context creates the context and binds it in one call; the returned
            // CNContext's prefix is this context's prefix plus name.
            NamingContext ctx = nc.bind_new_context(toPath(name));
            return new CNContext(orb, NamingContextWrapper.wrap(ctx), env, fullName(name));
        } catch (Exception ex) {
            throw mapException(ex, name);
        }
    }

    public Context createSubcontext(String name) throws NamingException {
        return createSubcontext(parser.parse(name));
    }

    public Object lookupLink(Name name) throws NamingException {
        // Links get no separate treatment: lookupLink resolves exactly like lookup.
        return lookup(name);
    }

    public Object lookupLink(String name) throws NamingException {
        return lookup(name);
    }

    public NameParser getNameParser(Name name) throws NamingException {
        return parser;
    }

    public NameParser getNameParser(String name) throws NamingException {
        return parser;
    }

    public Name composeName(Name name, Name prefix) throws NamingException {
        // The prefix is cloned so the caller's Name is left unchanged; name "c" with prefix "a/b"
        // gives "a/b/c".
        Name result = (Name) prefix.clone();
        return result.addAll(name);
    }

    public String composeName(String name, String prefix) throws NamingException {
        return composeName(new CompositeName(name), new CompositeName(prefix)).toString();
    }

    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
        // Replaces the shared table with a copy before changing it, so parent and child contexts
        // holding the old table do not see the change.
        env = (Hashtable) env.clone();
        return env.put(propName, propVal);
    }

    public Object removeFromEnvironment(String propName) throws NamingException {
        env = (Hashtable) env.clone();
        return env.remove(propName);
    }

    public Hashtable getEnvironment() throws NamingException {
        // Callers get a copy; changes to it do not reach this context.
        return (Hashtable) env.clone();
    }

    public String getNameInNamespace() throws NamingException {
        return prefix.toString();
    }

    /**
     * The ORB is shared, so closing leaves it running.
     */
    public void close() throws NamingException {
    }

    // ------------------------------------------------------------------

    private CNContext getContext(Name name) throws NamingException {
        // Contexts come back from lookup as CNContext after the object factories run, so a factory
        // that replaces one makes the name fail here as not a context.
        Object obj = lookup(name);
        if (!(obj instanceof CNContext))
            throw new NotContextException(name.toString());
        return (CNContext) obj;
    }

    private Name fullName(Name name) throws NamingException {
        return composeName(name, prefix);
    }

    /**
     * Turns a resolved CORBA object into what lookup returns: a CNContext for
     * a naming context, the value of a bound value, else the object, each
     * passed through the object factories.
     */
    private Object decode(org.omg.CORBA.Object obj, Name name) throws Exception {
        Object result = obj;
        // A local transient context is recognized by its class, with no remote _is_a call.
        if (obj instanceof TransientNamingContext) {
            result = new CNContext(orb, NamingContextWrapper.wrap(obj), env, fullName(name));
        } else if (obj instanceof BoundObjectImpl) {
            BoundObjectImpl bo = (BoundObjectImpl) obj;
            // A local bound object gives back the value object it kept when there is one, which
            // covers values bound without bytes; otherwise its bytes are deserialized.
            result = bo.getValueObject() != null ? bo.getValueObject() : decode(bo.value());
        } else if (obj instanceof ObjectImpl) {
            // A remote object is asked with _is_a. A bound value is fetched through its value
            // attribute and deserialized, a naming context is wrapped, and anything else is
            // returned as the stub.
            if (obj._is_a(BoundObjectHelper.id())) {
                result = decode(BoundObjectHelper.narrow(obj).value());
            } else if (isNamingContext(obj)) {
                result = new CNContext(orb, NamingContextWrapper.wrap(obj), env, fullName(name));
            }
        }
        // Every result, contexts included, passes through the object factories, so a stored
        // Reference is turned back into its object here.
        return NamingManager.getObjectInstance(result, name, this, env);
    }

    private static boolean isNamingContext(org.omg.CORBA.Object obj) {
        try {
            // Both the extended and the standard naming context interfaces count.
            return obj._is_a(JNamingContextHelper.id()) || obj._is_a(NamingContextHelper.id());
        } catch (SystemException ex) {
            // The object's server cannot tell; it is handed out as it is.
            return false;
        }
    }

    private org.omg.CORBA.Object toCorbaObject(Remote obj) throws Exception {
        Stub stub = (Stub) PortableRemoteObject.toStub(obj);
        try {
            // _orb() throws BAD_OPERATION on a stub that has no delegate yet. Only then is the
            // stub connected, so an already connected stub keeps its ORB.
            stub._orb();
        } catch (BAD_OPERATION ex) {
            // not yet connected to an ORB
            stub.connect(orb);
        }
        return stub;
    }

    private static byte[] encode(Object obj) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bout);
        // Plain Java serialization: a value that is not Serializable fails here with an
        // IOException.
        out.writeObject(obj);
        out.close();
        return bout.toByteArray();
    }

    /**
     * Reads a bound value with the caller's context class loader; the RMI-IIOP stubs it holds are
     * loaded (generated when missing) through the util delegate and connected to this context's ORB.
     */
    private Object decode(byte[] encoded) throws Exception {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(encoded)) {
            {
                // Without this call, resolveObject below is never invoked.
                enableResolveObject(true);
            }

            protected Class<?> resolveClass(ObjectStreamClass desc)
                throws IOException, ClassNotFoundException {
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                try {
                    // Passing false loads the class without running its static initializer yet.
                    return Class.forName(desc.getName(), false, cl);
                } catch (ClassNotFoundException ex) {
                    // The fallback goes through the RMI-IIOP util delegate, with no codebase and
                    // no loader.
                    return javax.rmi.CORBA.Util.loadClass(desc.getName(), null, null);
                }
            }

            protected Object resolveObject(Object obj) throws IOException {
                // Stubs arrive without a delegate; connecting them to this context's ORB makes
                // them usable at once.
                if (obj instanceof Stub)
                    ((Stub) obj).connect(orb);
                return obj;
            }
        };
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }

    private static List<org.omg.CosNaming.Binding> listBindings(NamingContextWrapper nc, Name name)
        throws NamingException {
        List<org.omg.CosNaming.Binding> list = Utils.newList();
        try {
            BindingListHolder bl = new BindingListHolder();
            BindingIteratorHolder bi = new BindingIteratorHolder();
            // The first call returns up to LIST_CHUNK bindings directly, together with an
            // iterator, or null, for the rest.
            nc.list(LIST_CHUNK, bl, bi);
            list.addAll(Arrays.asList(bl.value));
            BindingIterator it = bi.value;
            if (it != null) {
                // next_n refills the same holder and returns false once nothing is left; for
                // example, 250 bindings arrive as 100, 100 and 50.
                while (it.next_n(LIST_CHUNK, bl)) {
                    list.addAll(Arrays.asList(bl.value));
                }
                // The iterator is destroyed once drained, so the server can drop it.
                it.destroy();
            }
        } catch (Exception ex) {
            throw mapException(ex, name);
        }
        return list;
    }

    private static String className(org.omg.CosNaming.Binding b) {
        // Only the binding type is known here, so objects are reported as java.lang.Object, not by
        // their real class.
        return b.binding_type == BindingType.ncontext
            ? Context.class.getName() : Object.class.getName();
    }

    private static String atom(NameComponent[] n) throws NamingException {
        // A single component with an empty kind, the shape toPath builds, is returned raw, so
        // "x.y" stays "x.y". Any other shape is stringified with escapes; for example, id a with
        // kind b gives "a.b".
        if (n.length == 1 && n[0].kind.length() == 0)
            return n[0].id;
        try {
            return NamingUtils.to_string(n);
        } catch (InvalidName ex) {
            throw new InvalidNameException();
        }
    }

    /**
     * Each JNDI component is the id of a name component with an empty kind;
     * empty components (as in "a/") are skipped.
     */
    private static NameComponent[] toPath(Name name) throws NamingException {
        List<NameComponent> path = Utils.newList();
        for (int i = 0; i < name.size(); i++) {
            String atom = name.get(i);
            // For example, components "a", "" and "b" give the path a, b.
            if (atom.length() == 0)
                continue;
            path.add(new NameComponent(atom, ""));
        }
        // An empty name, or one made only of empty components, has no path.
        if (path.isEmpty())
            throw new InvalidNameException("Empty name");
        return path.toArray(new NameComponent[path.size()]);
    }

    /**
     * Tells whether only the last component of a name was missing.
     */
    private static boolean leafNotFound(NotFound ex) {
        // A rest_of_name of length 1 means every context on the way exists and only the leaf is
        // missing.
        return ex.why.value() == NotFoundReason._missing_node && ex.rest_of_name.length == 1;
    }

    private static NamingException mapException(Exception ex, Name name) {
        NamingException nex;
        // Exceptions that are already JNDI ones pass through unchanged, with no root cause added.
        if (ex instanceof NamingException) {
            return (NamingException) ex;
        } else if (ex instanceof NotFound) {
            // not_context means a component on the path is bound to a non-context; every other
            // reason is reported as name not found.
            if (((NotFound) ex).why.value() == NotFoundReason._not_context)
                nex = new NotContextException(name.toString());
            else
                nex = new NameNotFoundException(name.toString());
        } else if (ex instanceof AlreadyBound) {
            nex = new NameAlreadyBoundException(name.toString());
        } else if (ex instanceof InvalidName) {
            nex = new InvalidNameException(name.toString());
        } else if (ex instanceof NotEmpty) {
            nex = new ContextNotEmptyException(name.toString());
        } else if (ex instanceof CannotProceed) {
            nex = new CannotProceedException(name.toString());
        } else if (ex instanceof SystemException) {
            // CORBA system exceptions become CommunicationException, with the exception's text as
            // the message.
            nex = new CommunicationException(ex.toString());
        } else {
            nex = new NamingException(ex.toString());
        }
        // The original exception stays reachable as the root cause.
        nex.setRootCause(ex);
        return nex;
    }

    /**
     * Walks a list filled in advance, so close has nothing to release.
     */
    private static class ListEnumeration<T> implements NamingEnumeration<T> {
        private Iterator<T> it;

        ListEnumeration(Iterator<T> it) {
            this.it = it;
        }

        public boolean hasMore() {
            return it.hasNext();
        }

        public boolean hasMoreElements() {
            return it.hasNext();
        }

        public T next() {
            return it.next();
        }

        public T nextElement() {
            return it.next();
        }

        public void close() {
        }
    }
}
