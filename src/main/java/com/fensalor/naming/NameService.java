/*
 * Runs the server's CORBA naming service. On start it either adopts an external naming context
 * named by a configured stringified reference or builds a local transient one, then registers it
 * with the ORB as the "NameService" initial reference. initService registers a JNDIResource
 * management bean and destroyService unregisters it. getRootContext exposes the root through the
 * service registry, and getURL reports an iiop address that exists only after startService.
 */
package com.fensalor.naming;

import com.fensalor.corba.ORBManager;
import com.fensalor.corba.ORBService;
import com.fensalor.naming.ins.ContextManager;
import com.fensalor.naming.ins.TransientNamingContext;
import com.fensalor.net.Muxer;
import com.fensalor.server.Config;
import com.fensalor.service.Service;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAPackage.AdapterNonExistent;
import org.omg.PortableServer.ServantRetentionPolicyValue;

public class NameService extends Service implements NameServiceMBean {
    public static final String SERVICE_NAME = "Naming";
    /**
     * getObjectName returns this regardless of the name passed to it.
     */
    public static final ObjectName OBJECT_NAME = createServiceName(SERVICE_NAME);

    private JNDIResource jndiResource;
    private String initServiceRef;
    private String url;
    /**
     * Either a narrowed remote context or the local TransientNamingContext servant itself; null
     * until startService runs.
     */
    private NamingContext root;

    public NameService() {
        super(SERVICE_NAME);
    }

    @Override
    protected ObjectName getObjectName(MBeanServer server, ObjectName name) {
        return OBJECT_NAME;
    }

    public static NamingContext getRootContext() {
        NameService service = (NameService)
            Config.getService(OBJECT_NAME);
        // Null when the service is not registered, and also before startService sets root.
        return service == null ? null : service.root;
    }

    @Override
    public String getInitServiceRef() {
        return initServiceRef;
    }

    @Override
    public void setInitServiceRef(String url) {
        initServiceRef = url;
    }

    @Override
    public String getURL() {
        return url;
    }

    @Override
    protected void initService() throws Exception {
        jndiResource = new JNDIResource(this);
        getMBeanServer().registerMBean(jndiResource, null);
        // The default priority "B" applies only when configuration left it unset.
        if (servicePriority == null)
            servicePriority = "B";
    }

    @Override
    protected void destroyService() throws Exception {
        getMBeanServer().unregisterMBean(jndiResource.objectName());
        jndiResource = null;
    }

    @Override
    protected void startService() throws Exception {
        ORB orb = ORBManager.getORB();
        NamingContext nsRef = null;
        // A non-empty reference means an external naming service is used and no local context is
        // built; an empty string counts as unset.
        if (initServiceRef != null && initServiceRef.length() > 0) {
            root = nsRef = NamingContextHelper.narrow(
                orb.string_to_object(initServiceRef));
        } else {
            ContextManager ctxmgr =
                ContextManager.newInstance(orb, "NameService");
            POA transientPOA = createTransientPOA(orb, "TransientNameObject");
            TransientNamingContext ns =
                new TransientNamingContext(ctxmgr, transientPOA);
            ns.setNamespace("");
            // The ORB registration needs the object reference, while root keeps the servant so
            // in-process callers such as ClusterNameService can skip remote calls.
            nsRef = ns.getRef();
            root = ns;
        }
        ORBService orbService = ORBService.getInstance();
        orbService.registerInitialService("NameService", nsRef);
        Muxer muxer = Muxer.getMuxer();
        url = "iiop://" + muxer.getHost() + ":" + muxer.getPort();
    }

    /**
     * Reuses a POA of this name under the root POA if one exists; otherwise creates one with
     * transient lifespan, system-assigned ids and retained servants, and activates its manager so
     * it dispatches requests.
     */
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
}
