/*
 * Runs the EJB container as a server service and keeps its settings. initService creates the
 * EJBManager, and startService and stopService start and stop it. The module methods hand work to
 * that manager, so they need initService to have run. The static accessors find the configured
 * instance through Config by the fixed object name and return null when there is none. The other
 * fields are settings with defaults, exposed unchecked through getters and setters.
 */
package com.fensalor.ejb;

import com.fensalor.deploy.runtime.EJBModule;
import com.fensalor.ejb.container.Container;
import com.fensalor.ejb.container.EJBManager;
import com.fensalor.server.Config;
import com.fensalor.service.Service;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * The EJB service: holds the EJB configuration and the EJBManager, which it creates on init and
 * starts and stops with the service. Module operations are handed to the manager.
 */
public class EJBService extends Service implements EJBServiceMBean {

    public static final String SERVICE_NAME = "EJB";

    /**
     * Built once from SERVICE_NAME when the class loads; getObjectName returns it whatever name is
     * proposed.
     */
    public static final ObjectName OBJECT_NAME = createServiceName(SERVICE_NAME);

    /**
     * Null until initService runs; the module methods and start and stop would then throw
     * NullPointerException, while getContainer returns null.
     */
    private EJBManager manager;

    private String sessionStoreDirectory = "store/ejb";
    /**
     * Settings without an initializer stay null until set.
     */
    private String defaultEntityPersistenceDataSource;
    private String defaultMessageDrivenConnectionFactory;
    private boolean cmp11Promotion = true;
    private boolean enablePassByReference = false;
    private boolean enableLocalCallbackReentrant = false;
    private boolean enableCMP20LazyLoad = false;
    private String unknownPKColumnName;
    /**
     * Both caches default to 1000 entries; the setters accept any int, zero and negative included.
     */
    private int sessionCacheSize = 1000;
    private int entityCacheSize = 1000;
    /**
     * Defaults to 5; the setter does no range check.
     */
    private int maxMessageDeliveryCount = 5;
    private String deadLetterConnectionFactory;
    private String deadLetterQueue;

    public EJBService() {
        super(SERVICE_NAME);
    }

    protected ObjectName getObjectName(MBeanServer server, ObjectName name) {
        return OBJECT_NAME;
    }

    /**
     * Returns the configured EJB service, or null when the server runs without one.
     */
    public static EJBService getInstance() {
        // The cast throws ClassCastException if a service of another type is registered under this
        // name.
        return (EJBService)Config.getService(OBJECT_NAME);
    }

    /**
     * Returns the EJB manager of the configured service, or null when there is no EJB service.
     */
    public static EJBManager getEJBManager() {
        EJBService service = getInstance();
        // Null when there is no service or initService has not yet run.
        return service == null ? null : service.manager;
    }

    public Container getContainer(String name) {
        return manager == null ? null : manager.getContainer(name);
    }

    protected void initService() throws Exception {
        manager = new EJBManager(this);
        // the manager starts on the naming, transaction and security services: "L" unless set
        if (servicePriority == null)
            servicePriority = PRIORITY_LOW;
    }

    protected void startService() throws Exception {
        // initService must have run first, or manager is null.
        manager.start();
    }

    protected void stopService() throws Exception {
        manager.stop();
    }

    public void loadEJBModule(EJBModule module) throws Exception {
        // Load, start, stop, undeploy and unload of a module each go straight to the manager with
        // the same module.
        manager.loadEJBModule(module);
    }

    public void startEJBModule(EJBModule module) throws Exception {
        manager.startEJBModule(module);
    }

    public void stopEJBModule(EJBModule module) throws Exception {
        manager.stopEJBModule(module);
    }

    public void undeployEJBModule(EJBModule module) throws Exception {
        manager.undeployEJBModule(module);
    }

    public void unloadEJBModule(EJBModule module) throws Exception {
        manager.unloadEJBModule(module);
    }

    public String getSessionStoreDirectory() { return sessionStoreDirectory; }
    public void setSessionStoreDirectory(String dir) { sessionStoreDirectory = dir; }

    public String getDefaultEntityPersistenceDataSource() { return defaultEntityPersistenceDataSource; }
    public void setDefaultEntityPersistenceDataSource(String ds) { defaultEntityPersistenceDataSource = ds; }

    public String getDefaultMessageDrivenConnectionFactory() { return defaultMessageDrivenConnectionFactory; }
    public void setDefaultMessageDrivenConnectionFactory(String name) { defaultMessageDrivenConnectionFactory = name; }

    public boolean getCmp11Promotion() { return cmp11Promotion; }
    public void setCmp11Promotion(boolean b) { cmp11Promotion = b; }

    public boolean getEnablePassByReference() { return enablePassByReference; }
    public void setEnablePassByReference(boolean b) { enablePassByReference = b; }

    public boolean getEnableLocalCallbackReentrant() { return enableLocalCallbackReentrant; }
    public void setEnableLocalCallbackReentrant(boolean b) { enableLocalCallbackReentrant = b; }

    public boolean getEnableCMP20LazyLoad() { return enableCMP20LazyLoad; }
    public void setEnableCMP20LazyLoad(boolean b) { enableCMP20LazyLoad = b; }

    public String getUnknownPKColumnName() { return unknownPKColumnName; }
    public void setUnknownPKColumnName(String name) { unknownPKColumnName = name; }

    public int getSessionCacheSize() { return sessionCacheSize; }
    public void setSessionCacheSize(int size) { sessionCacheSize = size; }

    public int getEntityCacheSize() { return entityCacheSize; }
    public void setEntityCacheSize(int size) { entityCacheSize = size; }

    public int getMaxMessageDeliveryCount() { return maxMessageDeliveryCount; }
    public void setMaxMessageDeliveryCount(int count) { maxMessageDeliveryCount = count; }

    public String getDeadLetterConnectionFactory() { return deadLetterConnectionFactory; }
    public void setDeadLetterConnectionFactory(String name) { deadLetterConnectionFactory = name; }

    public String getDeadLetterQueue() { return deadLetterQueue; }
    public void setDeadLetterQueue(String name) { deadLetterQueue = name; }
}
