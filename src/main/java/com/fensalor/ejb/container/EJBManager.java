/*
 * Runs the EJB runtime. start builds the session, managed-bean and entity caches, schedules a
 * periodic recycler, and looks up the naming contexts. When a cluster manager exists, it joins the
 * cluster's replicant and RPC services. It also exports a remote factory and keeps that factory's
 * stringified reference. Modules then pass through loadEJBModule (class generation, persistence
 * setup, one container per bean), startEJBModule, stopEJBModule, undeployEJBModule and
 * unloadEJBModule, each delegating to the beans' containers. Containers are found by name, or by
 * the id of the child POA created for each under one shared "EJB" POA. loadEJBModule needs start
 * to have completed, and stop tears the same pieces down again.
 */
package com.fensalor.ejb.container;

import com.fensalor.cluster.ClusterService;
import com.fensalor.cluster.spi.CallMode;
import com.fensalor.cluster.spi.ClusterException;
import com.fensalor.cluster.spi.ClusterManager;
import com.fensalor.cluster.spi.ReplicantListener;
import com.fensalor.cluster.spi.ReplicantManager;
import com.fensalor.corba.ORBManager;
import com.fensalor.corba.cluster.idl.ClusterNode;
import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.deploy.runtime.EJBModule;
import com.fensalor.deploy.runtime.EntityBeanModel;
import com.fensalor.deploy.runtime.ManagedBeanModel;
import com.fensalor.deploy.runtime.MessageDrivenBeanModel;
import com.fensalor.deploy.runtime.SessionBeanModel;
import com.fensalor.ejb.EJBService;
import com.fensalor.ejb.generator.EJBGenException;
import com.fensalor.ejb.generator.Environment;
import com.fensalor.ejb.persistence.PersistenceManagerFactory;
import com.fensalor.logging.Logger;
import com.fensalor.net.Endpoint;
import com.fensalor.net.Muxer;
import com.fensalor.server.Config;
import com.fensalor.util.DynamicClassLoader;
import com.fensalor.util.ThreadPool;
import com.fensalor.util.ThreadPoolService;
import com.fensalor.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.ServantRetentionPolicyValue;

/**
 * Is registered both as replicant listener and as the cluster RPC handler under one service name,
 * so other nodes can call _invalidateDistributedSession on it by name.
 */
public final class EJBManager extends LocalObject implements ReplicantListener {

    /**
     * Source of the settings read in start and loadEJBModule: session store directory, cache
     * sizes, CMP 1.1 promotion and pass-by-reference.
     */
    private EJBService service;

    /**
     * 用于创建各容器子POA的EJB POA。
     */
    private POA ejbPOA;

    //集群管理器, 因为可能不存在集群, 故可能为空.
    private ClusterManager clusterManager;

    /**
     * Replicants are keyed by container name and carry the ClusterNode advertised for it; null
     * without a cluster, and every cluster method checks it first.
     */
    private ReplicantManager<String, ClusterNode> replicantManager;

    /**
     * 初始化上下文。
     */
    private javax.naming.Context initCtx;

    /**
     * java:comp/env(模块的环境名字空间)。
     */
    private javax.naming.Context envCtx;

    /**
     * EJB Object Factory, 启动时创建并导出.
     */
    private EJBObjectFactory ejbObjectFactory;

    /**
     * Set at the end of a successful start from the factory tie's object reference.
     */
    private String ejbObjectFactoryIOR;

    /**
     * Lazily obtained thread pool.
     */
    private ThreadPool threadPool = null;

    /**
     * Filled by addContainer; serves getContainer(String), the remote factory and the mapping of
     * replicant keys back to containers.
     */
    private Map<String, Container> containers = Utils.concurrentMap();
    /**
     * Filled by createPOA and emptied by destroyPOA, so a request's POA id leads back to its
     * container.
     */
    private Map<POAId, Container> poaIdMap = Utils.concurrentMap();

    /**
     * Pre-incremented in loadEJBModule, so IDs start at 1 and keep counting across modules.
     */
    private int nextUniqueID = 0;

    private SessionCache sessionCache;
    private ManagedBeanCache managedBeanCache;
    private EntityCache entityCache;

    /**
     * A non-null handle means the recycler is already scheduled, so a repeated start does not
     * schedule it twice.
     */
    private ScheduledFuture recycler;
    /**
     * Set only after the factory is exported; loadEJBModule refuses modules while it is false.
     */
    private boolean running;

    /**
     * One name serves as the replicant-manager key, the RPC handler name and the invokeCluster
     * target.
     */
    private static final String RPC_SERVICE_NAME = "EJB";

    public EJBManager(EJBService service) {
        this.service = service;
    }

    /**
     * 启动EJBManager。
     * 初始化缓存、命名上下文和集群注册, 但不部署任何EJB。
     */
    public synchronized void start() throws Exception {

        // The session store directory is created so session.db has a parent; the mkdirs result is
        // not checked.
        File sessionDir = Config.getFile(service.getSessionStoreDirectory());
        sessionDir.mkdirs();
        // Each cache is built only if missing; stop nulls them, so a later start builds fresh
        // ones.
        if (sessionCache == null) {
            File file = new File(sessionDir, "session.db");
            sessionCache = new SessionCache(service.getSessionCacheSize(), file);
        }
        if (managedBeanCache == null) {
            managedBeanCache = new ManagedBeanCache();
        }
        if (entityCache == null) {
            entityCache = new EntityCache(service.getEntityCacheSize());
        }
        if (recycler == null) {
            // First run after 6000 ms, then 1000 ms after each run finishes, since the delay is
            // fixed rather than the rate.
            recycler = Config.getTimer().scheduleWithFixedDelay(new Recycler(), 6000, 1000, TimeUnit.MILLISECONDS);
        }
        // Both contexts are looked up once here and reused by the getters and by bindObject and
        // unbindObject.
        initCtx = new InitialContext();
        envCtx = (javax.naming.Context)initCtx.lookup("java:comp/env");

        // A null manager means no cluster, leaving replicantManager null so the cluster-aware
        // methods fall back to local answers.
        clusterManager = ClusterService.getClusterManager();
        if (clusterManager != null) {
            replicantManager = clusterManager.getReplicantManager(RPC_SERVICE_NAME);
            replicantManager.registerReplicantListener(this);
            clusterManager.registerRPCHandler(RPC_SERVICE_NAME, this);
        }

        try {
            ejbObjectFactory = new EJBObjectFactoryImpl(this);
            // The tie linked to the exported factory is connected to the server ORB before its
            // reference can be stringified.
            Tie tie = Util.getTie(ejbObjectFactory);
            ORB orb = ORBManager.getORB();
            tie.orb(orb);
            ejbObjectFactoryIOR = orb.object_to_string(tie.thisObject());
        } catch (Exception ex) {
            // On any failure the factory is unexported so nothing stays half-exported, and the
            // exception is rethrown with running still false.
            if (ejbObjectFactory != null) {
                PortableRemoteObject.unexportObject(ejbObjectFactory);
            }
            throw ex;
        }
        running = true;
    }

    /**
     * Runs on the timer thread while stop may null the cache fields, hence the null checks; all
     * throwables are caught and printed so none leaves the task.
     */
    private class Recycler implements Runnable {

        public void run() {
            try {
                if (sessionCache != null) {
                    sessionCache.recycle();
                }
                if (entityCache != null) {
                    entityCache.recycle();
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 停止EJBManager。
     */
    public synchronized void stop() throws Exception {

        // The recycler is cancelled, interrupting a run in progress, before the caches it uses are
        // closed and dropped.
        if (recycler != null) {
            recycler.cancel(true);
            recycler = null;
        }
        if (sessionCache != null) {
            sessionCache.close();
            sessionCache = null;
        }
        if (managedBeanCache != null) {
            managedBeanCache.clear();
            managedBeanCache = null;
        }
        // The entity cache is only dropped, not closed or cleared.
        entityCache = null;
        if (ejbPOA != null) {
            // destroy(true, true) etherealizes servants and waits, and takes the containers' child
            // POAs with it.
            ejbPOA.destroy(true, true);
            ejbPOA = null;
        }
        if (clusterManager != null) {
            // Both registrations are removed before the references are nulled, so no further
            // cluster events or RPCs arrive.
            clusterManager.unregisterRPCHandler(RPC_SERVICE_NAME, this);
            replicantManager.unregisterReplicantListener(this);
            clusterManager = null;
            replicantManager = null;
        }
        if (ejbObjectFactory != null) {
            try {
                // Unexport errors are ignored so stop still completes and clears running.
                PortableRemoteObject.unexportObject(ejbObjectFactory);
            } catch (Exception ex) {
            }
            ejbObjectFactory = null;
        }
        running = false;
    }

    /**
     * 获取EJB服务。
     */
    public EJBService getEJBService() {
        return service;
    }

    public String getEJBObjectFactoryIOR() {
        return ejbObjectFactoryIOR;
    }

    /**
     * Gets the thread pool, using the default thread pool on first access.
     */
    public synchronized ThreadPool getThreadPool() {
        // Synchronized so concurrent first calls resolve the default pool only once.
        if (threadPool == null) {
            threadPool = ThreadPoolService.getDefaultThreadPool();
        }
        return threadPool;
    }

    /**
     * 获取SessionCache。
     */
    public SessionCache getSessionCache() {
        return sessionCache;
    }

    /**
     * 获取ManagedBeanCache。
     */
    public ManagedBeanCache getManagedBeanCache() {
        return managedBeanCache;
    }

    /**
     * 获取EntityCache。
     */
    public EntityCache getEntityCache() {
        return entityCache;
    }

    public Container getContainer(String name) {
        return containers.get(name);
    }

    void addContainer(Container container) {
        // A second container with the same name replaces the first.
        containers.put(container.getName(), container);
    }

    void removeContainer(Container container) {
        containers.remove(container.getName());
    }

    /**
     * 获取初始上下文。
     * @return
     *      The initial naming context.
     */
    public javax.naming.Context getInitialContext() {
        return initCtx;
    }

    /**
     * 获取模块的环境命名上下文(环境命名空间)。
     * @return
     *      java:comp/env
     */
    public javax.naming.Context getEnvironmentContext() {
        return envCtx;
    }

    /**
     * 绑定对象。
     * @param name
     *      绑定的名字。
     * @param obj
     *      被绑定的对象。
     */
    void bindObject(String name, Object obj) throws NamingException {
        // Standard JNDI bind fails with a NamingException if the name is already bound, rather
        // than replacing it.
        initCtx.bind(name, obj);
    }

    /**
     * 移除绑定的对象。
     * @param name
     *      绑定的名字。
     */
    void unbindObject(String name) {
        try {
            // Unbind failures are swallowed so teardown can go on.
            initCtx.unbind(name);
        } catch (NamingException ex) {
        }
    }

    public synchronized void loadEJBModule(EJBModule module) throws Exception {

        // Throws IllegalStateException unless start has completed.
        if (!running) {
            throw new IllegalStateException("EJB server is not running");
        }
        for (EJBModel ejb : module.getEjbList()) {
            // For example, a first module with three beans gets IDs 1, 2 and 3, and the next
            // module starts at 4.
            ejb.setUniqueID(++nextUniqueID);
        }

        // Receives each generated class into the module's class loader and collects the
        // generator's messages.
        RuntimeEnvironment env = new RuntimeEnvironment(module);
        try {
            long start = System.currentTimeMillis();
            env.setCmp11Promotion(service.getCmp11Promotion());
            env.setEnablePassByReference(service.getEnablePassByReference());
            env.generate(module, 1);
            String msg = env.getErrorMessages();
            // Non-fatal generator messages are logged as one warning; an empty buffer means none.
            if (msg.length() != 0) {
                log.warning(msg);
            }
            long end = System.currentTimeMillis();
            log.debug("EJB generation taken " + (end - start) + " ms");
        } catch (EJBGenException ex) {
            // The messages gathered so far are added to the log entry, and the exception is
            // rethrown before any container is made.
            log.error(ex.getMessage() + env.getErrorMessages());
            throw ex;
        }

        // Created after generation and kept on the module so undeployEJBModule can undeploy it.
        PersistenceManagerFactory pmf = PersistenceManagerFactory.newInstance(module);
        module.setPersistenceManagerFactory(pmf);

        module.populateRuntimeAbstractSchemas();

        for (EJBModel ejb : module.getEjbList()) {
            // One container per bean, picked by model type; startEJBModule later reaches each one
            // through ejb.getContainer().
            Container container = createContainer(ejb);
            container.init(this, ejb);
        }
    }

    public synchronized void startEJBModule(EJBModule module) throws Exception {
        for (EJBModel ejb : module.getEjbList()) {
            // No null check here, so every bean must already have a container, meaning
            // loadEJBModule ran first.
            ejb.getContainer().start();
        }
    }

    public synchronized void stopEJBModule(EJBModule module) throws Exception {
        for (EJBModel ejb : module.getEjbList()) {
            Container container = ejb.getContainer();
            if (container != null) {
                container.stop();
            }
        }
    }

    public synchronized void undeployEJBModule(EJBModule module) throws Exception {

        // Persistence is undeployed before the containers.
        PersistenceManagerFactory pmf = module.getPersistenceManagerFactory();
        if (pmf != null) {
            pmf.undeploy();
        }
        for (EJBModel ejb : module.getEjbList()) {
            Container container = ejb.getContainer();
            if (container != null) {
                container.undeploy();
            }
        }
    }

    public synchronized void unloadEJBModule(EJBModule module) throws Exception {
        // Managed beans are removed from their containers before any container is destroyed,
        // including the managed-bean ones.
        destroyManagedBean(module);//destroy manage bean first
       for (EJBModel ejb : module.getEjbList()) {
           Container container = ejb.getContainer();
           if (container != null) {
               container.destroy();
           }
       }
   }
    
    /**
     * 销毁Managed Bean, 将其从Managed Bean Container中移除。
     */
    private void destroyManagedBean(EJBModule module) {
        // Only ManagedBeanContainer instances are touched, and each is passed to its own
        // removeEJB.
        for (EJBModel ejb : module.getEjbList()) {
            Container container = ejb.getContainer();
            if (container != null && container instanceof ManagedBeanContainer) {
                 ((ManagedBeanContainer)container).removeEJB((ManagedBeanContainer)container);
            }
        }
    }

    /**
     * Generator callbacks for one module: classes go into the module's loader, and errors and
     * warnings go into one text buffer.
     */
    private static class RuntimeEnvironment extends Environment {

        private EJBModule module;
        private DynamicClassLoader loader;
        private StringBuffer msgBuf;
        private String lineSep;

        RuntimeEnvironment(EJBModule module) {
            this.module = module;
            loader = module.getClassLoader();
            msgBuf = new StringBuffer();
            lineSep = System.getProperty("line.separator");
        }

        public Class addClass(String name, byte[] bytes, Class fromClass, boolean stub) {
            // Each generated class is first written under the temp dir, then defined with the
            // protection domain of fromClass.
            dumpClassFileForDebugging(module, name, bytes);
            return loader.addClass(name, bytes, fromClass.getProtectionDomain());
        }

        public void error(String message) {
            // Every entry begins with a line separator, so getErrorMessages is empty when there
            // were none and otherwise can be appended directly to another message.
            msgBuf.append(lineSep);
            msgBuf.append("ERROR: ");
            msgBuf.append(message);
        }

        public void warning(String message) {
            msgBuf.append(lineSep);
            msgBuf.append("WARNING: ");
            msgBuf.append(message);
        }

        public String getErrorMessages() {
            return msgBuf.toString();
        }
    }

    static void dumpClassFileForDebugging(EJBModule module, String className, byte[] bytes) {
        FileOutputStream file = null;
        try {
            // For example, class a.b.Foo goes to <tempDir>/ejbgen/a/b/Foo.class, creating the
            // parent directories as needed.
            File tmpdir = new File(module.getTempDir(), "ejbgen");
            String filename = className.replace('.', File.separatorChar) + ".class";
            File tmpfile = new File(tmpdir, filename);
            tmpfile.getParentFile().mkdirs();
            file = new FileOutputStream(tmpfile);
            file.write(bytes);
            file.close();
        } catch (IOException ex) {
            // Write failures are printed, not thrown, so generation and loading go on.
            ex.printStackTrace();
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ex1) {
                    //ignore
                }
            }
        }
    }

    /**
     * 创建Container。
     * @param model
     *      EJB model.
     */
    private Container createContainer(EJBModel model) throws Exception {

        Container container = null;
        if (model instanceof SessionBeanModel) {
            // A session bean that is neither stateless nor stateful gets a singleton container.
            if (((SessionBeanModel)model).isStateless()) {
                container = new StatelessContainer();
            } else if (((SessionBeanModel)model).isStateful()) {
                container = new StatefulContainer();
            } else {
                container = new SingletonContainer();
            }
        } else if (model instanceof EntityBeanModel) {
            container = new EntityContainer();
        } else if (model instanceof MessageDrivenBeanModel) {
            container = new MessageDrivenContainer();
        } else if (model instanceof ManagedBeanModel) {
            container = new ManagedBeanContainer();
        } else {
            // Any other model type is treated as impossible and raises InternalError.
            throw new InternalError();
        }
        return container;
    }

    /**
     * 返回EJB容器是否使用了集群。
     */
    public boolean isClusterSupported() {
        return clusterManager != null;
    }

    public long getCurrentViewId() {
        if (clusterManager == null) {
            // -1 stands for no cluster view.
            return  -1;
        } else {
            return (clusterManager.getView().getViewId()).getId();
        }
    }

    /**
     * Shared zero-length result for the no-cluster case, also passed to getReplicants.
     */
    private static final ClusterNode[] EMPTY_NODE_LIST = new ClusterNode[0];

    public ClusterNode getLocalClusterNode(Container container) {
        // Null when there is no cluster or the container is not cluster-aware.
        if (replicantManager == null || !container.isClusterAware()) {
            return null;
        }
        return replicantManager.getLocalReplicant(container.getName());
    }

    public ClusterNode[] getClusterNodeList(Container container) {
        if (replicantManager == null || !container.isClusterAware()) {
            return EMPTY_NODE_LIST;
        }
        return replicantManager.getReplicants(container.getName(), EMPTY_NODE_LIST);
    }

    public int getClusterNodeCount(Container container) {
        if (replicantManager == null || !container.isClusterAware()) {
            return 0;
        }
        return replicantManager.getReplicantCount(container.getName());
    }

    void advertiseEJB(Container container) throws ClusterException {
        if (replicantManager == null || !container.isClusterAware()) {
            return;
        }
        // The advertised node is the local muxer endpoint's host address and port, plus this
        // node's load weight.
        Muxer muxer = Muxer.getMuxer();
        Endpoint localEndpoint = muxer.getEndpoint();
        ClusterService clusterService = ClusterService.getInstance();

        ClusterNode node = new ClusterNode();
        node.host_name = localEndpoint.getAddress().getHostAddress();
        node.port = intToShort(localEndpoint.getPort());
        node.weight = intToShort(clusterService.getLoadWeight());

        replicantManager.addReplicant(container.getName(), node);
    }

    private static short intToShort(int value) {

        // Values from 32768 to 65535 keep their low 16 bits as a negative short, e.g. 40000 -
        // 65536 = -25536.
        if (value > 32767) {
            return (short)(value - 65536);
        } else {
            return (short)value;
        }
    }

    void unadvertiseEJB(Container container) throws ClusterException {
        // A no-op without a cluster or for containers that are not cluster-aware.
        if (replicantManager != null && container.isClusterAware()) {
            replicantManager.removeReplicant(container.getName());
        }
    }

    public void replicantAdded(Object key, String node, Object replicant, boolean isLocal) {
        // Only remote events are logged; the key is a container name, and unknown names are
        // ignored.
        if (!isLocal) {
            Container container = this.getContainer((String)key);
            if (container != null) {
                String ejbName = container.getEJBModel().getName();
                ClusterNode ep = (ClusterNode)replicant;
                log.info("EJB " + ejbName + " advertised from " + ep.host_name + ":" + ep.port);
            }
        }
    }

    public void replicantRemoved(Object key, String node, Object replicant, boolean isLocal) {
        if (!isLocal) {
            Container container = this.getContainer((String)key);
            if (container != null) {
                String ejbName = container.getEJBModel().getName();
                ClusterNode ep = (ClusterNode)replicant;
                log.info("EJB " + ejbName + " unadvertised from " + ep.host_name + ":" + ep.port);
            }
        }
    }

    /**
     * Matches the single byte[] parameter of _invalidateDistributedSession, so the cluster call
     * can find that method.
     */
    private static final Class[] INVALIDATE_ARGTYPES = {byte[].class};

    public void invalidateDistributedSession(ObjectKey key) {
        // Sends the key bytes synchronously to the cluster under the EJB service name; failures
        // are logged rather than thrown, and without a cluster nothing is sent.
        if (clusterManager != null) {
            try {
                Object[] args = {key.getBytes()};
                clusterManager.invokeCluster(RPC_SERVICE_NAME, "_invalidateDistributedSession", args, INVALIDATE_ARGTYPES, CallMode.SYNCHRONOUS, true);
            } catch (Exception ex) {
                log.error("invalidate distributed session failed", ex);
            }
        }
    }

    /**
     * Target of the cluster RPC: rebuilds the key from its bytes and drops that session from the
     * local cache.
     */
    public void _invalidateDistributedSession(byte[] key) {
        ObjectKey objKey = new ObjectKey(key);
        sessionCache.remove(objKey);
    }

    public POA createPOA(Container container) throws Exception {

        ORB orb = ORBManager.getORB();

        // The shared EJB POA is created on first use; create_POA with a null manager makes a new
        // POA manager, so each new POA is activated separately.
        if (ejbPOA == null) {
            POA rootPOA = (POA)orb.resolve_initial_references("RootPOA");
            rootPOA.the_POAManager().activate();
            ejbPOA = rootPOA.create_POA("EJB", null, new Policy[0]);
            ejbPOA.the_POAManager().activate();
        }
        Policy[] policies = new Policy[4];
        // PERSISTENT with USER_ID keeps object references valid across restarts;
        // USE_SERVANT_MANAGER with NON_RETAIN keeps no active object map and sends every request
        // to the servant manager.
        policies[0] = ejbPOA.create_lifespan_policy(LifespanPolicyValue.PERSISTENT);
        policies[1] = ejbPOA.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID);
        policies[2] = ejbPOA.create_request_processing_policy(RequestProcessingPolicyValue.USE_SERVANT_MANAGER);
        policies[3] = ejbPOA.create_servant_retention_policy(ServantRetentionPolicyValue.NON_RETAIN);

        String poaName = container.getName();
        // The container name becomes the POA name, so a second POA for the same name raises
        // AdapterAlreadyExists.
        POA childPOA = ejbPOA.create_POA(poaName, null, policies);
        childPOA.set_servant_manager(container);
        childPOA.the_POAManager().activate();

        // Registered by POA id so getContainer(byte[]) can map a request back to its container.
        POAId poaId = new POAId(childPOA.id());
        poaIdMap.put(poaId, container);
        return childPOA;
    }

    public void destroyPOA(POA poa) {
        POAId poaId = new POAId(poa.id());
        // The mapping is removed first; destroy(true, false) etherealizes without waiting, and
        // failures only reach the debug log.
        poaIdMap.remove(poaId);
        try {
            poa.destroy(true, false);
        } catch (Exception ex) {
            log.debug("Failed to destroy POA", ex);
        }
    }

    public Container getContainer(byte[] id) {
        // The id is wrapped so lookup compares array contents.
        return poaIdMap.get(new POAId(id));
    }

    /**
     * Wraps a byte[] so map keys compare by content, since arrays only compare by identity.
     */
    private static class POAId {

        private byte[] id;
        private int hash = 0;

        POAId(byte[] id) {
            this.id = id;
        }

        public boolean equals(Object o) {
            if (o instanceof POAId) {
                POAId other = (POAId)o;
                return Arrays.equals(id, other.id);
            }
            return false;
        }

        public int hashCode() {
            // The hash is cached, and 0 means not yet computed; e.g. id {1, 2} gives 31 * 1 + 2 =
            // 33.
            int h = hash;
            if (h == 0) {
                for (int i = 0; i < id.length; i++) {
                    h = 31 * h + id[i];
                }
                hash = h;
            }
            return h;
        }
    }

    Logger log = Logger.getLogger("service.EJB");
}
