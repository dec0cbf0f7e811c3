/*
 * Runs one bean type of a deployed module. init reads the bean model and sets the kind flags
 * (entity, session, message-driven or managed bean). It loads the generated view classes and their
 * method tables, builds CORBA ties and a stub for a remote home, and binds the homes in JNDI,
 * recording each name so destroy can unbind it. A call reaches the bean through a Context taken
 * from the pool or built by a subclass. preInvokeTx sets up the transaction named by the method's
 * attribute, invokeEjbMethod runs the interceptor chain, and postInvokeTx commits or rolls back
 * and maps the exception for the client. As a ServantLocator it swaps the thread's class loader
 * around each remote call. Timer callbacks pass through the same Component pre/post invoke path.
 * The lifecycle order is init, start, then stop, undeploy and destroy.
 */
package com.fensalor.ejb.container;

import com.fensalor.cdi.help.CDIService;
import com.fensalor.corba.cluster.idl.ClusterNode;
import com.fensalor.corba.cluster.idl.LoadBalancePolicyValue;
import com.fensalor.corba.rmi.Util;
import com.fensalor.corba.rmi.generator.StubGenerator;
import com.fensalor.deploy.runtime.AppContext;
import com.fensalor.deploy.runtime.AsyncMethod;
import com.fensalor.deploy.runtime.Callback;
import com.fensalor.deploy.runtime.ConcurrentMethod;
import com.fensalor.deploy.runtime.EJBMethod;
import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.deploy.runtime.EJBModule;
import com.fensalor.deploy.runtime.EntityBeanModel;
import com.fensalor.deploy.runtime.EnvContext;
import com.fensalor.deploy.runtime.InterceptedMethod;
import com.fensalor.deploy.runtime.Interceptor;
import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.deploy.runtime.ManagedBeanModel;
import com.fensalor.deploy.runtime.MessageDrivenBeanModel;
import com.fensalor.deploy.runtime.MethodTran;
import com.fensalor.deploy.runtime.ModuleContext;
import com.fensalor.deploy.runtime.PortableJndiNames;
import com.fensalor.deploy.runtime.SessionBeanModel;
import com.fensalor.ejb.timer.EJBTimeoutCallbackMethod;
import com.fensalor.ejb.timer.EJBTimerService;
import com.fensalor.invocation.Invocation;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.logging.Logger;
import com.fensalor.naming.jndi.ContextProvider;
import com.fensalor.naming.jndi.TransientContext;
import com.fensalor.naming.jndi.factories.RefObjectFactory;
import com.fensalor.server.Config;
import com.fensalor.util.ConfigurationException;
import com.fensalor.util.DynamicClassLoader;
import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBTransactionRolledbackException;
import javax.ejb.NoSuchEJBException;
import javax.ejb.NoSuchEntityException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.Schedule;
import javax.ejb.ScheduleExpression;
import javax.ejb.Schedules;
import javax.ejb.TimedObject;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TransactionRolledbackLocalException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.rmi.CORBA.Tie;
import javax.rmi.PortableRemoteObject;
import javax.transaction.InvalidTransactionException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.TransactionRolledbackException;
import javax.transaction.xa.XAResource;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.PortableServer.ForwardRequest;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocator;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

/**
 * Provides the management of one specific EJB type within a single EJB jar
 * file.
 */
public abstract class Container extends LocalObject
    implements ServantLocator
{
    /**
     * Appended to "setComponent" to find, by reflection, the setter on the generated local-bean
     * and web-service view classes. For example, createLocalBeanObject calls
     * "setComponent__ejb3_1_localbean" with the Component.
     */
    public static final String LOCALBEAN_GEN_MEMBER_SUFFIX = "__ejb3_1_localbean";

    EJBManager             manager;
    EJBModel               model;
    String                 name;
    /**
     * Holds the names bound through bindObject, so unbinding touches only names this container
     * actually bound. init creates the set, so bindObject and the unbind methods rely on init
     * having run first.
     */
    private Set<String>    successfulJndiNames = null;
    DynamicClassLoader     loader;
    Class                  ejbClass;
    /**
     * Set only in the entity-bean branch of init, from the primary key class name loaded through
     * the module loader. For other bean kinds it stays null.
     */
    Class                  primKeyClass;
    /**
     * The four interface classes below are loaded only when the model declares a remote or local
     * home view; otherwise they stay null and their getters return null.
     */
    private Class          homeClass;
    private Class          remoteClass;
    private Class          localHomeClass;
    private Class          localClass;
    private Class          webServiceBeanClass;

    /**
     * Generated implementation classes for each client view. A null entry means the view is
     * absent, and the matching create method then returns null instead of building an object.
     */
    private Class          ejbHomeClass;
    private Class          ejbObjectClass;
    private Class          ejbLocalHomeClass;
    private Class          ejbLocalObjectClass;
    private Class          bizObjectClass;
    private Class          bizLocalObjectClass;
    private Class	       localBeanClass;

    /**
     * Tie classes, found in the module loader or generated on the fly by loadTieClass. createTie
     * instantiates them to wrap a view object as a CORBA servant.
     */
    private Class          ejbHomeTieClass;
    private Class          ejbObjectTieClass;
    private Class          bizObjectTieClass;

    /**
     * The single servant for the remote home. preinvoke hands it out whenever the object id equals
     * HOME_OID.
     */
    private Servant        ejbHomeTie;
    private EJBHome        ejbHomeStub;
    private EJBLocalHomeImpl ejbLocalHome;

    /**
     * Fixed object id for the home reference. createStub embeds it in the home stub, and isHomeOID
     * compares incoming ids against it byte by byte.
     */
    private static final byte[] HOME_OID = {'h','o','m','e'};

    /**
     * Created at most once in init, the first time a remote business view or a remote home view
     * needs it, and shared by both. destroy releases it and sets it back to null.
     */
    private POA            childPOA;

    /**
     * The ordered interceptor chain. setupInterceptors fills it for models of version 3 or later;
     * for older models it holds the single bean-class interceptor when it has callbacks. Otherwise
     * it stays null.
     */
    private Interceptor[]  interceptors;

    /**
     * Remains false unless the manager supports clustering and the bean is not message driven.
     * start and stop consult it before advertising the bean to the cluster.
     */
    private boolean        clusterAware;
    // Load balance policy for calls on the home.
    private LoadBalancePolicyValue homeLoadBalancePolicy;
    // Load balance policy for calls on the EJB objects.
    private LoadBalancePolicyValue objectLoadBalancePolicy;

    /**
     * Kind flags assigned by init from the model type. Transaction setup, instance discarding and
     * callback suspension all branch on them.
     */
    boolean                isSession;
    boolean                isStatelessSession;
    boolean                isStatefulSession;
    boolean                isSingletonSession;
    boolean                isMessageDriven;
    boolean                isManagedBean;
    boolean                isReadOnly;
    boolean                isReentrant;
    boolean                isBeanManagedTx;
    String                 runAsRole;
    Object                 runAsToken;
    /**
     * Permission checker built in init. It receives the method tables and role references and
     * answers the access checks in checkMethodPermission and checkRoleRefPermission.
     */
    SecurityChecker        checker;

    /**
     * Default pool limit, used when no valid "pool-size" property is given or a negative size is
     * requested.
     */
    static final int       DEFAULT_INSTANCE_POOL_SIZE = 30;
    /**
     * Guards nextPooledEJB, currentPoolSize and maxPoolSize. The pool is a LIFO stack of Context
     * objects linked through Context.next.
     */
    private Object         poolMutex = new Object();
    private int            maxPoolSize = DEFAULT_INSTANCE_POOL_SIZE;
    private Context        nextPooledEJB = null;
    /**
     * Declared volatile so getPooledInstanceCount can read it without taking poolMutex. Writes
     * still happen only under the lock.
     */
    private volatile int   currentPoolSize = 0;
    /**
     * Timeout in seconds for transactions this container begins. preInvokeNewTx applies it only
     * when it is positive, so 0 leaves the transaction manager's own setting in place.
     */
    private int            transactionTimeout;

    // Enable reentrancy for local call-back methods
    private boolean        enableLocalCallbackReentrant;
    
    /**
     * Shared transaction table. preInvokeClientTx and preInvokeNewTx register a stateful or entity
     * instance with a transaction through it.
     */
    protected TxTable      txTable = TxTable.getInstance();

    // The flag used to indicate whether set to undeploy state
    private boolean        undeployed = false;

    /**
     * Assigned in init, so TRACE and all logging need init to have run first.
     */
    protected Logger       log;

    private void TRACE(String msg) { log.debug(msg); }

    static StringManager sm = StringManager.getManager();

    /**
     * Wires the container to its model, manager and class loader, and sets the kind flags. With
     * the module loader as the thread context loader, it loads each declared view, registers its
     * method table and binds the homes. It then reads the pool and transaction settings and sets
     * up the environment. Any failure propagates as an exception, and the original context loader
     * is restored in every case.
     */
    void init(EJBManager manager, EJBModel model) throws Exception
    {
        EJBModule module = model.getModule();
        J2EEApplication app = module.getApplication();
        // The model points back to this container from here on; destroy clears the link again.
        model.setContainer(this);
        this.manager = manager;
        this.model   = model;
        this.loader  = module.getClassLoader();
        this.runAsRole = model.getRunAsRole();
        
        String cName = model.getHumanContainerName();
        this.name = model.getContainerName();
        this.successfulJndiNames = new HashSet<String>();
        
        
        checker = new SecurityChecker(this, cName);
        // The manager learns of the container before any class loading happens; destroy calls
        // removeContainer to undo this.
        manager.addContainer(this);

        // Builds the logger name from application and bean names. For an application "shop" with
        // bean "Cart", a standalone module logs under "ejb.shop.Cart", while one owned by a web
        // module logs under "web.ejb.shop.Cart".
        String loggerName = (module.getWarOwner() == null ? "ejb." : "web.ejb.") 
                        + app.getName() + "." + model.getName();
        log = Logger.getLogger(loggerName);

        ejbClass = model.getEjbClass();
        if (model instanceof EntityBeanModel) {
            EntityBeanModel entity = (EntityBeanModel) model;
            // Loading the primary key class can throw ClassNotFoundException, which aborts init.
            primKeyClass = loader.loadClass(entity.getPrimaryKeyClass());
            isSession = false;
            isStatelessSession = false;
            isStatefulSession = false;
            isSingletonSession = false;
            isMessageDriven = false;
            isReentrant = entity.isReentrant();
            isBeanManagedTx = false;
        }
        else if (model instanceof SessionBeanModel) {
            SessionBeanModel session = (SessionBeanModel) model;
            isSession = true;
            isStatelessSession = session.isStateless();
            isStatefulSession = session.isStateful();
            isSingletonSession = session.isSingleton();
            isMessageDriven = false;
            isReentrant = false;
            isBeanManagedTx = session.isBeanManagedTx();
        }
        else if (model instanceof MessageDrivenBeanModel) {
            MessageDrivenBeanModel message = (MessageDrivenBeanModel) model;
            isSession = false;
            isStatelessSession = false;
            isStatefulSession = false;
            isSingletonSession = false;
            isMessageDriven = true;
            isReentrant = false;
            isBeanManagedTx = message.isBeanManagedTx();
        }
        else if (model instanceof ManagedBeanModel) {
            isSession = false;
            isStatelessSession = false;
            isStatefulSession = false;
            isSingletonSession = false;
            isMessageDriven = false;
            isManagedBean = true;
            isReentrant = false;
            isBeanManagedTx = true;
        }
        else {
            // This guard only acts when assertions are enabled. Without them, an unknown model
            // type leaves every kind flag at false.
            assert(false);
        }

        // Clustering support.
        if (manager.isClusterSupported() && !isMessageDriven) {
            clusterAware = model.isClusterAware();
            if (clusterAware) {
                homeLoadBalancePolicy =
                    parseLoadBalancePolicy(model.getHomeLoadBalancePolicy());
                // A missing or unrecognised home policy falls back to ROUND_ROBIN.
                if (homeLoadBalancePolicy == null)
                    homeLoadBalancePolicy = LoadBalancePolicyValue.ROUND_ROBIN;

                objectLoadBalancePolicy =
                    parseLoadBalancePolicy(model.getObjectLoadBalancePolicy());
                // When no object policy parses, stateless session beans get ROUND_ROBIN and every
                // other bean kind gets STICKY.
                if (objectLoadBalancePolicy == null) {
                    if (isStatelessSession)
                        objectLoadBalancePolicy = LoadBalancePolicyValue.ROUND_ROBIN;
                    else
                        objectLoadBalancePolicy = LoadBalancePolicyValue.STICKY;
                }
            }
        }

        Thread currentThread = Thread.currentThread();
        ClassLoader orig = currentThread.getContextClassLoader();
        // The module loader becomes the context loader so that classes loaded or instantiated
        // during setup resolve against the module. The finally block puts the original loader back
        // even when setup fails.
        currentThread.setContextClassLoader(getClassLoader());
        try {
            // The remote business view needs its implementation class, a tie class and a method
            // table. The POA is created here so that the home branch below can reuse it.
            if (model.getBusinessRemote() != null) {
                bizObjectClass = loader.loadClass(model.getBusinessRemoteObjectImpl());
                bizObjectTieClass = loadTieClass(bizObjectClass);
                initMethodTable(bizObjectClass);

                if (childPOA == null)
                    childPOA = manager.createPOA(this);
            }

            if (model.getBusinessLocal() != null) {
                bizLocalObjectClass = loader.loadClass(model.getBusinessLocalObjectImpl());
                initMethodTable(bizLocalObjectClass);
            }

            if (model.isLocalBean() || isManagedBean) {
                localBeanClass = loader.loadClass(model.getLocalBeanImpl());
                initMethodTable(localBeanClass);
            }

            if (model.isWebServiceEJB()) {
                webServiceBeanClass = loader.loadClass(model.getWebServiceBeanImpl());
                initMethodTable(webServiceBeanClass);
            }

            // The remote home is built in a fixed order. Load the interfaces and implementation
            // classes, register the object method table, and obtain the ties and the POA. Then
            // instantiate the home, wrap it in a tie, create the stub with HOME_OID and narrow it
            // to the home interface. createStub needs childPOA, so the POA must exist before the
            // stub is made.
            if (model.getHome() != null) {
                homeClass = loader.loadClass(model.getHome().getName());
                remoteClass = loader.loadClass(model.getRemote().getName());

                ejbHomeClass = loader.loadClass(model.getRemoteHomeImpl());
                ejbObjectClass = loader.loadClass(model.getRemoteObjectImpl());
                initMethodTable(ejbObjectClass);

                ejbHomeTieClass = loadTieClass(ejbHomeClass);
                ejbObjectTieClass = loadTieClass(ejbObjectClass);

                if (childPOA == null)
                    childPOA = manager.createPOA(this);

                EJBHomeImpl ejbHome = (EJBHomeImpl) ejbHomeClass.newInstance();
                ejbHome.setContainer(this);
                ejbHomeTie  = createTie(ejbHome, ejbHomeTieClass);
                ejbHomeStub = (EJBHome) PortableRemoteObject.narrow(
                    createStub(ejbHomeTie, HOME_OID), homeClass);

                // Bound under the model's JNDI name through bindObject, so the name is recorded
                // for unbinding.
                bindObject(model.getJndiName(), ejbHomeStub);
                log.info(sm.get("BIND_REMOTE_HOME_SUCCEED",
                    model.getJndiName()));
            }

            // A local home needs no tie or stub. The implementation instance itself is bound under
            // the local JNDI name.
            if (model.getLocalHome() != null) {
                localHomeClass = loader.loadClass(model.getLocalHome().getName());
                localClass = loader.loadClass(model.getLocal().getName());

                ejbLocalHomeClass = loader.loadClass(model.getLocalHomeImpl());
                ejbLocalObjectClass = loader.loadClass(model.getLocalObjectImpl());
                initMethodTable(ejbLocalObjectClass);

                ejbLocalHome = (EJBLocalHomeImpl) ejbLocalHomeClass.newInstance();
                ejbLocalHome.setContainer(this);
                bindObject(model.getLocalJndiName(), ejbLocalHome);
                log.info(sm.get("BIND_LOCAL_HOME_SUCCEED", 
                    model.getLocalJndiName()));
            }

            // Runs after every view's method table is registered. At that point the checker has
            // seen all method permissions and can convert the role references and commit the
            // policy.
            checker.convertRoleRefPermissions();
            checker.commit();

            // Parses the pool limit. A negative value falls back to 30. A non-numeric value only
            // logs a warning and keeps the current limit, which starts at 30. A value of 0 is
            // kept, so addPooledContext never pools and every returned context is destroyed.
            String s = model.getProperty("pool-size");
            if (s != null) {
                try {
                    maxPoolSize = Integer.parseInt(s);
                    if (maxPoolSize < 0)
                        maxPoolSize = DEFAULT_INSTANCE_POOL_SIZE;
                }
                catch (NumberFormatException ex) {
                    log.warning("Invalid pool-size value: " + s);
                }
            }

            // An unparsable timeout only logs a warning, leaving the timeout at 0, which means no
            // explicit timeout is set.
            s = model.getProperty("transaction-timeout");
            if (s != null) {
                try {
                    transactionTimeout = Integer.parseInt(s);
                }
                catch (NumberFormatException ex) {
                    log.warning("Invalid transaction-timeout value: " + s);
                }
            }

            // Read once at init. isLocalCallBack uses it to decide whether to check reentrancy for
            // every invocation.
            enableLocalCallbackReentrant = manager.getEJBService().getEnableLocalCallbackReentrant();

            // Only a module not owned by a web module sets up its env context here.
            if (module.getWarOwner() == null) { 
                setupEnv();
            }
        }
        finally {
            currentThread.setContextClassLoader(orig);
        }
    }

    /**
     * The name is recorded only after manager.bindObject returns, so a failed bind never lands in
     * the set and is never unbound later.
     */
    void bindObject(String jndiName, Object object) throws NamingException {
        manager.bindObject(jndiName, object);
        this.successfulJndiNames.add(jndiName);
    }

    /**
     * Names not bound through bindObject are ignored, so a name owned by another container is
     * never removed by mistake.
     */
    void unbindObject(String jndiName) {
        if (this.successfulJndiNames.contains(jndiName)) {
            manager.unbindObject(jndiName);
            this.successfulJndiNames.remove(jndiName);
        }
    }

    /**
     * Used by destroy; it unbinds every recorded name and then empties the set.
     */
    void unbindAllObject() {
        for (String jndiName : this.successfulJndiNames) {
            manager.unbindObject(jndiName);
        }
        this.successfulJndiNames.clear();
    }

    /**
     * Binds a Reference that resolves, through RefObjectFactory, to the object already bound under
     * jndiName.
     */
    protected void bindPortableJndiNames(String jndiName, PortableJndiNames portable)
            throws NamingException {
        bindPortableJndiNames(jndiName, portable, null);
    }

    /**
     * Binds the given object itself under the three portable names.
     */
    protected void bindPortableJndiNames(PortableJndiNames portable, Object obj)
            throws NamingException {
        bindPortableJndiNames(null, portable, obj);
    }

    /**
     * Binds one object under java:global, java:app and java:module. With no object, the global
     * entry is a Reference whose "url" points at jndiName and is resolved by RefObjectFactory. A
     * local-bean proxy is unwrapped: the server's name space hands out the bound object itself.
     */
    private void bindPortableJndiNames(String jndiName, PortableJndiNames portable, Object obj)
            throws NamingException {
        // With no object given, the global entry becomes a Reference of the bean class name with a
        // "url" address of jndiName, resolved lazily through RefObjectFactory.
        if (obj == null) {
            obj = new Reference(model.getEjbClass().getName(),
                    new StringRefAddr("url", jndiName),
                    RefObjectFactory.class.getName(), null);
        }
        if (obj instanceof EJBLocalBeanProxy) {
            obj = ((EJBLocalBeanProxy) obj).getLocalBeanObject();
        }
        // Only this global binding goes through bindObject and is recorded for unbindAllObject.
        // The java:app and java:module bindings below are made on transient contexts over the
        // application and module providers.
        bindObject("__fensalor__jee6__java__global/" + portable.globalName, obj);
        log.info(sm.get("JNDI_NAME_BOUND", "java:global/" + portable.globalName));

        ContextProvider appCtxProv = this.getAppContext().getContextProvider();
        TransientContext apptctx = new TransientContext("java:app", appCtxProv, null);
        apptctx.bind(portable.appName, obj);

        ContextProvider moduleCtxProv = this.getModuleContext().getContextProvider();
        TransientContext mtctx = new TransientContext("java:module", moduleCtxProv, null);
        mtctx.bind(portable.moduleName, obj);
    }

    /**
     * Matches case-insensitively, so "sticky" yields STICKY. Null input returns null without a
     * warning, while an unknown name returns null after logging one. init then applies its
     * defaults.
     */
    private LoadBalancePolicyValue parseLoadBalancePolicy(String policy) {
        if (policy == null)
            return null;

        if (policy.equalsIgnoreCase("ROUND_ROBIN"))
            return LoadBalancePolicyValue.ROUND_ROBIN;

        if (policy.equalsIgnoreCase("RANDOM"))
            return LoadBalancePolicyValue.RANDOM;

        if (policy.equalsIgnoreCase("WEIGHTED"))
            return LoadBalancePolicyValue.WEIGHTED;

        if (policy.equalsIgnoreCase("STICKY"))
            return LoadBalancePolicyValue.STICKY;

        log.warning("Unknown load balance policy: " + policy);

        return null;
    }

    /**
     * Starts the life of this container: resumes its timers, sets up automatic
     * timers and advertises it to the cluster when it is cluster aware.
     */
    public void start() throws Exception
    {
        // getInstance may return null when no timer service is present, and timer handling is then
        // skipped.
        EJBTimerService timerService = EJBTimerService.getInstance();
        if (timerService != null)
            timerService.resumeTimers(this);
        
        //设置定时器
        if (model.getMajorVersion() >= 3 && model.getMinorVersion() >= 1) {
        	// The version test checks both parts separately: 3.1 and 3.2 pass, 3.0 does not.
        	setupAutoTimer();
        }
        
        // Only cluster-aware beans with a remote view are advertised. A failure is logged and does
        // not stop the container from starting.
        if (isClusterAware() && model.isRemote()) {
            try {
                manager.advertiseEJB(this);
            }
            catch (Exception ex) {
                log.error("advertise EJB failed", ex);
            }
        }
    }

    /**
     * Stops the life of this container as it is no longer in service.
     */
    public void stop() {
        // The pool is emptied first, so pooled instances are released through destroyPooledContext
        // before the timers are suspended.
        resetInstancePool();

        EJBTimerService timerService = EJBTimerService.getInstance();
        if (timerService != null)
            timerService.suspendTimers(this);

        if (isClusterAware() && model.isRemote()) {
            try {
                manager.unadvertiseEJB(this);
            }
            catch (Exception ex) {
                log.error("unadvertise EJB failed", ex);
            }
        }
    }

    /**
     * Undeploy the container as it is no longer needed.
     */
    public void undeploy() {
        // Cancels all timer tasks for this container.
        EJBTimerService timerService = EJBTimerService.getInstance();
        // Passes null as the second argument and cancels this container's timers whenever a timer
        // service exists.
        if (timerService != null)
            timerService.cancelTimers(this, null);
    }

    public void destroy() {
        // The undeployed flag is set before any teardown, so isUndeployed reports true while the
        // remaining steps run.
        undeployed = true;
        
        model.setContainer(null);
        manager.removeContainer(this);
        checker.destroy();
        
		// Removes every JNDI name this container recorded through bindObject.
		unbindAllObject();

        // The POA is destroyed at most once, since the field is cleared afterwards.
        if (childPOA != null) {
            manager.destroyPOA(childPOA);
            childPOA = null;
        }
    }

    public final boolean isUndeployed() {return undeployed;}
    public final EJBManager getEJBManager() {return manager;}

    public final TransactionManager getTransactionManager() {
        // Looked up from the server configuration on every call rather than cached.
        return Config.getTransactionManager();
    }

    public final EnvContext getEnvContext() {return model.getEnvContext();}

    public final ModuleContext getModuleContext() { 
        return getEJBModule().getModuleContext(); 
    }

    public final AppContext getAppContext() {
        return getApplication().getAppContext();
    }

    public final EJBModel getEJBModel() {return model;}
    public final EJBModule getEJBModule() {return model.getModule();}
    public final J2EEApplication getApplication() {return model.getModule().getApplication();}
    public final ClassLoader getClassLoader() {return loader;}
    public final String getName() {return name;}
    public final int getUniqueID() {return model.getUniqueID();}

    public final boolean isSession() {return isSession;}
    public final boolean isStatelessSession() {return isStatelessSession;}
    public final boolean isMessageDriven() {return isMessageDriven;}
    public final boolean isReadOnly() {return isReadOnly;}
    public final boolean isReentrant() {return isReentrant;}
    public final boolean isBeanManagedTx() {return isBeanManagedTx;}

    public final Class getEJBClass() {return ejbClass;}
    public final Class getPrimaryKeyClass() {return primKeyClass;}
    public final Class getHomeInterfaceClass() {return homeClass;}
    public final Class getRemoteInterfaceClass() {return remoteClass;}
    public final Class getLocalHomeInterfaceClass() {return localHomeClass;}
    public final Class getLocalInterfaceClass() {return localClass;}
    
    public final Class getEJBObjectClass() {return ejbObjectClass;}
    public final Class getEJBLocalObjectClass() {return ejbLocalObjectClass;}

    public final EJBHome getEJBHome() {return ejbHomeStub;}
    public final EJBLocalHome getEJBLocalHome() {return ejbLocalHome;}

    public abstract EJBStats getStats();

    /**
     * Reads the static field "__method_table" of a generated view class through reflection;
     * get(null) works because the field is static. getField throws NoSuchFieldException if the
     * class lacks a public field of that name, and init fails.
     */
    void initMethodTable(Class declClass) throws Exception {
        Field field = declClass.getField("__method_table");
        MethodDesc[] table = (MethodDesc[]) field.get(null);
        initMethodTable(table);
    }

    /**
     * For each method descriptor, chooses the transaction attribute and the permission state, and
     * flags async and concurrency settings. The whole table then goes to the checker. Attribute
     * numbers follow preInvokeTx: 0 NotSupported, 1 bean managed, 2 Supports, 3 Required, 4
     * RequiresNew, 5 Mandatory, 6 Never.
     */
    void initMethodTable(MethodDesc[] table) {
        boolean isCMP20 = false;
        if (model instanceof EntityBeanModel)
            isCMP20 = ((EntityBeanModel) model).isCMP20();

        for (MethodDesc md : table) {
            Method ejbMethod = md.getEjbMethod();
            // Made accessible so that the reflective invoke in invokeEjbMethod can reach the bean
            // method even when Java access rules would block it.
            if (ejbMethod != null)
                ejbMethod.setAccessible(true);

            // The setting declared for the interface method wins. Failing that, the bean class
            // method is looked up with interface 0.
            MethodTran methodTran = model.findMethodTransaction(md.getMethod(), md.getIntf());
            if (methodTran == null && ejbMethod != null)
                methodTran = model.findMethodTransaction(ejbMethod, 0);

            // Transaction attributes: 0 NotSupported, 1 bean managed, 3 Required,
            // 4 RequiresNew, 5 Mandatory.
            int txattr;
            if (isSession) {
                // Home create and remove methods of a session bean always get 0 (NotSupported).
                // Business methods get 1 under bean-managed transactions, else the declared
                // attribute, else 3 (Required).
                if (!md.isBusinessInterface() && (md.isCreate() || md.isRemove())) {
                    txattr = 0;
                }
                else {
                    if (isBeanManagedTx)
                        txattr = 1;
                    else if (methodTran != null)
                        txattr = methodTran.getTxAttr();
                    else
                        txattr = 3;
                }
            }
            else if (isManagedBean) {
                txattr = 1;
            } else if (md.isFind()) {
                txattr = 3;
            }
            else if(methodTran != null){
                txattr = methodTran.getTxAttr();
                // EJB 2.0 CMP entities accept only 3, 4 or 5. For example, a Supports (2)
                // declaration throws EJBException here and aborts init.
                if (isCMP20 && txattr != 3 
                        && txattr != 4
                                && txattr != 5)
                {
                    throw new EJBException("For entity beans with EJB 2.0 container-managed persistence, only the Required, RequiresNew, or Mandatory transaction attributes should be used");
                }
            }
            else {
                txattr = 3;
            }
            md.setTxAttr(txattr);

            // An uncallable method is refused outright. Otherwise a null or empty role list leaves
            // the method unchecked, and a non-empty list restricts it to those roles.
            if (model.isMethodUncallable(md.getMethod(), md.getIntf())) {
                md.setUncallable();
            }
            else {
                String[] roles = model.findMethodPermissions(
                    md.getMethod(), md.getIntf());
                if (roles == null || roles.length == 0)
                    md.setUnchecked();
                else
                    md.setAllowedRoles(roles);
            }
            
            // Marks session bean methods that the model lists as asynchronous.
            if(isSession){
                AsyncMethod asyncMethod = ((SessionBeanModel)model).findAsyncMethod(md.getMethod());
                if(asyncMethod != null){
                    md.setAsync(true);
                }
            }

            // Only stateful and singleton sessions get read-lock and access-timeout settings.
            // Stateless beans skip this step.
            if (isSession && !isStatelessSession) {
                // Setting read locks and access timeouts.
                ConcurrentMethod concMethod =
                    ((SessionBeanModel) model).findConcurrentMethod(md.getMethod());
                if (concMethod != null) {
                    if (concMethod.isReadLock())
                        md.setReadLock(true);
                    md.setTimeout(concMethod.getAccessTimeout());
                }
            }
        }

        try {
            // A failure here is only logged. The method table stays registered, but the JACC
            // policy may lack these permissions.
            checker.convertMethodPermissions(table);
        }
        catch (Exception ex) {
            // The exception is thrown by JACC implementation.
            // Just log the error and continue.
            log.error("Unable to add EJB method permissions to JACC policy configuration");
        }
    }

    boolean checkMethodPermission(EJBInvocation inv) {
        return checker.checkMethodPermission(inv);
    }

    boolean checkRoleRefPermission(String role, Principal principal) {
        return checker.checkRoleRefPermission(role, principal);
    }

    /**
     * Builds injections and bindings in the bean's environment context. Any failure is rethrown as
     * ConfigurationException with the cause attached.
     */
    private void setupEnv() throws Exception {
        try {
            EnvContext envctx = model.getEnvContext();
            envctx.initializeInjections(model.getModule(), loader);
            envctx.initBind();
        }
        catch (Exception ex) {
            throw new ConfigurationException(sm.get("INIT_ENV_FAILED"), ex);
        }
    }

    /**
     * Orders the model's interceptors. With an explicit default order, listed class names come
     * first in that order, the rest follow in definition order, and then the bean class is moved
     * to the end. Without one, the order is default-level, class-level (except the bean),
     * method-level, and the bean class last. For example, [Bean, M(method), D(default), C(class)]
     * becomes [D, C, M, Bean].
     */
    private void setupInterceptors() {
        Interceptor[] unordered = model.getInterceptors();
        Interceptor[] ordered   = new Interceptor[unordered.length];

        String[] order = model.getDefaultInterceptorOrder();
        if (order != null) {
            int pos = 0;
            // The interceptor order is define explicitly.
            for (int i = 0; i < order.length; i++) {
                // The inner loop keeps scanning after a match, so every interceptor with that
                // class name is taken in turn. Nulling the slot prevents a second pick.
                for (int j = 0; j < unordered.length; j++) {
                    if (unordered[j] == null)
                        continue;
                    if (unordered[j].getInterceptorClass().getName().equals(order[i])) {
                        ordered[pos++] = unordered[j];
                        unordered[j] = null;
                    }
                }
            }

            // All other interceptors are ordered by the definition.
            for (int j = 0; j < unordered.length; j++) {
                if (unordered[j] != null)
                    ordered[pos++] = unordered[j];
            }

            // Copy the interceptors to the unordered array.
            System.arraycopy(ordered, 0, unordered, 0, ordered.length);

            // Interceptors other than the bean class come first.
            pos = 0;
            // A stable partition that keeps the relative order of the non-bean interceptors and
            // puts the bean class's own interceptor last.
            for (Interceptor it : unordered) {
                if (it.getInterceptorClass() != ejbClass)
                    ordered[pos++] = it;
            }

            for (Interceptor it : unordered) {
                if (it.getInterceptorClass() == ejbClass)
                    ordered[pos++] = it;
            }
        }
        else {
            int pos = 0;
            // Default interceptors are ordered in defination order.
            for (Interceptor it : unordered) {
                if (it.isDefaultLevel())
                    ordered[pos++] = it;
            }

            for (Interceptor it : unordered) {
                if (it.isClassLevel() && it.getInterceptorClass() != ejbClass)
                    ordered[pos++] = it;
            }

            for (Interceptor it : unordered) {
                if (it.isMethodLevel())
                    ordered[pos++] = it;
            }

            // Bean interceptor is last in the invocation chain.
            for (Interceptor it : unordered) {
                if (it.isClassLevel() && it.getInterceptorClass() == ejbClass)
                    ordered[pos++] = it;
            }
        }

        // Each interceptor's environment references are moved into the bean's environment context
        // before the chain is published.
        for (Interceptor it : ordered) {
            it.transferEnvRefs(model.getEnvContext());
        }

        interceptors = ordered;
    }

    /**
     * Registers the EJB 2 lifecycle methods as callbacks: ejbCreate as type 0 and ejbRemove as
     * type 1 for stateless and message-driven beans, ejbActivate as 2 and ejbPassivate as 3 for
     * stateful ones. getMethod throws if the bean lacks a public method of that name. The result
     * tells the caller whether the interceptor has any callbacks at all.
     */
    private boolean addEjb2Callbacks(Interceptor interceptor, Class<?> ejbClass)
        throws Exception
    {
        List<Callback> callbacks = interceptor.getCallbacks();
        if (isStatelessSession || isMessageDriven) {
            Method ejbCreateMethod = ejbClass.getMethod("ejbCreate");
            Method ejbRemoveMethod = ejbClass.getMethod("ejbRemove");

            callbacks.add(new Callback(0, ejbCreateMethod, true, true));
            callbacks.add(new Callback(1, ejbRemoveMethod, true, true));
        }
        else if (isStatefulSession) {
            Method ejbActivateMethod = ejbClass.getMethod("ejbActivate");
            Method ejbPassivateMethod = ejbClass.getMethod("ejbPassivate");

            callbacks.add(new Callback(2, ejbActivateMethod, true, true));
            callbacks.add(new Callback(3, ejbPassivateMethod, true, true));
        }
        // Entity beans add nothing here, so the list is usually empty for them and
        // initializeInterceptors leaves interceptors null.
        return !callbacks.isEmpty();
    }

    /**
     * Builds the runtime callback chains for one Context. It resolves an instance per interceptor,
     * splits callbacks into per-type class-level chains and a separate around-timeout chain, and
     * then builds a chain per intercepted method behind a sentinel header. It stores everything in
     * the context, where invokeCallbacks, invokeEjbMethod and the timeout calls read it.
     */
    void initializeInterceptors(Context context) throws Exception {
        if (model.getMajorVersion() >= 3)
            setupInterceptors();
        else {
            Interceptor interceptor = new Interceptor(ejbClass, Interceptor.CLASS_LEVEL);
            if (addEjb2Callbacks(interceptor, ejbClass))
                interceptors = new Interceptor[] {interceptor};
        }

        // Targets already held by the context are reused when their count matches, so a context
        // that is initialized again keeps its interceptor instances.
        Object[] targets = context.interceptorTargets;

        RuntimeCallback[] classLevelCallbacks = null;
        Map<Method, RuntimeCallback> methodLevelCallbacks = null;
        
        RuntimeCallback[] timeoutClassLevelCallbacks = null;
        Map<Method, RuntimeCallback> timeoutMethodLevelCallback = null;
        
        if (interceptors != null) {
            EnvContext env = model.getEnvContext();
            // Six slots, one per callback type 0 to 5. Type 4 is around-invoke and type 5 is
            // around-timeout.
            classLevelCallbacks = new RuntimeCallback[6];
            methodLevelCallbacks = Utils.newMap();
            
            timeoutClassLevelCallbacks = new RuntimeCallback[6];
            timeoutMethodLevelCallback = Utils.newMap();

            if (targets == null || targets.length != interceptors.length)
                targets = new Object[interceptors.length];

            for (int i = 0; i < interceptors.length; i++) {
                Interceptor interceptor = interceptors[i];
                Class<?> interceptorClass = interceptor.getInterceptorClass();
                Object target;
                if (targets[i] == null) {
                    // The bean class acts as its own interceptor and uses the EJB instance itself.
                    // That instance is not stored in targets, so the slot stays null and is
                    // resolved again on each call.
                    if (interceptorClass == ejbClass)
                        target = context.getEJB();
                    else { 
                    	J2EEApplication application = getApplication();
                    	// With CDI enabled, the CDI service creates the interceptor instance.
                    	// Otherwise it is created by reflection and then receives resource
                    	// injection from the environment context.
                    	if(application.isSupportCDI()){
                    		target = CDIService.createInterceptorInstance(context.getContainer().getEJBModule(), interceptorClass);
                    	}else{
                    		target = interceptorClass.newInstance();
                    		env.injectResources(target, context);
                    	}
                        targets[i] = target;
                    }
                }
                else
                    target = targets[i];

                // Callback type 4 is around-invoke, type 5 is around-timeout.
                for (Callback cb : interceptor.getCallbacks()) {
                	// Every callback except around-timeout joins the class-level chain for its
                	// type. The one exception is around-invoke on a method-level interceptor,
                	// which belongs only to that method's chain. Lifecycle callbacks of
                	// method-level interceptors do land here.
                	if(cb.type != 5 && (!interceptor.isMethodLevel() || cb.type != 4)){
                		RuntimeCallback rcb = new RuntimeCallback(interceptor, cb, target);
                		
                        // Appending at the tail keeps the callbacks in interceptor order within
                        // each type's chain.
                        RuntimeCallback lastCallback = classLevelCallbacks[cb.type];
                        if (lastCallback == null) {
                            classLevelCallbacks[cb.type] = rcb;
                        }
                        else {
                            while (lastCallback.next != null)
                                lastCallback = lastCallback.next;
                            lastCallback.next = rcb;
                        }
                        
                	// Around-timeout callbacks of non method-level interceptors
                	} else if(cb.type == 5 && !interceptor.isMethodLevel()){
                		// Around-timeout callbacks of default- and class-level interceptors form
                		// their own chain at index 5 of the timeout array.
                		RuntimeCallback rcb = new RuntimeCallback(interceptor, cb, target);
                		
                        RuntimeCallback timeoutlastCallback = timeoutClassLevelCallbacks[cb.type];
                        if (timeoutlastCallback == null) {
                        	timeoutClassLevelCallbacks[cb.type] = rcb;
                        }
                        else {
                            while (timeoutlastCallback.next != null)
                            	timeoutlastCallback = timeoutlastCallback.next;
                            timeoutlastCallback.next = rcb;
                        }
                	}
                }
            }

            // One chain per intercepted method, each starting at a sentinel node with null fields.
            // The order is: default and class-level around-invoke except the bean's own, then the
            // method's own interceptors, then the bean's around-invoke. The exclusion flags can
            // drop the first and last groups.
            for (InterceptedMethod im : model.getMethodInterceptors().values())
            {
                boolean excludeDefaultInterceptors =
                    im.isExcludeDefaultInterceptors();
                boolean excludeClassInterceptors =
                    im.isExcludeClassInterceptors();
                String[] order = im.getInterceptorOrder();

                RuntimeCallback aroundinvoke_header = new RuntimeCallback(null, null, null);
                RuntimeCallback aroundinvoke_last = aroundinvoke_header;
                
                RuntimeCallback aroundtimeout_header = new RuntimeCallback(null, null, null);
                RuntimeCallback aroundtimeout_last = aroundtimeout_header;

                // When both default and class interceptors are excluded, neither the leading nor
                // the trailing class-level group is copied.
                if (!excludeClassInterceptors || !excludeDefaultInterceptors) {
                    for (RuntimeCallback ccb = classLevelCallbacks[4];
                                         ccb != null; ccb = ccb.next)
                    {
                        if (excludeDefaultInterceptors && ccb.interceptor.isDefaultLevel())
                            continue;

                        if (excludeClassInterceptors && ccb.interceptor.isClassLevel())
                            continue;

                        if (ccb.interceptor.getInterceptorClass() == ejbClass)
                            continue;
                        // Copies are made, because the class-level nodes already link through next
                        // and cannot join a second list.
                        RuntimeCallback mcb = new RuntimeCallback(ccb.interceptor, ccb.callback, ccb.target);
                        aroundinvoke_last.next = mcb;
                        aroundinvoke_last = mcb;
                    }

                    for (RuntimeCallback ccb = timeoutClassLevelCallbacks[5];
                            ccb != null; ccb = ccb.next)
                    {
                        if (excludeDefaultInterceptors && ccb.interceptor.isDefaultLevel())
                            continue;

                        if (excludeClassInterceptors && ccb.interceptor.isClassLevel())
                            continue;

                        if (ccb.interceptor.getInterceptorClass() == ejbClass)
                            continue;
                        RuntimeCallback mcb = new RuntimeCallback(ccb.interceptor, ccb.callback, ccb.target);
                        aroundtimeout_last.next = mcb;
                        aroundtimeout_last = mcb;
                    }
                }

                // Append the callbacks of the method-level interceptors,
                // using the already created interceptor instances.
                for (Interceptor methodInterceptor : im.getInterceptors()) {
                    // The instance is found by exact class match against the targets created
                    // above. A method-level interceptor whose class was never instantiated there
                    // contributes no callbacks.
                    Object target = null;
                    for (Object o : targets) {
                        if (o != null && o.getClass() == methodInterceptor.getInterceptorClass()) {
                            target = o;
                            break;
                        }
                    }
                    if (target != null) {
                        for (Callback cb : methodInterceptor.getCallbacks()) {
                            // Only around-invoke (4) and around-timeout (5) go into the method
                            // chains. Other types were already placed in the class-level arrays.
                            if (cb.type != 4)
                            {
                            	if(cb.type == 5){
                            		RuntimeCallback mcb = new RuntimeCallback(methodInterceptor, cb, target);
                            		aroundtimeout_last.next = mcb;
                            		aroundtimeout_last = mcb;
                            	}
                            	continue;
                            }
                                
                            RuntimeCallback mcb = new RuntimeCallback(methodInterceptor, cb, target);

                            aroundinvoke_last.next = mcb;
                            aroundinvoke_last = mcb;
                        }
                    }
                }

                // The bean's own around-invoke and around-timeout nodes are appended last, and
                // only when this method declares interceptors of its own.
                if (im.getInterceptors().length > 0 &&
                    (!excludeClassInterceptors || !excludeDefaultInterceptors))
                {
                    for (RuntimeCallback ccb = classLevelCallbacks[4];
                         ccb != null; ccb = ccb.next)
                    {
                        if (excludeDefaultInterceptors && ccb.interceptor.isDefaultLevel())
                            continue;

                        if (excludeClassInterceptors && ccb.interceptor.isClassLevel())
                            continue;

                        if (ccb.interceptor.getInterceptorClass() != ejbClass)
                            continue;

                        RuntimeCallback mcb = new RuntimeCallback(ccb.interceptor, ccb.callback, ccb.target);
                        aroundinvoke_last.next = mcb;
                        aroundinvoke_last = mcb;
                    }
                    
                    for (RuntimeCallback ccb = timeoutClassLevelCallbacks[5];
                            ccb != null; ccb = ccb.next)
                    {
                        if (excludeDefaultInterceptors && ccb.interceptor.isDefaultLevel())
                            continue;

                        if (excludeClassInterceptors && ccb.interceptor.isClassLevel())
                            continue;

                        if (ccb.interceptor.getInterceptorClass() != ejbClass)
                            continue;

                        RuntimeCallback mcb = new RuntimeCallback(ccb.interceptor, ccb.callback, ccb.target);
                        aroundtimeout_last.next = mcb;
                        aroundtimeout_last = mcb;
                    }
                }

                // Explicit ordering is applied only when the chain has at least two real nodes
                // after the sentinel.
                if (order != null && aroundinvoke_header.next != null &&
                    aroundinvoke_header.next.next != null)
                {
                    setInterceptorOrder(aroundinvoke_header, order);
                }
                // Keyed by the intercepted method. invokeEjbMethod looks the chain up by the bean
                // method and skips the sentinel.
                methodLevelCallbacks.put(im.getMethod(), aroundinvoke_header);
                
                if (order != null && aroundtimeout_header.next != null &&
                        aroundtimeout_header.next.next != null) 
                {
                    setInterceptorOrder(aroundtimeout_header, order);
                }
                timeoutMethodLevelCallback.put(im.getMethod(), aroundtimeout_header);
            }
        }

        // Written back even when there are no interceptors, so the callback fields are then null
        // and the callers fall back to direct invocation.
        context.interceptorTargets = targets;
        context.classLevelCallbacks = classLevelCallbacks;
        context.methodLevelCallbacks = methodLevelCallbacks;
        
        context.timeoutClassLevelCallbacks = timeoutClassLevelCallbacks;
        context.timeoutMethodLevelCallbacks = timeoutMethodLevelCallback;
    }

    /**
     * Reorders the nodes after a sentinel. Nodes whose class names appear in order come first in
     * that order, and the rest follow in their current order. For example, chain [A, B, C] with
     * order ["C", "A"] becomes [C, A, B].
     */
    private void setInterceptorOrder(RuntimeCallback header, String[] order) {
        int count = 0;
        for (RuntimeCallback p = header.next; p != null; p = p.next)
            count++;

        RuntimeCallback[] unordered = new RuntimeCallback[count];
        int pos = 0;
        for (RuntimeCallback p = header.next; p != null; p = p.next)
            unordered[pos++] = p;

        RuntimeCallback[] ordered = new RuntimeCallback[count];
        pos = 0;
        for (int i = 0; i < order.length; i++) {
            for (int j = 0; j < count; j++) {
                if (unordered[j] == null)
                    continue;
                if (unordered[j].interceptor.getInterceptorClass().getName().equals(order[i])) {
                    ordered[pos++] = unordered[j];
                    unordered[j] = null;
                }
            }
        }

        for (int j = 0; j < count; j++) {
            if (unordered[j] != null)
                ordered[pos++] = unordered[j];
        }

        // The nodes are relinked from the sentinel in the new order. The final assignment ends the
        // list, so no stale next pointer survives.
        for (int j = 0; j < count; j++) {
            header.next = ordered[j];
            header = header.next;
        }
        header.next = null;
    }

    /**
     * Runs the class-level lifecycle chain of the given type, and does nothing when there is none.
     * For non-singleton session beans and message-driven beans under container-managed
     * transactions, an active caller transaction is suspended for the callback. The finally block
     * resumes it even if a callback throws.
     */
    void invokeCallbacks(Context ctx, int type) throws Exception {
        RuntimeCallback callbacks = null;
        if (ctx.classLevelCallbacks != null)
            callbacks = ctx.classLevelCallbacks[type];

        if (callbacks != null) {
            TransactionManager tm = getTransactionManager();
            Transaction prevTx = null;
            if ((isSession && !isSingletonSession) || isMessageDriven) {
                if (!isBeanManagedTx && tm.getStatus() == Status.STATUS_ACTIVE)
                    prevTx = tm.suspend();
            }
            try {
                LifeCycleInvocationContext invctx = new LifeCycleInvocationContext(ctx.getEJB(), callbacks);
                invctx.proceed();
            }
            finally {
                if (prevTx != null)
                    tm.resume(prevTx);
            }
        }
    }

    /**
     * Chooses the interceptor chain for a business call. The method-level chain is used if
     * present, with its sentinel skipped, otherwise the class-level around-invoke chain at index
     * 4. With no chain, the method is invoked directly, and bean exceptions then arrive wrapped in
     * InvocationTargetException. A descriptor without a bean method returns null without calling
     * anything.
     */
    Object invokeEjbMethod(Context ctx, MethodDesc md, Object[] args)
        throws Exception
    {
        Method ejbMethod = md.getEjbMethod();
        if (ejbMethod == null) return null;

        RuntimeCallback callbacks = null;
        if (ctx.methodLevelCallbacks != null)
            callbacks = ctx.methodLevelCallbacks.get(ejbMethod);
        if (callbacks != null) {
            callbacks = callbacks.next;
        }
        else if (ctx.classLevelCallbacks != null)
            callbacks = ctx.classLevelCallbacks[4];

        if (callbacks != null) {
            BusinessInvocationContext invctx =
                new BusinessInvocationContext(ctx.getEJB(), 
                    ejbMethod, args, callbacks);
            return invctx.proceed();
        }
        else {
            return ejbMethod.invoke(ctx.getEJB(), args);
        }
    }

    /**
     * Creates a new EJB component for this specific EJB bean type.
     */
    public abstract Component createComponent() throws EJBException;

    /**
     * Creates an EJB representant for the EJB component specified by primary
     * key.
     */
    public abstract Component getComponent(Object key);

    /**
     * Returns null when there is no remote component view. A failure to build the view object is
     * logged and surfaces as a CORBA INTERNAL exception, since the caller is on the ORB side.
     */
    final Servant createEJBObjectTie(Component component) {
        if (ejbObjectClass == null) return null;

        EJBObjectImpl ejbObject;
        try {
            ejbObject = (EJBObjectImpl) ejbObjectClass.newInstance();
            ejbObject.setComponent(component);
        }
        catch (Exception ex) {
            log.error(sm.get("CREATE_EJB_OBJECT_FAILED"), ex);
            throw new INTERNAL();
        }
        return createTie(ejbObject, ejbObjectTieClass);
    }
    
    /**
     * Builds the remote business view around the component and wraps it in its tie. Failures
     * surface as CORBA INTERNAL, as for the component view.
     */
    final Servant createBusinessObjectTie(Component component) {
        if (bizObjectClass == null) return null;

        EJBObjectAdapterImpl bizObject;
        try {
            bizObject = (EJBObjectAdapterImpl) bizObjectClass.newInstance();
            bizObject.setComponent(component);
        }
        catch (Exception ex) {
            log.error(sm.get("CREATE_EJB_OBJECT_FAILED"), ex);
            throw new INTERNAL();
        }
        return createTie(bizObject, bizObjectTieClass);
    }

    /**
     * The local views throw EJBException on failure instead of a CORBA exception, keeping the
     * cause.
     */
    final EJBLocalObjectImpl createEJBLocalObject(Component component) throws EJBException {
        if (ejbLocalObjectClass == null) return null;

        try {
            EJBLocalObjectImpl ejbLocalObject = 
                (EJBLocalObjectImpl) ejbLocalObjectClass.newInstance();
            ejbLocalObject.setComponent(component);
            return ejbLocalObject;
        }
        catch (Exception ex) {
            throw new EJBException(sm.get("CREATE_EJB_OBJECT_FAILED"), ex);
        }
    }

    final EJBLocalObjectProxy createBusinessLocalObject(Component component) throws EJBException {
        if (bizLocalObjectClass == null) return null;

        try {
            EJBLocalObjectProxy bizLocalObject = 
                (EJBLocalObjectProxy) bizLocalObjectClass.newInstance();
            bizLocalObject.setComponent(component);
            return bizLocalObject;
        }
        catch (Exception ex) {
            throw new EJBException(sm.get("CREATE_EJB_OBJECT_FAILED"), ex);
        }
    }

    /**
     * The generated local-bean class is linked to the component through its suffixed setter, found
     * by reflection. Any reflective failure is wrapped in EJBException.
     */
    final Object createLocalBeanObject(Component component) throws EJBException {
        if (localBeanClass == null) return null;

        try {
            Object localBeanObject = localBeanClass.newInstance();
            Method setComponentMethod = localBeanClass.getMethod("setComponent" + LOCALBEAN_GEN_MEMBER_SUFFIX, 
                    new Class[] { Component.class });
            setComponentMethod.invoke(localBeanObject, new Object[] { component });
            return localBeanObject;
        }
        catch (Exception ex) {
            throw new EJBException(sm.get("CREATE_EJB_OBJECT_FAILED"), ex);
        }
    }
    
    /**
     * Uses the same suffixed setter convention as the local-bean view, applied to the web-service
     * view class.
     */
    final Object createWebServiceBeanObject(Component component) throws EJBException {
        if (webServiceBeanClass == null) return null;

        try {
            Object webServiceBeanObject = webServiceBeanClass.newInstance();
            Method setComponentMethod = webServiceBeanClass.getMethod("setComponent" + LOCALBEAN_GEN_MEMBER_SUFFIX, 
                    new Class[] { Component.class });
            setComponentMethod.invoke(webServiceBeanObject, new Object[] { component });
            return webServiceBeanObject;
        }
        catch (Exception ex) {
            throw new EJBException(sm.get("CREATE_EJB_OBJECT_FAILED"), ex);
        }
    }

    /**
     * Pops the most recently pooled context, or returns null when the pool is empty so the caller
     * must build one. Clearing next detaches the context from the stack.
     */
    Context getPooledContext() {
        Context ctx;
        synchronized (poolMutex) {
            ctx = nextPooledEJB;
            if (ctx != null) {
                nextPooledEJB = ctx.next;
                ctx.next = null;
                currentPoolSize--;
                assert(currentPoolSize >= 0);
            }
        }
        return ctx;
    }

    /**
     * Pushes the context if the pool has room, after resetting it and marking it POOLED. Otherwise
     * it is destroyed outside the lock. For example, with a limit of 30 and 30 pooled, the context
     * goes straight to destroyPooledContext.
     */
    void addPooledContext(Context ctx) {
        synchronized (poolMutex) {
            if (currentPoolSize < maxPoolSize) {
                ctx.reset();
                ctx.state = Context.POOLED;
                ctx.next = nextPooledEJB;
                nextPooledEJB = ctx;
                currentPoolSize++;
                return;
            }
        }
        destroyPooledContext(ctx);
    }

    /**
     * Invoked when a EJB is removed from the instance pool or does not fit
     * into it.  Default does nothing, but subclasses can override it.
     *
     * @param ctx The EJB context being removed
     */
    protected void destroyPooledContext(Context ctx) {
        // do nothing by default
    }

    /**
     *  Obtain the maximum number of instances allowed in the instance pool.
     *
     *  @return Maximum size of the pool.
     */
    public int getInstancePoolSize() {
        return this.maxPoolSize;
    }

    /**
     * This method allows the administrator to set the maximum size of the instance pool.
     *
     * @param size The size of the pool to set.
     */
    public void setInstancePoolSize(int size) {
        // Negative sizes fall back to 30. Shrinking the limit evicts nothing; the surplus drains
        // as getPooledContext takes contexts out.
        if (size < 0)
            size = DEFAULT_INSTANCE_POOL_SIZE;
        synchronized (this.poolMutex) {
            this.maxPoolSize = size;
        }
    }

    /**
     * Obtain the current number of pooled instances.
     *
     * @return A count of the currently pooled instances.
     */
    public int getPooledInstanceCount() {
        return this.currentPoolSize;
    }

    /**
     * Remove all items from the instance pool and clear its tracking variables.
     */
    public void resetInstancePool() {
        // Each pooled context goes to destroyPooledContext while poolMutex is held, so an override
        // of that method must not block on the pool.
        synchronized (this.poolMutex) {
            while (this.nextPooledEJB != null) {
                Context ctx = this.nextPooledEJB;
                this.nextPooledEJB = ctx.next;
                destroyPooledContext(ctx);
            }
            this.currentPoolSize = 0;
        }
    }

    //
    // Bean method reflection access
    //

    /** Performs application specific access checking (call authorization). */
    public abstract void checkAccess(int mid, int op);

    /**
     * Either retrieves an EJB instance from the instance store or creates a new one.
     */
    abstract Context getContext(EJBInvocation inv) throws Exception;

    /** Creates a new EJB instance (thus also resources). */
    abstract Context createContext(EJBInvocation inv) throws Exception;

    /** Either releases the EJB instance or returns it to the instance store. */
    abstract void releaseContext(EJBInvocation inv);

    /** Used by containers to perform persistence action after the creation of each EJB. */
    void postCreateEJB(EJBInvocation inv, Object key) throws CreateException, EJBException {}

    /** Used by containers to perform additional removal for an EJB. */
    void removeEJB(EJBInvocation inv, Throwable exception) throws Exception {}

    /** Discards a particular EJB instance. */
    abstract void discardEJB(Context ctx);

    /** Marks the active transaction of the instance rollback-only and discards the instance. */
    void destroyEJB(Context ctx) {
        // Any failure while marking the transaction rollback-only is swallowed, so discardEJB
        // always runs.
        try {
            Transaction tx = ctx.currentTx;
            if (tx != null && tx.getStatus() == Status.STATUS_ACTIVE)
                tx.setRollbackOnly();
        } 
        catch (Throwable ex) {}
        discardEJB(ctx);
    }

    /**
     * Looks first for a tie class the module already provides. Failing that, generates the tie
     * bytes and defines the class in the module loader under the implementation's protection
     * domain. If generation returns null, the original ClassNotFoundException is rethrown.
     */
    private Class loadTieClass(Class implClass) throws ClassNotFoundException {
        String tieName = Util.tieName(implClass.getName());
        try {
            return loader.loadClass(tieName);
        }
        catch (ClassNotFoundException ex) {
            // Generate the tie class directly.
            byte[] tieBytes = StubGenerator.generateTie(implClass, tieName);
            if(tieBytes == null)
                throw ex;
            EJBManager.dumpClassFileForDebugging(model.getModule(),tieName,tieBytes);
            return loader.addClass(tieName, tieBytes, 
                implClass.getProtectionDomain());
        }
    }

    //
    // Remote access support
    //

    Servant createTie(Remote target, Class tieClass) {
        // Instantiates the tie and points it at the target object. Any failure is logged and
        // reported as CORBA INTERNAL.
        assert(model.isRemote());
        Tie tie;
        try {
            tie = (Tie) tieClass.newInstance();
            tie.setTarget(target);
        }
        catch (Exception ex) {
            log.error("Unable to create tie.", ex);
            throw new INTERNAL();
        }
        return (Servant) tie;
    }

    /**
     * The repository id is the first interface the tie reports, and the reference is created on
     * childPOA with the given object id. A CORBA SystemException is mapped to its RMI equivalent;
     * other failures become RemoteException.
     */
    Object createStub(Servant tie, byte[] object_id) throws RemoteException {
        assert(model.isRemote());
        try {
            String rep_id = tie._all_interfaces(null, null)[0];
            return childPOA.create_reference_with_id(object_id, rep_id);
        }
        catch (SystemException ex) {
            throw javax.rmi.CORBA.Util.mapSystemException(ex);
        }
        catch (Exception ex) {
            throw new RemoteException("Unable to create remote object stub.", ex);
        }
    }

    public static boolean isHomeOID(byte[] oid) {
        return Arrays.equals(oid, HOME_OID);
    }

    /**
     * This base version answers every non-home object id with OBJECT_NOT_EXIST; subclasses that
     * serve bean objects resolve ids here.
     */
    Servant getEJBObjectTie(byte[] oid) {
        throw new OBJECT_NOT_EXIST();
    }

    /**
     * Saves the thread's current context loader in the cookie and installs the module loader, so
     * the servant runs with bean classes visible. postinvoke restores the saved loader. Under a
     * security manager, the swap runs inside doPrivileged.
     */
    public Servant preinvoke(byte[] oid, POA adapter, 
                             String operation, CookieHolder cookie) 
        throws ForwardRequest 
    {
        final Thread currentThread = Thread.currentThread();
        if (System.getSecurityManager() == null) {
            cookie.value = currentThread.getContextClassLoader();
            currentThread.setContextClassLoader(loader);
        } 
        else {
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    cookie.value = currentThread.getContextClassLoader();
                    currentThread.setContextClassLoader(getClassLoader());
                    return null;
                }
            });
        }

        if (isHomeOID(oid))
            return ejbHomeTie;
        else
            return getEJBObjectTie(oid);
    }

    /**
     * Restores the loader saved in the cookie by preinvoke. The cast assumes the cookie came from
     * preinvoke.
     */
    public void postinvoke(byte[] oid, POA adapter, String operation,
                           Object cookie, Servant servant) {
        if (System.getSecurityManager() == null) {
            Thread.currentThread().setContextClassLoader((ClassLoader)cookie);
        }
        else {
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    Thread.currentThread().
                        setContextClassLoader((ClassLoader)cookie);
                    return null;
                }
            });
        }
    }

    //
    // Clustering support
    //

    public boolean isClusterAware() {
        return clusterAware;
    }

    public LoadBalancePolicyValue getHomeLoadBalancePolicy() {
        return homeLoadBalancePolicy;
    }

    public LoadBalancePolicyValue getObjectLoadBalancePolicy() {
        return objectLoadBalancePolicy;
    }
    
    /**
     * The cluster queries below simply delegate to the manager, passing this container where the
     * node set depends on the bean.
     */
    public long getCurrentViewId() {
        return manager.getCurrentViewId();
    }

    public ClusterNode getLocalClusterNode() {
        return manager.getLocalClusterNode(this);
    }

    public ClusterNode[] getClusterNodeList() {
        return manager.getClusterNodeList(this);
    }

    public int getClusterNodeCount() {
        return manager.getClusterNodeCount(this);
    }


    //
    // Transaction support
    //

    /** Returns the transaction timeout for this bean in seconds. */
    public final int getTransactionTimeout() {
        return transactionTimeout;
    }

    /** Sets the transaction timeout for this bean in seconds. */
    public final void setTransactionTimeout(int seconds) {
        transactionTimeout = seconds;
    }

    /**
     * Sets up the transaction before a bean call, driven by the method's attribute. Example:
     * Required with no caller transaction starts a new one, while RequiresNew with a caller
     * transaction suspends it into clientTx and starts another. tx_inited is set only after the
     * switch succeeds, and postInvokeTx completes transactions only when it is set.
     */
    final void preInvokeTx(EJBInvocation inv) throws Exception {
        TransactionManager tm = getTransactionManager();
        int status = tm.getStatus();
        int txAttr = inv.method.getTxAttr();
        Transaction prevTx = null;
        if (inv.context != null)
            prevTx = inv.context.currentTx;
        switch (txAttr) {
        // NotSupported: the instance must not hold another active transaction, and any caller
        // transaction is suspended and kept in clientTx for resumption.
        case 0: // NotSupported
            checkTx(prevTx, null);
            if (status != Status.STATUS_NO_TRANSACTION)
                inv.clientTx = tm.suspend();
            preInvokeNoTx(inv);
            break;
        case 1: // Bean managed
            assert(isSession || isMessageDriven);
            if (status != Status.STATUS_NO_TRANSACTION)
                inv.clientTx = tm.suspend();
            // Bean managed: for stateful beans, a transaction left open by an earlier call is
            // resumed and the resources are enlisted again. postInvokeTx suspended it into the
            // context.
            if (!isStatelessSession && !isSingletonSession && !isMessageDriven
                    && prevTx != null && prevTx.getStatus() == Status.STATUS_ACTIVE) {
                tm.resume(prevTx);
                InvocationContext.enlistResources();
            }
            break;
        case 2: // Supports
            if (status != Status.STATUS_NO_TRANSACTION)
                preInvokeClientTx(inv);
            else {
                checkTx(prevTx, null);
                preInvokeNoTx(inv);
            }
            break;
        case 3: // Required
            // Required: joins the caller's transaction when there is one. Otherwise clientTx is
            // cleared and a new transaction starts.
            if (status != Status.STATUS_NO_TRANSACTION)
                preInvokeClientTx(inv);
            else {
                checkTx(prevTx, null);
                inv.clientTx = null;
                preInvokeNewTx(inv);
            }
            break;
        case 4: // RequiresNew
            checkTx(prevTx, null);
            if (status != Status.STATUS_NO_TRANSACTION)
                inv.clientTx = tm.suspend();
            preInvokeNewTx(inv);
            break;
        case 5: // Mandatory
            if (status != Status.STATUS_NO_TRANSACTION)
                preInvokeClientTx(inv);
            else {
                String s = sm.get("TX_REQUIRED");
                // Mandatory without a caller transaction is refused before the bean runs.
                throw new ContainerException.TRANSACTION_REQUIRED(s);
            }
            break;
        case 6: // Never
            // Never: allowed only without a caller transaction; otherwise ContainerException.
            if (status == Status.STATUS_NO_TRANSACTION) {
                checkTx(prevTx, null);
                preInvokeNoTx(inv);
            }
            else {
                throw new ContainerException(sm.get("TX_NEVER"));
            }
            break;
        default:
            assert(false);
            throw new EJBException("Unrecognized transaction attribute");
        }
        // Mark that the transaction is properly initialized.
        inv.tx_inited = true;
    }

    /**
     * Pooled or shared kinds and read-only beans skip the check. Otherwise an instance already in
     * an active transaction may only be entered with that same transaction. For example, active T1
     * and a new null (NotSupported) throws TX_ALREADY_EXIST.
     */
    private void checkTx(Transaction prevTx, Transaction newTx)
        throws Exception
    {
        if (isStatelessSession || isSingletonSession || isMessageDriven || isReadOnly)
            return;

        // Check the illegal reentrance of another transaction on the same bean
        // instance. The exceptions from the code are propagated to client.
        if (prevTx != null && prevTx.getStatus() == Status.STATUS_ACTIVE) {
            if (newTx == null || newTx.equals(prevTx) == false) {
                throw new EJBException(sm.get("TX_ALREADY_EXIST"));
            }
        }
    }

    /**
     * Requires inv.context to be set, since the instance's current transaction is read from it. A
     * caller transaction that is rolled back or rolling back is refused with ROLLEDBACK.
     */
    private void preInvokeClientTx(EJBInvocation inv) throws Exception {
        TransactionManager tm = getTransactionManager();
        Context context = inv.context;
        Transaction prevTx = context.currentTx;

        Transaction clientTx = null;
        int status = tm.getStatus();

        // The client transaction is used unless it is rolled back or rolling back.
        if (status != Status.STATUS_ROLLEDBACK &&
            status != Status.STATUS_ROLLING_BACK)
        {
            try {
                clientTx = tm.getTransaction();
            }
            catch (javax.transaction.SystemException ex) {
                throw new ContainerException(ex);
            }

            TRACE("Bean runs with client transaction");
            // clientTx and currentTx are set to the same object, so postInvokeTx takes the branch
            // that neither commits nor resumes the caller's transaction.
            inv.currentTx = clientTx;
            inv.clientTx  = clientTx;

            checkTx(prevTx, clientTx);
            InvocationContext.enlistResources();

            // Register the client transaction to TransactionTable
            // when the instance isn't associated with a transaction yet.
            if (!isStatelessSession 
                    && !isSingletonSession
                    && !isMessageDriven
                    && !isReadOnly 
                    && !inv.method.isHome() 
                    && prevTx == null)
            {
                // A stateful or entity instance not yet in a transaction is registered with the
                // transaction table on its first entry, and then afterBegin runs. Home methods
                // never do this.
                inv.tx_inited = true;
                txTable.addEJBSync(clientTx, context);
                context.currentTx = clientTx;
                afterBegin(inv);
            }
            return;
        }

        throw new ContainerException.ROLLEDBACK(sm.get("TX_ROLLEDBACK"));
    }

    private void preInvokeNewTx(EJBInvocation inv) throws Exception {
        TransactionManager tm = getTransactionManager();

        TRACE("container started new transaction");
        // The timeout is set only when it is positive, before begin, so it applies to the
        // transaction started next.
        if (transactionTimeout > 0)
            tm.setTransactionTimeout(transactionTimeout);
        tm.begin();
        InvocationContext.enlistResources();

        // clientTx is left as preInvokeTx set it, either null or the suspended caller transaction,
        // so postInvokeTx can resume it after completion.
        Transaction newTx = tm.getTransaction();
        inv.currentTx = newTx;
        inv.tx_inited = true;
        
        // Only instances that keep state across calls are tied to the new transaction and told of
        // its start through afterBegin.
        if (!isStatelessSession 
                && !isSingletonSession
                && !isMessageDriven
                && !isReadOnly 
                && !inv.method.isHome())
        {
            txTable.addEJBSync(newTx, inv.context);
            inv.context.currentTx = newTx;
            afterBegin(inv);
        }
    }

    /**
     * Message used for every wrapper exception built in postInvokeTx.
     */
    private static final String SystemFailureMsg = sm.get("SYSTEM_FAILURE");
    /**
     * Lazily built descriptor for the timeout method; getEjbTimeoutMethod fills it on first use.
     */
    private MethodDesc ejbTimeoutMethod;

    /**
     * Finishes a call in three steps. It classifies the exception as application or system and
     * decides whether to roll back. It completes or suspends the transaction. Then it maps the
     * exception for a local or remote client. It returns null on success, or the exception to
     * throw.
     */
    final Throwable postInvokeTx(EJBInvocation inv, Throwable exception) {
        boolean systemFailure = false;
        boolean forceRollback = false;
        boolean rolledback    = false;
        if (exception != null) {
            // Analyze the exception and determine the course of action.
            // If it is PreInvokeException, it contains the information for it.
            if (exception instanceof PreInvokeException) {
                // A PreInvokeException wraps a failure raised before the bean ran. Its nested
                // exception is analysed from here on, and its system-failure flag forces rollback.
                PreInvokeException pie = (PreInvokeException) exception;
                exception = pie.getNested();
                if (pie.isSystemFailure()) {
                    systemFailure  = true;
                    forceRollback  = true;
                    inv.singletonInitFailed = true;     // Force instance pitching
                }
            }
            // Application exception thrown by EJB code.
            Boolean rb = model.getModule().isApplicationException(exception.getClass());
            if (rb != null) {
                forceRollback = rb.booleanValue();
                if (forceRollback == false)
                    inv.singletonInitFailed = false;    // Force not instance pitching
                TRACE("Caught annotated application exception");
            }
            // System exception thrown by framework, including
            // CORBA or RMI exceptions.
            else if (exception instanceof Error ||
                     exception instanceof RemoteException ||
                     exception instanceof javax.transaction.SystemException)
            {
                TRACE("Caught system exception");
                systemFailure = true;
                forceRollback = true;
                inv.singletonInitFailed = true;         // Force instance pitching
            }
            else if (exception instanceof RuntimeException) {
                // Assume that the RuntimeException is a system exception.
                systemFailure = true;
                forceRollback = true;
                inv.singletonInitFailed = true;         // Force instance pitching
                if ((exception instanceof NoSuchEntityException) ||
                    (exception instanceof ContainerException.NO_SUCH_OBJECT)) {
                    systemFailure = true;
                    forceRollback = false;
                }
                else if(inv.method != null) {
                    Method method = inv.method.getMethod();
                    if(method != null) {
                        Class[] exceptionTypes = method.getExceptionTypes();
                        for(Class cls : exceptionTypes) {
                            if(cls == Exception.class) continue;
                            // A runtime exception declared by the method is
                            // taken as an application exception.
                            if(cls.isInstance(exception)) {
                                TRACE("Caught runtime application exception");
                                systemFailure = false;
                                forceRollback = false;
                                break;
                            }
                        }
                    }
                }
            }
            else {
                // Checked exceptions that are not declared as application exceptions are still
                // treated as application exceptions, with no rollback.
                TRACE("Caught application exception");
            }
        }

        TransactionManager tm = getTransactionManager();
        Transaction clientTx  = inv.clientTx;
        Transaction currentTx = inv.currentTx;
        Context context = inv.context;
        // Transaction committing actions must be taken care carefully.
        if (inv.tx_inited) {
            try {
                // Bean-managed transactions are handled here. Stateless, singleton and
                // message-driven beans must finish their own transaction within the call. A
                // leftover is rolled back and reported as INCOMPLETE_TX. Stateful beans either
                // clear the finished transaction, roll back on failure, or suspend it into the
                // context for the next call.
                if (isBeanManagedTx) {
                    Transaction beanTx = tm.getTransaction();
                    if (isStatelessSession || isSingletonSession || isMessageDriven) {
                        if (beanTx != null) {
                            TRACE("Rollback bean-started transaction");
                            InvocationContext.delistResources(XAResource.TMFAIL);
                            tm.rollback();
                            if (!systemFailure) {
                                exception = new EJBException(sm.get("INCOMPLETE_TX"));
                                systemFailure = true;
                            }
                        }
                    }
                    else if (beanTx == null) {
                        TRACE("Bean transaction completed");
                        context.currentTx = null;
                    }
                    else if (forceRollback) {
                        TRACE("Rollback bean-started transaction");
                        InvocationContext.delistResources(XAResource.TMFAIL);
                        tm.rollback();
                        context.currentTx = null;
                    }
                    else {
                        // The bean transaction is still associated to the thread.
                        // It is suspended and kept in the context for later use.
                        TRACE("Associate bean transaction");
                        InvocationContext.delistResources(XAResource.TMSUSPEND);
                        tm.suspend();
                        context.currentTx = beanTx;
                    }
                }
                else if (currentTx == null) {
                    // Non-transactional method.
                    if (!systemFailure) {
                        TRACE("Bean method runs with unspecified transaction");
                        postInvokeNoTx(inv);
                    }
                }
                else if (currentTx == clientTx) {
                    // Invoke resource end callback on enlisted resources.
                    InvocationContext.delistResources(XAResource.TMSUCCESS);
                    if (forceRollback) {
                        TRACE("Mark the transaction for rollback");
                        currentTx.setRollbackOnly();
                        rolledback = true;
                    }
                }
                else {
                    // A container-started transaction is rolled back on failure, rolled back if
                    // the bean marked it rollback-only, and committed otherwise. A rollback during
                    // commit becomes the reported exception when there was none.
                    if (forceRollback) {
                        TRACE("Rollback container-started transaction");
                        inv.singletonInitFailed = true;     // Force instance pitching
                        InvocationContext.delistResources(XAResource.TMFAIL);
                        tm.rollback();
                    }
                    else if (tm.getStatus() == Status.STATUS_MARKED_ROLLBACK) {
                        TRACE("Rollback rollback-only transaction");
                        inv.singletonInitFailed = true;     // Force instance pitching
                        InvocationContext.delistResources(XAResource.TMSUCCESS);
                        tm.rollback();
                    }
                    else {
                        TRACE("Commit container-started transaction");
                        InvocationContext.delistResources(XAResource.TMSUCCESS);
                        try {
                            tm.commit();
                        }
                        catch (RollbackException ex) {
                            TRACE("Transaction rolled back");
                            inv.singletonInitFailed = true;
                            if (exception == null)
                                exception = ex;
                            systemFailure = true;
                        }
                    }
                }
            }
            catch (Throwable ex) {
                // Any failure while completing the transaction becomes the reported exception if
                // none exists yet, and counts as a system failure.
                if (exception == null)
                    exception = ex;
                systemFailure = true;
                inv.singletonInitFailed = true;     // Force instance pitching
            }
        }

        // System failures discard the instance, except for singletons and managed beans, whose
        // single instance is kept.
        if (systemFailure && context != null && !isSingletonSession && !isManagedBean) {
            TRACE("Discard EJB instance");
            discardEJB(context);
        }

        // Resumes the caller's transaction whenever the call ran outside it, as under NotSupported
        // or RequiresNew. A failure to resume is only logged.
        if (clientTx != null && clientTx != currentTx) {
            try {
                TRACE("Resume client transaction");
                tm.resume(clientTx);
            }
            catch (InvalidTransactionException ex) {
                log.error("Resume transaction failed", ex);
            }
            catch (javax.transaction.SystemException ex) {
                log.error("Resume transaction failed", ex);
            }
        }

        // Map the exception to the one returned to the client.
        if (exception == null)
            return null;

        boolean noLog = false;
        // Distinguishes business-interface calls, which expect EJB 3 exception types, from calls
        // through component interfaces.
        boolean isEjb3View = inv.method != null && inv.method.isBusinessInterface();

        // A missing entity becomes NoSuchEJBException or NoSuchObjectLocalException locally, or
        // OBJECT_NOT_EXIST remotely, with the original as cause.
        if (exception instanceof NoSuchEntityException) {
            NoSuchEntityException nse = (NoSuchEntityException) exception;
            if (inv.isLocal) {
                if (isEjb3View)
                    exception = new NoSuchEJBException(nse.getMessage(), nse);
                else
                    exception = new NoSuchObjectLocalException(nse.getMessage(), nse);
            }
            else {
                exception = new OBJECT_NOT_EXIST(nse.getMessage());
                exception.initCause(nse);
            }
            noLog = true;
        }
        else if (exception instanceof ContainerException) {
            ContainerException cex = (ContainerException) exception;
            // A ContainerException knows its own client form for local or remote and for the EJB 3
            // or component view.
            exception = cex.getClientException(inv.isLocal, isEjb3View);
            noLog = true;
        }
        else if (exception instanceof TransactionRolledbackLocalException) {
            noLog = true;
        }
        else if (exception instanceof TransactionRolledbackException) {
            noLog = true;
        }

        // Application exceptions reach the client as they are, without logging or wrapping.
        if (!systemFailure)
            return exception;

        if (!noLog)
            log.error(exception.toString(), exception);

        // Set only when a caller transaction was marked rollback-only. The client then receives a
        // rollback exception suited to its view: the EJB 3 type, the local type, or
        // TRANSACTION_ROLLEDBACK remotely.
        if (rolledback) {
            if (inv.isLocal) {
                if (isEjb3View) {
                    if (exception instanceof Exception)
                        return new EJBTransactionRolledbackException(SystemFailureMsg, (Exception) exception);
                    else {
                        EJBException rex = new EJBTransactionRolledbackException(SystemFailureMsg);
                        rex.initCause(exception);
                        return rex;
                    }
                }
                else {
                    if (exception instanceof Exception)
                        return new TransactionRolledbackLocalException(SystemFailureMsg, (Exception) exception);
                    else {
                        EJBException rex = new TransactionRolledbackLocalException(SystemFailureMsg);
                        rex.initCause(exception);
                        return rex;
                    }
                }
            }
            else {
                return new TRANSACTION_ROLLEDBACK(SystemFailureMsg);
            }
        }
        else {
            // Otherwise local clients receive an EJBException, with an existing one passed
            // through. Remote clients receive the CORBA or RMI exception, or a RemoteException
            // whose detail holds the cause.
            if (inv.isLocal) {
                if (exception instanceof EJBException)
                    return exception;
                else if (exception instanceof Exception)
                    return new EJBException(SystemFailureMsg, (Exception) exception);
                else {
                    EJBException rex = new EJBException(SystemFailureMsg);
                    rex.initCause(exception);
                    return rex;
                }
            }
            else {
                if (exception instanceof SystemException)
                    return exception;
                else if (exception instanceof RemoteException)
                    return exception;
                else {
                    RemoteException ex = new RemoteException(SystemFailureMsg);
                    ex.detail = exception;
                    return ex;
                }
            }
        }
    }

    /**
     * No-op hooks. preInvokeTx calls preInvokeNoTx for NotSupported, and for Supports and Never
     * without a transaction. postInvokeTx calls postInvokeNoTx after a non-failing call with no
     * transaction.
     */
    void preInvokeNoTx(EJBInvocation inv) {}
    void postInvokeNoTx(EJBInvocation inv) {}
    abstract void afterBegin(EJBInvocation inv);
    abstract void beforeCompletion(Context ctx);
    abstract void afterCompletion(Context ctx, int status);
 
    //
    // Timer service support
    //

    public boolean isTimedObject() {
        if (TimedObject.class.isAssignableFrom(ejbClass) || model.getTimeoutMethod() != null)
            return true;
        for (Method m : ejbClass.getMethods()) {
            if (m.isAnnotationPresent(Timeout.class))
                return getEjbTimeoutMethod() != null;
        }
        return false;
    }

    // Returns true if the transaction has been marked rollback only or the call failed.
    public boolean callEjbTimeout(Object key, Timer timer) {
        MethodDesc md = getEjbTimeoutMethod();
        Component comp = getComponent(key);
        Throwable ex = null;
        boolean rolledback = false;
        try {
            Context ctx = comp.preInvoke(md);
            Object ejb = ctx.getEJB();
            RuntimeCallback callbacks = null;
            if (ctx.timeoutMethodLevelCallbacks != null)
                callbacks = ctx.timeoutMethodLevelCallbacks.get(md.getMethod());
            if (callbacks != null) {
                callbacks = callbacks.next;
            }
            else if (ctx.timeoutClassLevelCallbacks != null)
                callbacks = ctx.timeoutClassLevelCallbacks[5];

            if (callbacks != null) {
                BusinessInvocationContext invctx =
                    new BusinessInvocationContext(ctx.getEJB(), 
                        md.getMethod(), new Object[] { timer }, callbacks, timer);
                invctx.proceed();
            }
            else {
                if (ejb instanceof TimedObject)
                    ((TimedObject)ejb).ejbTimeout(timer);
                else {
                    try {
                    	// A timeout method with no parameters is invoked without the timer;
                    	// otherwise the timer is passed as its single argument.
                    	if(md.getMethod().getParameterTypes().length == 0){
                    		md.getMethod().invoke(ejb);
                    	}else{
                    		md.getMethod().invoke(ejb, timer);
                    	}
                        
                    }
                    catch (InvocationTargetException x) {
                        // Unwraps the bean's own exception, so postInvoke classifies it rather
                        // than the reflection wrapper.
                        throw x.getTargetException();
                    }
                }
            }

            // Under container-managed transactions, a rollback-only mark left by the callback
            // counts as a failed timeout even without an exception.
            if (!isBeanManagedTx) {
                TransactionManager tm = getTransactionManager();
                rolledback = tm.getStatus() == Status.STATUS_MARKED_ROLLBACK;
            }
        }
        catch (Throwable t) {
            ex = t;
        }
        finally {
            ex = comp.postInvoke(ex);
        }
        // We don't rethrow <ejb>.ejbTimeout() exception.
        return rolledback || ex != null;
    }

    protected MethodDesc getEjbTimeoutMethod() {
        if (ejbTimeoutMethod == null) {
            Method method;
            if (TimedObject.class.isAssignableFrom(ejbClass)) {
                try {
                    method = ejbClass.getMethod("ejbTimeout", Timer.class);
                }
                catch (Exception ex) {
                    method = null;
                }
            }
            else {
                method = model.getTimeoutMethod();
                if (method == null) {
                    for (Method m : ejbClass.getMethods()) {
                        if (m.isAnnotationPresent(Timeout.class)) {
                            method = m;
                            break;
                        }
                    }
                }
            }
            if (method == null) {
                throw new EJBException("The EJB class must have a Timeout method or implement javax.ejb.TimedObject.");
            }
            EJBTimeoutCallbackMethod.check(method);
            ejbTimeoutMethod = wrapWithTransaction(method);
        }
        return ejbTimeoutMethod;
    }

    /**
     * Builds the descriptor used for timer callbacks. Its attribute is 1 for bean-managed beans,
     * else the declared one, else 4 (RequiresNew). It is marked unchecked, so no role check
     * applies to timer calls.
     */
    private MethodDesc wrapWithTransaction(Method method) {
        int txAttr;
        if (isBeanManagedTx) {
            txAttr = 1;
        }
        else {
            MethodTran mt = model.findMethodTransaction(method, 0);
            if (mt != null)
                txAttr = mt.getTxAttr();
            else
                txAttr = 4;
        }
        MethodDesc md = new MethodDesc(method, method, 517);
        md.setTxAttr(txAttr);
        md.setUnchecked();
        return md;
    }
    
    // Returns true if the transaction has been marked rollback only or the call failed.
    public boolean callCalendarEjbTimeout(Timer timer, String methodName, boolean hasTimerParam) {
    	Component comp = getComponent(null);
        Throwable ex = null;
        boolean rolledback = false;
        try {
            MethodDesc md;
            if(hasTimerParam)
                md = timeoutCallbackWithParam.get(methodName);
            else 
                md = timeoutCallbackNoParam.get(methodName);
            
            Context ctx = comp.preInvoke(md);
            Object ejb = ctx.getEJB();
            try {
                RuntimeCallback callbacks = null;
                if (ctx.timeoutMethodLevelCallbacks != null)
                    callbacks = ctx.timeoutMethodLevelCallbacks.get(md.getMethod());
                if (callbacks != null) {
                    callbacks = callbacks.next;
                }
                else if (ctx.timeoutClassLevelCallbacks != null)
                    callbacks = ctx.timeoutClassLevelCallbacks[5];

                if (callbacks != null) {
                    BusinessInvocationContext invctx =
                        new BusinessInvocationContext(ctx.getEJB(), 
                            md.getMethod(), new Object[] { timer }, callbacks, timer);
                    invctx.proceed();
                }
                else {
                    if(hasTimerParam) {
                        md.getMethod().invoke(ejb, timer);
                    } else {
                        md.getMethod().invoke(ejb);
                    }
                }
            }
            catch (InvocationTargetException x) {
                throw x.getTargetException();
            }

            if (!isBeanManagedTx) {
                TransactionManager tm = getTransactionManager();
                rolledback = tm.getStatus() == Status.STATUS_MARKED_ROLLBACK;
            }
        }
        catch (Throwable t) {
            ex = t;
        }
        finally {
            ex = comp.postInvoke(ex);
        }
        // We don't rethrow <ejb>.ejbTimeout() exception.
        return rolledback || ex != null;
    }
    
    /**
     * Returns the descriptor registered by setupAutoTimer for the name and signature, or null if
     * none exists.
     */
    protected MethodDesc getEjbScheduleTimeoutMethod(String methodName, boolean hasTimerParam) {
        if(hasTimerParam)
            return timeoutCallbackWithParam.get(methodName);
        else 
            return timeoutCallbackNoParam.get(methodName);
    }
    
    /**
     * Keyed by method name only, so two overloads of the same signature kind share one entry.
     */
    private Map<String, MethodDesc> timeoutCallbackNoParam = new HashMap<String, MethodDesc>();
    private Map<String, MethodDesc> timeoutCallbackWithParam = new HashMap<String, MethodDesc>();
    
    private void setupAutoTimer() throws Exception {
    	Method[] methods = ejbClass.getMethods();
        for (final Method ejbMethod : methods) {
            if (ejbMethod.isAnnotationPresent(Schedule.class)) {
                Schedule schedule = ejbMethod.getAnnotation(Schedule.class);
                createAutoTimer(ejbMethod, new Schedule[] {schedule});
            } else if (ejbMethod.isAnnotationPresent(Schedules.class)) {
                Schedules schedules = ejbMethod.getAnnotation(Schedules.class);
                createAutoTimer(ejbMethod, schedules.value());
            }
        }
        List<com.fensalor.deploy.runtime.Timer> timers = model.getTimers();
        for (com.fensalor.deploy.runtime.Timer timer : timers) {
            final EJBMethod ejbMethod = timer.getMethod();
        	String ejbMethodName = ejbMethod.getName();
        	String[] ejbMethodParamTypes = ejbMethod.getParameterTypeNames();
        	List<Class<?>> methodParams = new LinkedList<Class<?>>();

        	if(ejbMethodParamTypes != null){
	        	for (String ejbMethodParamType : ejbMethodParamTypes) {
	        		// The one-argument Class.forName resolves through the loader that defined this
	        		// class, not through the module loader in the loader field.
	        		methodParams.add(Class.forName(ejbMethodParamType));
	        	}
        	}

        	Method method = null;
        	try {
        		method = ejbClass.getMethod(ejbMethodName, methodParams.toArray(new Class<?>[]{}));
        	}catch(NoSuchMethodException e){
        		// When the model gives no parameter types, the lookup first tries a no-argument
        		// method and then falls back to one taking a Timer. With explicit types, a
        		// mismatch propagates.
        		if (ejbMethodParamTypes == null){
        			method = ejbClass.getMethod(ejbMethodName, Timer.class);
        		}else{
        			throw e; 
        		}
        	}

            boolean hasTimerParam = EJBTimeoutCallbackMethod.check(method);
            EJBTimerService ejbTimerService = EJBTimerService.getInstance();
            // Timers are created here only when isMethodPersistent returns false for the method.
            if (!ejbTimerService.isMethodPersistent(method)) {
            	createAutoTimer(timer, ejbMethodName, hasTimerParam);
            }
            
            MethodDesc md = wrapWithTransaction(method);
            if(hasTimerParam) {
            	// Model-declared timers never replace a descriptor already registered under the
            	// same name. Annotated methods, registered earlier, overwrite with put.
            	if(!timeoutCallbackWithParam.containsKey(ejbMethodName))
            		timeoutCallbackWithParam.put(ejbMethodName, md);
            } else {
            	if(!timeoutCallbackNoParam.containsKey(ejbMethodName))
            		timeoutCallbackNoParam.put(ejbMethodName, md);
            }
        }
    }
    
    /**
     * Creates one timer per schedule, skipping creation when isMethodPersistent is true, and
     * registers a single descriptor for the method.
     */
    private void createAutoTimer(Method ejbMethod, Schedule[] schedules) throws Exception {
    	boolean hasTimerParam = EJBTimeoutCallbackMethod.check(ejbMethod);
    	String ejbMethodName = ejbMethod.getName();

        EJBTimerService ejbTimerService = EJBTimerService.getInstance();
        if (!ejbTimerService.isMethodPersistent(ejbMethod)) {
        	for (Schedule schedule : schedules) {
        		createAutoTimer(schedule, ejbMethodName, hasTimerParam);
			}
        }

        MethodDesc md = wrapWithTransaction(ejbMethod);
        if(hasTimerParam) {
        	timeoutCallbackWithParam.put(ejbMethodName, md);
    	} else {
    		timeoutCallbackNoParam.put(ejbMethodName, md);
    	}
    }
    
    /**
     * Builds the timer from the model's schedule expression, info and persistence flag.
     */
    private void createAutoTimer(com.fensalor.deploy.runtime.Timer timer, String methodName, 
    		boolean hasTimerParam) {
    	ScheduleExpression expr = timer.getExpr();
        Serializable info = timer.getInfo();
        boolean persistent = timer.isPersistent();
        TimerConfig config = new TimerConfig(info, persistent);
        EJBTimerService ejbTimerService = EJBTimerService.getInstance();
        ejbTimerService.createAutoTimer(this, expr, config, methodName, hasTimerParam);
    }
    
    private void createAutoTimer(Schedule schedule, String methodName, boolean hasTimerParam) {
    	ScheduleExpression expr = new ScheduleExpression();
    	// Copies every calendar field of the annotation into the expression. Fields left out in
    	// the annotation carry the annotation's own defaults.
    	expr.second(schedule.second())
        .minute(schedule.minute())
        .hour(schedule.hour())
        .dayOfMonth(schedule.dayOfMonth())
        .month(schedule.month())
        .dayOfWeek(schedule.dayOfWeek())
        .year(schedule.year());
    	
    	Serializable info = schedule.info();
        boolean persistent = schedule.persistent();
        TimerConfig config = new TimerConfig(info, persistent);
        EJBTimerService ejbTimerService = EJBTimerService.getInstance();
        ejbTimerService.createAutoTimer(this, expr, config, methodName, hasTimerParam);
    }

    /**
     * Returns true if an earlier invocation on the current invocation stack
     * already uses the given EJB context. Unless local call-back reentrancy is
     * enabled, only internal methods or invocations without a method are checked.
     *
     * @param top The current invocation.
     * @param ctx The EJB context to which the call is made.
     */
    boolean isLocalCallBack(EJBInvocation top, Context ctx) {
        // When reentrancy is disabled, business calls through a descriptor that is not internal
        // never count as callbacks.
        if (!enableLocalCallbackReentrant && top.method != null &&
            !top.method.isInternal())
            return false;

        // Walks back from the invocation below the top. For example, if A calls B and B calls back
        // into A's context, the walk finds A's invocation and returns true.
        for (Invocation prev = top.getPrevious(); prev != null; prev = prev.getPrevious()) {
            if (prev instanceof EJBInvocation &&
                ((EJBInvocation) prev).context == ctx)
                return true;
        }
        return false;
    }

    //
    // Utility methods
    //

    public final byte[] serializeObject(Object obj) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out = new EJBObjectOutputStream(bos);
        out.writeObject(obj);
        // Closing flushes the object stream, so toByteArray sees every written byte.
        out.close();
        return bos.toByteArray();
    }

    public final Object deserializeObject(byte[] data)
        throws IOException, ClassNotFoundException
    {
        return deserializeObject(data, 0, data.length);
    }

    public final Object deserializeObject(byte[] data, int off, int len)
        throws IOException, ClassNotFoundException
    {
        ByteArrayInputStream bis = new ByteArrayInputStream(data, off, len);
        ClassLoader cl = getClassLoader();
        // Reads through the container's class loader, so classes of the bean module resolve during
        // deserialization.
        ObjectInputStream in = new EJBObjectInputStream(bis, cl);
        Object obj = in.readObject();
        in.close();
        return obj;
    }
}
