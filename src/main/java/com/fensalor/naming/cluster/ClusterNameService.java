/*
 * Replicates a CORBA naming tree across cluster members. startService builds a root
 * ClusterNamingContext, publishes it as the "ClusterNameService" initial reference, and registers
 * this object with the cluster manager for RPC and state transfer. When a context binds or unbinds
 * locally it calls distributeBind or distributeUnbind, which invoke the matching underscore method
 * by name through the cluster manager. Those methods resolve the namespace path and apply the
 * change with _doBind or _doUnbind, which do not broadcast again. getCurrentState and
 * setCurrentState carry the whole tree as bytes.
 */
package com.fensalor.naming.cluster;

import com.fensalor.cluster.ClusterService;
import com.fensalor.cluster.spi.CallMode;
import com.fensalor.cluster.spi.ClusterException;
import com.fensalor.cluster.spi.ClusterManager;
import com.fensalor.cluster.spi.StateTransferHandler;
import com.fensalor.corba.ORBManager;
import com.fensalor.corba.ORBService;
import com.fensalor.naming.NameService;
import com.fensalor.naming.ins.BoundObjectImpl;
import com.fensalor.naming.ins.ContextManager;
import com.fensalor.naming.ins.NamingUtils;
import com.fensalor.naming.ins.TransientNamingContext;
import com.fensalor.server.Config;
import com.fensalor.service.Service;
import com.fensalor.service.ServiceIgnoredException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CosNaming.BindingType;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.CosNaming.NamingContextPackage.NotFoundReason;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAPackage.AdapterNonExistent;
import org.omg.PortableServer.ServantRetentionPolicyValue;

public class ClusterNameService extends Service implements StateTransferHandler {
    public static final String SERVICE_NAME = "ClusterNaming";
    public static final ObjectName OBJECT_NAME = createServiceName(SERVICE_NAME);

    private ORB orb;
    private ClusterManager cmgr;
    /**
     * Set in startService; every path lookup and state transfer starts from here.
     */
    private ClusterNamingContext root;
    /**
     * Root of the local NameService, fetched lazily by getLocalContext.
     */
    private NamingContext localRoot;

    /**
     * Parameter types for the reflective cluster calls; each array must match the signature of the
     * method named alongside it, with Boolean.TYPE for the primitive rebind flag.
     */
    private static final Class[] BIND_ARGTYPES =
        new Class[] {String.class, String.class, String.class, String.class, Boolean.TYPE};
    private static final Class[] BINDCTX_ARGTYPES =
        new Class[] {String.class, String.class, String.class, Boolean.TYPE};
    private static final Class[] BINDVALUE_ARGTYPES =
        new Class[] {String.class, String.class, String.class, byte[].class, Boolean.TYPE};
    private static final Class[] UNBIND_ARGTYPES =
        new Class[] {String.class, String.class, String.class};

    public ClusterNameService() {
        super(SERVICE_NAME);
    }

    @Override
    protected ObjectName getObjectName(MBeanServer server, ObjectName name) {
        return OBJECT_NAME;
    }

    public static NamingContext getRootContext() {
        ClusterNameService service = (ClusterNameService)
            Config.getService(OBJECT_NAME);
        return service == null ? null : service.root;
    }

    @Override
    protected void initService() throws Exception {
        // Without a cluster service this service reports itself ignored instead of starting.
        if (ClusterService.getInstance() == null)
            throw new ServiceIgnoredException();
        // Defaults to priority "L" when configuration left it unset.
        if (servicePriority == null)
            servicePriority = "L";
    }

    @Override
    protected void startService() throws Exception {
        orb = ORBManager.getORB();
        cmgr = ClusterService.getClusterManager();

        ContextManager ctxmgr =
            ContextManager.newInstance(orb, "ClusterNameService");
        // Uses the same POA name as NameService, so whichever service starts second finds and
        // reuses the existing adapter.
        POA transientPOA = createTransientPOA(orb, "TransientNameObject");
        root = new ClusterNamingContext(this, ctxmgr, transientPOA);
        root.setNamespace("");

        ORBService orbService = ORBService.getInstance();
        orbService.registerInitialService("ClusterNameService", root.getRef());

        // Handlers are registered last, after root exists, because incoming calls and state
        // transfers dereference root.
        cmgr.registerRPCHandler(SERVICE_NAME, this);
        cmgr.registerStateTransferHandler(SERVICE_NAME, this);
    }

    private POA createTransientPOA(ORB orb, String poaName) throws Exception {
        POA rootPOA = (POA)orb.resolve_initial_references("RootPOA");
        try {
            return rootPOA.find_POA(poaName, true);
        } catch (AdapterNonExistent ex) {
            Policy[] policies = new Policy[] {
                rootPOA.create_lifespan_policy(LifespanPolicyValue.TRANSIENT),
                rootPOA.create_id_assignment_policy(
                    IdAssignmentPolicyValue.SYSTEM_ID),
                rootPOA.create_servant_retention_policy(
                    ServantRetentionPolicyValue.RETAIN)
            };
            POA poa = rootPOA.create_POA(poaName, null, policies);
            poa.the_POAManager().activate();
            return poa;
        }
    }

    @Override
    public void stop() {
    }

    /**
     * Turns a slash-style string path into a context of this tree; null or empty means root. The
     * create flag is passed on to resolveAsContext, and a context at the path that is not a
     * cluster context is reported as NotFound with reason not_context.
     */
    ClusterNamingContext getContext(String path, boolean create)
        throws InvalidName, NotFound, CannotProceed {
        if (path == null || path.length() == 0)
            return root;
        NameComponent[] name = NamingUtils.to_name(path);
        NamingContext ctx = root.resolveAsContext(name, create);
        if (ctx instanceof ClusterNamingContext)
            return (ClusterNamingContext)ctx;
        throw new NotFound(NotFoundReason.not_context, name);
    }

    NamingContext getLocalContext(String path)
        throws InvalidName, NotFound, CannotProceed
    {
        // Cached once found; while the NameService root is still null this is retried on each
        // call.
        if (localRoot == null)
            localRoot = NameService.getRootContext();
        if (path == null || path.length() == 0)
            return localRoot;
        NameComponent[] name = NamingUtils.to_name(path);
        // A local transient root is walked in-process; otherwise the context is resolved remotely
        // and narrowed, and a failed narrow (BAD_PARAM) becomes NotFound.
        if (localRoot instanceof TransientNamingContext) {
            return ((TransientNamingContext)localRoot).
                resolveAsContext(name, false);
        }
        try {
            org.omg.CORBA.Object ncRef = localRoot.resolve(name);
            return NamingContextHelper.narrow(ncRef);
        } catch (BAD_PARAM ex) {
            throw new NotFound(NotFoundReason.not_context, name);
        }
    }

    /**
     * Chooses one of three call shapes: a context binding sends only the name so the receiver
     * creates its own empty sub-context, a BoundObjectImpl sends its value bytes, and any other
     * object is sent as a stringified reference. A ClusterException is rethrown as an unchecked
     * COMM_FAILURE with the cause kept; the local binding made before this call is not undone.
     */
    public void distributeBind(
        String namespace, NameComponent name,
        org.omg.CORBA.Object objRef, BindingType bt, boolean rebind)
    {
        try {
            if (bt.value() == BindingType._ncontext) {
                Object[] args = new Object[] {
                    namespace, name.id, name.kind, rebind};
                cmgr.invokeCluster(
                    SERVICE_NAME, "_distributeBindContext", args,
                    BINDCTX_ARGTYPES, CallMode.SYNCHRONOUS, true);
            } else if (objRef instanceof BoundObjectImpl) {
                BoundObjectImpl bo = (BoundObjectImpl)objRef;
                Object[] args = new Object[] {
                    namespace, name.id, name.kind, bo.value(), rebind};
                cmgr.invokeCluster(
                    SERVICE_NAME, "_distributeBindValue", args,
                    BINDVALUE_ARGTYPES, CallMode.SYNCHRONOUS, true);
            } else {
                String str = orb.object_to_string(objRef);
                Object[] args = new Object[] {
                    namespace, name.id, name.kind, str, rebind};
                cmgr.invokeCluster(
                    SERVICE_NAME, "_distributeBind", args,
                    BIND_ARGTYPES, CallMode.SYNCHRONOUS, true);
            }
        } catch (ClusterException ex) {
            COMM_FAILURE ex2 = new COMM_FAILURE();
            ex2.initCause(ex);
            throw ex2;
        }
    }

    public void _distributeBind(
        String namespace, String id, String kind,
        String objStr, boolean rebind)
        throws InvalidName, NotFound, CannotProceed {
        // create is true so a namespace path missing on this member is built before binding.
        ClusterNamingContext ctx = getContext(namespace, true);
        NameComponent name = new NameComponent(id, kind);
        org.omg.CORBA.Object objRef = orb.string_to_object(objStr);
        // _doBind applies the binding only locally, so the receiving member does not broadcast it
        // again.
        ctx._doBind(name, objRef, BindingType.nobject, rebind);
    }

    public void _distributeBindContext(
        String namespace, String id, String kind, boolean rebind)
        throws InvalidName, NotFound, CannotProceed
    {
        ClusterNamingContext ctx = getContext(namespace, true);
        NameComponent name = new NameComponent(id, kind);
        // A fresh empty cluster context; its own bindings arrive through later distributed binds
        // carrying its namespace.
        NamingContext subctx = ctx.local_new_context();
        ctx._doBind(name, subctx, BindingType.ncontext, rebind);
    }

    public void _distributeBindValue(
        String namespace, String id, String kind, byte[] value, boolean rebind)
        throws InvalidName, NotFound, CannotProceed {
        ClusterNamingContext ctx = getContext(namespace, true);
        NameComponent name = new NameComponent(id, kind);
        BoundObjectImpl objRef = new BoundObjectImpl(null, value);
        ctx._doBind(name, objRef, BindingType.nobject, rebind);
    }

    public void distributeUnbind(String namespace, NameComponent n) {
        try {
            Object[] args = new Object[] {namespace, n.id, n.kind};
            cmgr.invokeCluster(
                SERVICE_NAME, "_distributeUnbind", args,
                UNBIND_ARGTYPES, CallMode.SYNCHRONOUS, true);
        } catch (ClusterException ex) {
            COMM_FAILURE ex2 = new COMM_FAILURE();
            ex2.initCause(ex);
            throw ex2;
        }
    }

    public void _distributeUnbind(String namespace, String id, String kind)
        throws InvalidName, CannotProceed {
        try {
            // create is false: an unbind for a path this member lacks is dropped through the
            // ignored NotFound.
            ClusterNamingContext ctx = getContext(namespace, false);
            NameComponent name = new NameComponent(id, kind);
            ctx._doUnbind(name);
        } catch (NotFound ex) {
            // ignored
        }
    }

    @Override
    public byte[] getCurrentState() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bout);
            root.saveState(out);
            out.flush();
            return bout.toByteArray();
        } catch (Exception ex) {
            log.error("get state failed", ex);
            return null;
        }
    }

    @Override
    public void setCurrentState(byte[] newState) {
        // Null or empty state, such as the null getCurrentState returns on failure, leaves the
        // tree unchanged.
        if (newState == null || newState.length == 0)
            return;
        try {
            ByteArrayInputStream bin = new ByteArrayInputStream(newState);
            ObjectInputStream in = new ObjectInputStream(bin);
            // Bindings read before an error stay in place, because loadState binds each record as
            // it reads it.
            root.loadState(in);
        } catch (Exception ex) {
            log.error("set state failed", ex);
        }
    }
}
