/*
 * Implements an in-memory CosNaming naming context whose bindings live in a map from single name
 * components to bound values, with compound names handled one component at a time. Binding,
 * resolving and unbinding handle the first component here and pass the rest to the next context,
 * calling a local child directly and a remote one through its CORBA interface. A context gets a
 * slash-separated namespace when it is bound under a context that has one; the namespace spreads
 * to local child contexts and registers the context with the shared ContextManager. Local children
 * are stored as Java objects and turned into CORBA references only when handed out, through a
 * lazily created and cached reference.
 */
package com.fensalor.naming.ins;

import com.fensalor.naming.ins.ext.JNamingContext;
import com.fensalor.naming.ins.ext.JNamingContextPOATie;
import com.fensalor.util.Utils;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CosNaming.Binding;
import org.omg.CosNaming.BindingIteratorHelper;
import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.BindingType;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextExtPackage.InvalidAddress;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotEmpty;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.CosNaming.NamingContextPackage.NotFoundReason;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

public class TransientNamingContext extends LocalObject implements JNamingContext {
    /**
     * Shared with every context created from this one; set to null by destroy, which is how a
     * second destroy is detected.
     */
    protected ContextManager         ctxmgr;
    protected POA                    poa;
    /**
     * Tie servant that forwards incoming CORBA calls to this object.
     */
    protected Servant                servant;
    /**
     * Cached result of getRef; setNamespace clears it so the next getRef asks the manager for a
     * new one.
     */
    protected NamingContext          ncRef;
    /**
     * Null while the context is not registered with the manager; the empty string is a valid
     * namespace that adds no prefix to children.
     */
    protected String                 namespace;
    /**
     * Keyed by one name component; compound names never appear as keys.
     */
    protected Map<BindingKey, BindingValue> bindings = Utils.newMap();

    public TransientNamingContext(ContextManager ctxmgr, POA poa) {
	this.ctxmgr = ctxmgr;
	this.poa    = poa;
	// namespace stays null here, so a new context is not registered until something with a
	// namespace binds it.
	servant = new JNamingContextPOATie(this);
    }

    public NamingContext getRef() {
	if (ncRef == null)
	    ncRef = ctxmgr.createRef(this);
	return ncRef;
    }

    public Servant getServant() {
	return servant;
    }

    public String getNamespace() {
	return namespace;
    }

    /**
     * Changing the namespace clears the cached reference and adds or removes this context in the
     * manager, then updates every local child context recursively.
     */
    public void setNamespace(String namespace) {
	this.namespace = namespace;
	ncRef          = null;

        if (namespace != null)
            ctxmgr.addContext(this);
        else
            ctxmgr.removeContext(this);

        //
        // Set child context.
        //
	for (BindingValue bv : bindings.values()) {
	    // Only child contexts held as local objects take part; object bindings and remote contexts
	    // keep no namespace here.
	    if (bv.bt != BindingType.ncontext)
            continue;
	    if (!(bv.objRef instanceof TransientNamingContext))
		continue;

	    try {
		TransientNamingContext subctx = 
                    (TransientNamingContext)bv.objRef;

		// Clearing a parent's namespace clears the whole local subtree.
		if (namespace == null) {
		    subctx.setNamespace(null);
		    continue;
		}

		String ctxns = NamingUtils.to_string(bv.name);

		// For namespace "x" and a child name that stringifies to "a", the child gets "x/a"; with
		// an empty namespace it gets just "a".
		if (namespace.length() > 0)
		    ctxns = namespace + "/" + ctxns;

		// If the name cannot be stringified, InvalidName is caught and that child keeps its old
		// namespace.
		subctx.setNamespace(ctxns);
	    } catch (InvalidName ex) {
	    }
	}
    }

    /**
     * Creates a binding of a name and an object in the naming context.
     */
    public void bind(NameComponent[] n, org.omg.CORBA.Object obj)
	throws NotFound, CannotProceed, InvalidName, AlreadyBound {
	if (obj == null)
	    throw new BAD_PARAM("The object cannot be null");
	internalBind(n, obj, BindingType.nobject, false);
    }

    /**
     * Creates a binding of a name to a naming context in the
     * naming context.
     */
    public void bind_context(NameComponent[] n, NamingContext nc) 
	throws NotFound, CannotProceed, InvalidName, AlreadyBound {
	if (nc == null)
	    throw new BAD_PARAM("The naming context cannot be null");
	internalBind(n, nc, BindingType.ncontext, false);
    }		

    /**
     * Creates a binding of a name and an distributable object in 
     * the naming context.
     */
    public void bind_value(NameComponent[] n, byte[] value)
	throws NotFound, CannotProceed, InvalidName, AlreadyBound {
	local_bind_value(n, null, value);
    }

    /**
     * Binds a value and the specified value to the specified name.
     */
    public void local_bind_value(NameComponent[] n, Object value,
                                 byte[] encoded)
	throws NotFound, CannotProceed, InvalidName, AlreadyBound {
	// Wraps the Java value and its encoded bytes in a BoundObjectImpl, which is stored as an
	// ordinary object binding.
	BoundObjectImpl obj = new BoundObjectImpl(value, encoded);
	internalBind(n, obj, BindingType.nobject, false);
    }

    /**
     * Creates or modifies a binding of a name and an object in the naming 
     *  context.
     */
    public void rebind(NameComponent[] n, org.omg.CORBA.Object obj) 
	throws NotFound, CannotProceed, InvalidName {
	if (obj == null)
	    throw new BAD_PARAM("The object cannot be null");

	try {
	    // With rebind true, doBind never reports an existing name, so AlreadyBound is not expected
	    // and is turned into INTERNAL.
	    internalBind(n, obj, BindingType.nobject, true);
	} catch (AlreadyBound ex) {
	    throw new INTERNAL();
	}
    }

    /**
     * Creates or modifies a binding of a name to a naming context in the
     * naming context.
     */
    public void rebind_context(NameComponent[] n, NamingContext nc)
	throws NotFound, CannotProceed, InvalidName {
	if (nc == null)
	    throw new BAD_PARAM("The naming context cannot be null");

	try {
	    internalBind(n, nc, BindingType.ncontext, true);
	} catch (AlreadyBound ex) {
	    throw new INTERNAL();
	}
    }		

    /**
     * Creates or modifies a binding of a name and an object in the naming 
     * context.
     */
    public void rebind_value(NameComponent[] n, byte[] value) 
	throws NotFound, CannotProceed, InvalidName {
	local_rebind_value(n, null, value);
    }

    /**
     * Creates or modifies a value and the specified value to the specified name.
     */
    public void local_rebind_value(NameComponent[] n, Object value,
                                   byte[] encoded)
	throws NotFound, CannotProceed, InvalidName {
	try {
	    BoundObjectImpl obj = new BoundObjectImpl(value, encoded);
	    internalBind(n, obj, BindingType.nobject, true);
	} catch (AlreadyBound ex) {
	    throw new INTERNAL();
	}
    }

    /**
     * Creates a binding of a name and an object in the naming context
     */    
    protected void internalBind(NameComponent[] n, org.omg.CORBA.Object obj,
				BindingType bt, boolean rebind)
	throws NotFound, CannotProceed, InvalidName, AlreadyBound {
	// A single component with empty id and kind is rejected because doResolve treats it as this
	// context itself.
	if (n.length == 0)
	    throw new InvalidName();

	if (n.length == 1) {
	    if (n[0].id.length() == 0 && n[0].kind.length() == 0)
		throw new InvalidName();

	    if (!doBind(n[0], obj, bt, rebind))
		throw new AlreadyBound();
	} 
        else {
	    // Binding creates missing intermediate contexts (createSubctx is true), unlike resolve and
	    // unbind, which report missing_node.
	    NamingContext context = resolveFirstAsContext(n, true);
	    NameComponent[] tail  = new NameComponent[n.length - 1];
	    System.arraycopy(n, 1, tail, 0, n.length - 1);

	    // Local children recurse directly so the binding keeps its local form; remote contexts get
	    // the matching standard bind or rebind call.
	    if (context instanceof TransientNamingContext) {
		TransientNamingContext tctx = (TransientNamingContext)context;
		tctx.internalBind(tail, obj, bt, rebind);
	    } 
            else {
		switch (bt.value()) {
                    case BindingType._nobject:
                        if (rebind)
                            context.rebind(tail, obj);
                        else
                            context.bind(tail, obj);
                        break;
                    case BindingType._ncontext:
                        if (rebind)
                            context.rebind_context(tail, (NamingContext)obj);
                        else
                            context.bind_context(tail, (NamingContext)obj);
                        break;
                    default:
                        throw new INTERNAL();
		}
	    }
        }
    }

    /**
     * Returns false only when the name exists and rebind is false; callers turn that into
     * AlreadyBound.
     */
    protected synchronized boolean doBind(NameComponent n,
                                          org.omg.CORBA.Object objRef,
                                          BindingType bt, boolean rebind)
	throws NotFound, InvalidName {
	NameComponent[] name = new NameComponent[] { n };
	BindingValue oldValue = doResolve(n);
	if (oldValue != null) {
	    if (!rebind)
		return false;

	    // A rebind must keep the binding type: replacing an object with a context fails with
	    // not_context, and replacing a context with an object fails with not_object.
	    if (oldValue.bt.value() == BindingType._nobject) {
		if (bt.value() == BindingType._ncontext)
		    throw new NotFound(NotFoundReason.not_context, name);
	    } 
            else {
		if (bt.value() == BindingType._nobject) 
		    throw new NotFound(NotFoundReason.not_object, name);
	    }

	    // Unbinding first lets a replaced local child context lose its namespace before the new
	    // value is stored.
	    doUnbind(n);
	}

	if (bt.value() == BindingType._ncontext) {
	    TransientNamingContext context = null;

	    if (objRef instanceof TransientNamingContext) {
		context = (TransientNamingContext)objRef;
	    } 
            else {
		// A reference the manager recognises as one of its own contexts is swapped for the local
		// object, so later lookups, namespace updates and unbinds treat it as local.
		context = ctxmgr.getContext(objRef);
	    }

	    if (context != null) {
		// The bound child gets this context's namespace plus the stringified name, the same rule
		// setNamespace uses.
		if (namespace != null) {
		    String ctxns = NamingUtils.to_string(name);
		    if (namespace.length() > 0)
			ctxns = namespace + "/" + ctxns;
		    context.setNamespace(ctxns);
		}
		objRef = context;
	    }
	}

	BindingKey key = new BindingKey(n);
	BindingValue value = new BindingValue(name, objRef, bt);
	bindings.put(key, value);
	return true;
    }

    /**
     * Returns the object reference associated with the specified name.
     */    
    public org.omg.CORBA.Object resolve(NameComponent[] n) 
	throws NotFound, CannotProceed, InvalidName {
	// local_resolve returns local contexts as Java objects; here they become CORBA references so
	// the caller can use them remotely.
	org.omg.CORBA.Object obj = local_resolve(n);
	if (obj instanceof TransientNamingContext) {
	    return ((TransientNamingContext)obj).getRef();
	}
        else if (obj instanceof BoundObjectImpl) {
            BoundObjectImpl boi = (BoundObjectImpl)obj;
            Object                  o = boi.getValueObject();
            // When value() is null and the held Java object is not Serializable, the name is
            // reported as missing_node instead of being handed out.
            if (boi.value() == null && o != null) {
                if (!(o instanceof Serializable))
                    throw new NotFound(NotFoundReason.missing_node, n);
            }
	    // Bound values are exposed as references made through this context's POA.
	    return boi.getRef(poa);
        }
	return obj;
    }

    /**
     * Returns the object reference associated with the specified name.
     */    
    public org.omg.CORBA.Object local_resolve(NameComponent[] n) 
	throws NotFound, CannotProceed, InvalidName {
	if (n.length == 0)
	    throw new InvalidName();

	if (n.length == 1) {
	    BindingValue bv = doResolve(n[0]);
	    if (bv == null)
		throw new NotFound(NotFoundReason.missing_node, n);
	    return bv.objRef;
	}

	// Missing intermediate components raise NotFound; nothing is created while resolving.
	NamingContext context = resolveFirstAsContext(n, false);
	NameComponent[] tail  = new NameComponent[n.length - 1];
	System.arraycopy(n, 1, tail, 0, n.length - 1);
	if (context instanceof TransientNamingContext) {
	    return ((TransientNamingContext)context).local_resolve(tail);
	}
	return context.resolve(tail);
    }

    protected synchronized BindingValue doResolve(NameComponent n) {
	//
	// If both id and kind are empty, returns this naming context.
	//
	if (n.id.length() == 0 && n.kind.length() == 0) {
	    // The empty component names this context, so resolve and walking a path accept it as a
	    // reference to self.
	    return new BindingValue(n, this, BindingType.ncontext);
	}

	BindingKey key = new BindingKey(n);
	return bindings.get(key);
    }

    /**
     * Removes a binding of a name in the naming context.
     */
    public void unbind(NameComponent[] n) 
	throws NotFound, CannotProceed, InvalidName {
	if (n.length == 0)
	    throw new InvalidName();

	if (n.length == 1) {
	    if (n[0].id.length() == 0 && n[0].kind.length() == 0)
		throw new InvalidName();

	    if (!doUnbind(n[0]))
		throw new NotFound(NotFoundReason.missing_node, n);
	} 
        else {
	    NamingContext context = resolveFirstAsContext(n, false);
	    NameComponent[] tail  = new NameComponent[n.length - 1];
	    System.arraycopy(n, 1, tail, 0, n.length - 1);
	    // Remote or local, the rest of the name goes through the public unbind of the next
	    // context.
	    context.unbind(tail);
	}
    }

    /**
     * Returns false when nothing was bound under the name. Removing a local subcontext clears its
     * namespace, unless it was bound again under another name (as rename does before it unbinds
     * the old one) and so holds that name's namespace. Failures while deactivating a bound
     * value's servant are ignored, so the binding is removed anyway.
     */
    protected synchronized boolean doUnbind(NameComponent n) {
	BindingKey key    = new BindingKey(n);
	BindingValue value = bindings.remove(key);
	if (value == null)
	    return false;

	if (value.bt == BindingType.ncontext) {
	    if (value.objRef instanceof TransientNamingContext) {
		TransientNamingContext ctx =
		    (TransientNamingContext)value.objRef;

		String ctxns = null;
		try {
		    ctxns = NamingUtils.to_string(value.name);
		} catch (InvalidName ex) {
		}
		if (namespace != null && namespace.length() > 0)
		    ctxns = namespace + "/" + ctxns;
		// Only clears the namespace this context gave the child; a namespace taken from a newer
		// binding elsewhere is left alone.
		if (namespace != null && ctxns.equals(ctx.getNamespace()))
		    ctx.setNamespace(null);
	    }
	}

	//
	// Deactivates the BoundObject POA object.
	//
	try {
	    if (value.objRef instanceof BoundObjectImpl) {
		org.omg.CORBA.Object boRef =
		    ((BoundObjectImpl)value.objRef).getRef();
		if (boRef != null) {
		    // Only values that already have a reference are deactivated; one never handed out has
		    // nothing active in the POA.
		    byte[] oid = poa.reference_to_id(boRef);
		    if (oid != null) {
			poa.deactivate_object(oid);
		    }
		}
	    }
	} catch (Exception ex) {
	}
	return true;
    }

    /**
     * Returns iterator of bindings.
     */
    public synchronized void list(int how_many, BindingListHolder bl,
				  BindingIteratorHolder bi) {
	// The iterator fills bl with at most how_many bindings; only when some remain is it activated
	// in the POA and returned, otherwise bi gets null.
	try {
	    TransientBindingIterator iter = 
		new TransientBindingIterator(poa, bindings);
	    iter.list(how_many, bl);
	    if (iter.hasMore()) {
		byte[] oid             = poa.activate_object(iter);
		org.omg.CORBA.Object obj = poa.id_to_reference(oid);
		bi.value = BindingIteratorHelper.narrow(obj);
	    } 
            else
		bi.value = null;
	} catch (SystemException ex) {
	    // CORBA system exceptions pass through unchanged; any other failure, for example from
	    // activation, becomes UNKNOWN with the original message.
	    throw ex;
	} catch (Exception ex) {
	    throw new UNKNOWN(ex.toString());
	}
    }

    /**
     * Holding the lock keeps the map size fixed while the array is sized and filled, since doBind
     * and doUnbind lock the same object.
     */
    public synchronized Binding[] local_list() {
	TransientBindingIterator iter =
	    new TransientBindingIterator(poa, bindings);
        Binding[] rtns = new Binding[bindings.size()];
        Iterator<BindingValue> itr = bindings.values().iterator();
        for (int i = 0; itr.hasNext();i++) {
            BindingValue bv = itr.next();
            rtns[i] = bv.binding();
        }
        return rtns;
    }

    /**
     * Creates a new naming context.
     */
    public NamingContext new_context() {
	// The new context is unbound and has no namespace, so it is not registered with the manager.
	TransientNamingContext ctx =
	    (TransientNamingContext)local_new_context();
	return ctx.getRef();
    }

    public NamingContext local_new_context() {
	return new TransientNamingContext(ctxmgr, poa);
    }

    /**
     * Creates a binding of the name to a new naming context.
     */
    public NamingContext bind_new_context(NameComponent[] n) 
	throws NotFound, AlreadyBound, CannotProceed, InvalidName {
	TransientNamingContext ctx = 
	    (TransientNamingContext)local_bind_new_context(n);
	return ctx.getRef();
    }

    public NamingContext local_bind_new_context(NameComponent[] n) 
	throws NotFound, AlreadyBound, CannotProceed, InvalidName {
	NamingContext nc  = null;
	NamingContext rnc = null;

	try {
	    nc = local_new_context();
	    bind_context(n, nc);
	    // Clearing nc after a successful bind stops the finally block from destroying the context
	    // that is returned.
	    rnc = nc;
	    nc  = null;
	} finally {
	    if (nc != null) {
		try {
		    // Runs only when bind_context threw; the new context is still empty, so NotEmpty
		    // cannot arise, and the original exception goes on to the caller.
		    nc.destroy();
		} catch (NotEmpty x) {
		}
	    }
	}

	return rnc;
    }

    /**
     * Destroys the naming context.
     */
    public synchronized void destroy()
	throws NotEmpty {
	// A destroyed context has a null manager, so calling destroy again raises OBJECT_NOT_EXIST.
	if (ctxmgr == null)
	    throw new OBJECT_NOT_EXIST();

	if (!isEmpty())
	    throw new NotEmpty();

	// Unregisters first, then drops every field so this object no longer refers to the POA,
	// servant or bindings.
	ctxmgr.removeContext(this);

	ctxmgr       = null;
	poa          = null;
	servant      = null;
	ncRef        = null;
	namespace    = null;
	bindings     = null;
    }

    public final boolean isEmpty() {
	return bindings.isEmpty();
    }

    public NamingContext resolveFirstAsContext(NameComponent[] n,
					       boolean createSubctx)
	throws NotFound, InvalidName {
	org.omg.CORBA.Object topRef = null;

	// Only the lookup, and any creation of a missing child, runs under this context's lock;
	// narrowing, which can contact the referenced object, runs after the lock is released.
	synchronized (this) {
	    BindingValue bv = doResolve(n[0]);
	    if (bv == null) {
		if (!createSubctx)
		    throw new NotFound(NotFoundReason.missing_node, n);
		NamingContext subctx = local_new_context();
		// The new child is bound under the first component and returned with its namespace already
		// set by doBind.
		doBind(n[0], subctx, BindingType.ncontext, false);
		return subctx;
	    }
	    if (bv.bt.value() != BindingType._ncontext)
		throw new NotFound(NotFoundReason.not_context, n);
	    topRef = bv.objRef;
	}

	if (topRef instanceof TransientNamingContext) {
	    return (TransientNamingContext)topRef;
	}

	try {
	    // A remote binding whose reference is not a naming context makes narrow throw BAD_PARAM,
	    // which is reported as not_context.
	    return NamingContextHelper.narrow(topRef);
	} catch (BAD_PARAM ex) {
	    throw new NotFound(NotFoundReason.not_context, n);
	}
    }

    public NamingContext resolveAsContext(NameComponent[] path, 
                                          boolean createSubctx) 
	throws NotFound, CannotProceed, InvalidName {
	// Walks the whole path, locking one context at a time, and returns the context it names; an
	// empty path returns this context.
	TransientNamingContext current = this;
	org.omg.CORBA.Object lastRef   = null;
	NameComponent[] tail         = null;

	for (int i = 0; i < path.length; i++) {
	    NameComponent n = path[i];
	    synchronized (current) {
		BindingValue bv = current.doResolve(n);
		if (bv == null) {
		    if (!createSubctx)
			throw new NotFound(NotFoundReason.missing_node, path);

		    // With createSubctx, every missing component from here on becomes a new local context
		    // bound under the one before it.
		    NamingContext subctx = current.local_new_context();
		    current.doBind(n, subctx, BindingType.ncontext, false);
		    current = (TransientNamingContext)subctx;
		} 
                else {
		    if (bv.bt.value() != BindingType._ncontext)
			throw new NotFound(NotFoundReason.not_context, path);

		    // The walk stops at the first remote context; for path a/b/c with a local and b
		    // remote, i is 1 and tail is [c].
		    if (!(bv.objRef instanceof TransientNamingContext)) {
			lastRef = bv.objRef;
			tail    = new NameComponent[path.length - i - 1];
			System.arraycopy(path, i + 1, tail, 0, tail.length);
			break;
		    }
                    else {
                        current = (TransientNamingContext)bv.objRef;
                    }
		}
	    }
	}

	if (lastRef == null)
	    return current;

	try {
	    NamingContext lastCtx = NamingContextHelper.narrow(lastRef);
	    // The remaining tail is resolved by the remote context in one call and the result
	    // narrowed; an empty tail returns the remote context itself.
	    if (tail.length != 0) {
		lastRef = lastCtx.resolve(tail);
		lastCtx = NamingContextHelper.narrow(lastRef);
	    }
	    return lastCtx;
	} catch (BAD_PARAM ex) {
	    throw new NotFound(NotFoundReason.not_context, path);
	}
    }

    public String to_string(NameComponent[] n)
	throws InvalidName {
	return NamingUtils.to_string(n);
    }

    public NameComponent[] to_name(String sn)
	throws InvalidName {
	return NamingUtils.to_name(sn);
    }
    
    public String to_url(String addr, String sn)
	throws InvalidAddress, InvalidName {
	return NamingUtils.to_url(addr, sn);
    }

    public org.omg.CORBA.Object resolve_str(String sn) 
	throws NotFound, CannotProceed, InvalidName {
	// Goes through resolve, so local contexts and bound values come back as CORBA references.
	return resolve(to_name(sn));
    }
}
