/*
 * Naming context whose local changes are mirrored to other cluster members through
 * ClusterNameService. doBind and doUnbind apply a change locally and distribute it only on
 * success, while _doBind and _doUnbind apply remote or restored changes without distributing.
 * Lookups that miss here fall back to the same path in the local naming service. saveState and
 * loadState write and read the tree as tagged records, recursing into sub-contexts.
 */
package com.fensalor.naming.cluster;

import com.fensalor.corba.ORBManager;
import com.fensalor.naming.ins.BindingKey;
import com.fensalor.naming.ins.BindingValue;
import com.fensalor.naming.ins.BoundObjectImpl;
import com.fensalor.naming.ins.ContextManager;
import com.fensalor.naming.ins.TransientNamingContext;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Map;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.BindingType;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotEmpty;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.PortableServer.POA;

public class ClusterNamingContext extends TransientNamingContext {
    protected ClusterNameService service;

    /**
     * Record tags for saveState and loadState; a 0 ends a context's record list, so each nested
     * context is closed by its own 0.
     */
    static final int EOF_MARKER = 0;
    static final int VALUE_OBJECT = 1;
    static final int CORBA_OBJECT = 2;
    static final int CONTEXT_OBJECT = 3;

    public ClusterNamingContext(
        ClusterNameService service, ContextManager ctxmgr, POA poa)
    {
        super(ctxmgr, poa);
        this.service = service;
    }

    @Override
    public NamingContext local_new_context() {
        // Sub-contexts are cluster contexts too, sharing this context's service, manager and POA,
        // so their changes are distributed as well.
        return new ClusterNamingContext(service, ctxmgr, poa);
    }

    /**
     * Binds a new cluster context under n, replacing any existing binding. nc is cleared only
     * after rebind_context returns, so the finally block destroys the new context only when the
     * rebind threw; NotEmpty from that destroy is ignored.
     */
    ClusterNamingContext addNewContext(NameComponent[] n)
        throws InvalidName, NotFound, CannotProceed {
        ClusterNamingContext nc = null;
        ClusterNamingContext rnc = null;
        try {
            nc = new ClusterNamingContext(service, ctxmgr, poa);
            super.rebind_context(n, nc);
            rnc = nc;
            nc = null;
        } finally {
            if (nc != null) {
                try {
                    nc.destroy();
                } catch (NotEmpty x) {
                }
            }
        }
        return rnc;
    }

    @Override
    protected boolean doBind(NameComponent n,
                             org.omg.CORBA.Object objRef,
                             BindingType bt,
                             boolean rebind) throws NotFound, InvalidName {
        // The local bind comes first; a COMM_FAILURE from distribution leaves the local binding in
        // place.
        boolean success = super.doBind(n, objRef, bt, rebind);
        if (success)
            service.distributeBind(getNamespace(), n, objRef, bt, rebind);
        return success;
    }

    void _doBind(NameComponent n, org.omg.CORBA.Object objRef,
                 BindingType bt, boolean rebind) throws NotFound, InvalidName {
        // Calls the base doBind directly, skipping this class's override so nothing is
        // redistributed; the success flag is discarded.
        super.doBind(n, objRef, bt, rebind);
    }

    @Override
    protected boolean doUnbind(NameComponent n) {
        boolean success = super.doUnbind(n);
        if (success)
            service.distributeUnbind(getNamespace(), n);
        return success;
    }

    void _doUnbind(NameComponent n) {
        super.doUnbind(n);
    }

    /**
     * On a miss, retries the lookup in the local NameService context with the same namespace path;
     * any error in that fallback is replaced by the original NotFound. Example: resolving x in
     * cluster context a/b that lacks x looks up x in the local a/b.
     */
    @Override
    public org.omg.CORBA.Object local_resolve(NameComponent[] n)
        throws NotFound, CannotProceed, InvalidName {
        try {
            return super.local_resolve(n);
        } catch (NotFound notFound) {
            try {
                NamingContext nc =
                    service.getLocalContext(getNamespace());
                if (nc instanceof TransientNamingContext)
                    return ((TransientNamingContext)nc).local_resolve(n);
                return nc.resolve(n);
            } catch (Exception x) {
                throw notFound;
            }
        }
    }

    /**
     * Holds this context's lock while iterating; each sub-context is saved under its own lock.
     * Example: a binding v to 3 value bytes plus an empty sub-context c writes tag 1, v, empty
     * kind, length 3, the bytes, then tag 3, c, empty kind, a 0 closing c, and a final 0.
     */
    synchronized void saveState(ObjectOutputStream out) throws IOException {
        ORB orb = ORBManager.getORB();
        for (Map.Entry<BindingKey, BindingValue> e : bindings.entrySet()) {
            BindingKey key = e.getKey();
            BindingValue value = e.getValue();
            // A context binding that is not a cluster context falls through and is saved like any
            // other object.
            if (value.bt.value() == BindingType._ncontext &&
                value.objRef instanceof ClusterNamingContext) {
                ClusterNamingContext subctx =
                    (ClusterNamingContext)value.objRef;
                out.writeByte(CONTEXT_OBJECT);
                writeName(out, key.name);
                subctx.saveState(out);
            } else if (value.objRef instanceof BoundObjectImpl) {
                BoundObjectImpl bo = (BoundObjectImpl)value.objRef;
                byte[] encoded = bo.value();
                out.writeByte(VALUE_OBJECT);
                writeName(out, key.name);
                out.writeInt(encoded.length);
                out.write(encoded);
            } else {
                String objStr = orb.object_to_string(value.objRef);
                out.writeByte(CORBA_OBJECT);
                writeName(out, key.name);
                // writeUTF throws if the encoded reference exceeds 65535 bytes.
                out.writeUTF(objStr);
            }
        }
        out.writeByte(EOF_MARKER);
    }

    void loadState(ObjectInputStream in)
        throws IOException, ClassNotFoundException {
        ORB orb = ORBManager.getORB();
        for (;;) {
            NameComponent name = null;
            int objType = in.readByte();
            if (objType == EOF_MARKER)
                break;
            name = readName(in);
            switch (objType) {
            case VALUE_OBJECT:
                // The payload is read before the bind attempt, so a failed bind still leaves the
                // stream at the next record.
                byte[] encoded = new byte[in.readInt()];
                in.readFully(encoded);
                try {
                    org.omg.CORBA.Object objRef =
                        new BoundObjectImpl(null, encoded);
                    // rebind true replaces any binding already present under this name.
                    _doBind(name, objRef, BindingType.nobject, true);
                } catch (Exception ex) {
                    // ignored
                }
                break;
            case CORBA_OBJECT:
                String objStr = in.readUTF();
                try {
                    org.omg.CORBA.Object objRef =
                        orb.string_to_object(objStr);
                    _doBind(name, objRef, BindingType.nobject, true);
                } catch (Exception ex) {
                    // ignored
                }
                break;
            case CONTEXT_OBJECT:
                ClusterNamingContext subctx =
                    (ClusterNamingContext)local_new_context();
                try {
                    _doBind(name, subctx, BindingType.ncontext, true);
                } catch (Exception ex) {
                    // ignored
                }
                // Loaded even when the bind failed, because the nested records must be consumed to
                // keep the stream aligned.
                subctx.loadState(in);
                break;
            default:
                // Any other tag means the stream does not follow the record format.
                throw new StreamCorruptedException();
            }
        }
    }

    private static void writeName(ObjectOutputStream out, NameComponent name)
        throws IOException {
        // A null id or kind is written as an empty string, so it reads back as empty, not null.
        out.writeUTF(name.id == null ? "" : name.id);
        out.writeUTF(name.kind == null ? "" : name.kind);
    }

    private static NameComponent readName(ObjectInputStream in)
        throws IOException {
        String id = in.readUTF();
        String kind = in.readUTF();
        return new NameComponent(id, kind);
    }
}
