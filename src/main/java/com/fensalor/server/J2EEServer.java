/*
 * Runs the server lifecycle: start resolves the home and domain directories, starts logging,
 * optionally installs a JVM shutdown hook, registers the domain, server, JVM and ServiceManager
 * MBeans, then loads the services from the configuration file and starts them in priority order.
 * Services whose start succeeds are kept in started, and stopServices stops them in reverse before
 * unregistering every loaded service. start needs state 0 and stop needs RUNNING, both
 * synchronized, so an instance runs at most once. The MBean operation, shutdown(boolean) and,
 * outside a start, the hook all end in halt, which stops the services and, unless embedded,
 * logging and the JVM.
 */
package com.fensalor.server;

import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.logging.Logger;
import com.fensalor.management.J2EEDomain;
import com.fensalor.management.J2EEManagedObject;
import com.fensalor.service.Service;
import com.fensalor.service.ServiceIgnoredException;
import com.fensalor.service.ServiceInstance;
import com.fensalor.service.ServiceManager;
import com.fensalor.util.StringManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.ObjectName;

/**
 * The server: sets up Config, the MBean server and the ServiceManager, loads the services listed
 * in &lt;domain&gt;/config/fensalor.conf and starts them by priority (H, A, N, B, L).
 * States: 0 new, 1 stopped, 2 starting, 3 stopping, 4 running; each change sends a
 * "j2ee.state.&lt;name&gt;" notification.
 */
public class J2EEServer extends J2EEManagedObject implements J2EEServerMBean {
    private static final String SERVER_NAME = "fensalor";

    /**
     * Built once at class initialization; a malformed name would fail loading with
     * IllegalStateException.
     */
    public static final ObjectName OBJECT_NAME = createObjectName();

    /**
     * Indexed by state; 0, "new", has no constant and is only the initial value.
     */
    private static final String[] STATE_NAMES = { "new", "stopped", "starting", "stopping", "running" };

    private static final int STOPPED = 1;
    private static final int STARTING = 2;
    private static final int STOPPING = 3;
    private static final int RUNNING = 4;

    private static final String HOME_KEY = "com.fensalor.home";
    private static final String DOMAIN_HOME_KEY = "com.fensalor.domain.home";
    private static final String SERVER_NAME_KEY = "com.fensalor.server.name";

    private static final String SERVICES_CONFIG = "config/fensalor.conf";
    private static final String LOGGING_CONFIG = "config/logging.xml";
    private static final String SERVER_LOG_MANAGER = "com.fensalor.logging.manager.ServerLogManager";

    private static final Logger log = Logger.getLogger("server");
    private static final StringManager sm = StringManager.getManager();

    /**
     * Consulted before system properties by getProperty; never null after construction.
     */
    private final Map<?, ?> initProps;
    /**
     * Volatile because the shutdown hook and getState read it without the lock held by start and
     * stop.
     */
    private volatile int state = 0;
    /**
     * Set by startEmbedded; halt then neither stops logging nor ends the JVM.
     */
    private boolean embedded;
    private boolean useShutdownHook;
    private Thread shutdownHook;
    private MBeanServer mbeanServer;
    private ServiceManager svcmgr;
    /**
     * Only services whose start() returned normally, in start order; stopServices walks it
     * backwards.
     */
    private final List<Service> started = new ArrayList<Service>();

    public J2EEServer() {
        this(null);
    }

    public J2EEServer(Map<?, ?> initProps) {
        super("J2EEServer", SERVER_NAME, null);
        this.initProps = (initProps == null) ? Collections.emptyMap() : initProps;
    }

    private static ObjectName createObjectName() {
        try {
            return new ObjectName("j2ee:j2eeType=J2EEServer,name=" + SERVER_NAME);
        } catch (MalformedObjectNameException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Whatever name is asked for, registration uses the fixed OBJECT_NAME.
     */
    protected ObjectName getObjectName(MBeanServer server, ObjectName name) {
        return OBJECT_NAME;
    }

    public static void main(String[] args) {
        J2EEServer server = new J2EEServer();
        server.setUseShutdownHook(true);
        // With null arguments the directories come from system properties; on failure the log is
        // flushed and stopped before exit status 1.
        if (!server.start(null, null)) {
            server.stopLogging();
            System.exit(1);
        }
    }

    // ----- state -----

    public int getState() {
        return state;
    }

    public String getStateString() {
        return STATE_NAMES[state];
    }

    private void setState(int newState) {
        state = newState;
        sendNotification(new Notification("j2ee.state." + STATE_NAMES[newState], this, ++sequenceNumber));
    }

    // ----- start -----

    public void setUseShutdownHook(boolean use) {
        useShutdownHook = use;
    }

    /**
     * Starts the server inside a JVM it does not own: shutdown leaves the JVM running.
     */
    public boolean startEmbedded(String home, String domainHome) {
        // Set before start so that a later halt leaves the JVM and logging running.
        embedded = true;
        return start(home, domainHome);
    }

    private synchronized boolean start(String home, String domainHome) {
        // Only a new server starts; after a stop or a failed start the state is STOPPED, so a
        // second call returns false.
        if (state != 0)
            return false;
        long begin = System.currentTimeMillis();
        try {
            setup(home, domainHome);
            // STARTING is set only after setup, so this MBean is already registered when its
            // notification is sent.
            setState(STARTING);
            loadAndStartServices();
            // The config updater starts only after every service has been tried, and stopServices
            // stops it first.
            svcmgr.startConfigUpdater();
            setState(RUNNING);
            log.info(sm.get("server.running", Version.PRODUCT + " " + Version.VERSION,
                    Config.getServerRoot(), System.currentTimeMillis() - begin));
            return true;
        } catch (Throwable ex) {
            log.fatal(sm.get("server.start.failed"), ex);
            // stopServices returns at once if setup failed before the ServiceManager was created.
            stopServices();
            setState(STOPPED);
            return false;
        }
    }

    private void setup(String home, String domainHome) throws Exception {
        // An explicit argument wins over initProps, which wins over the system property; all
        // absent passes null.
        Config.setFensalorHome(home != null ? home : getProperty(HOME_KEY));
        Config.setServerRoot(domainHome != null ? domainHome : getProperty(DOMAIN_HOME_KEY));
        // Publishes the resolved absolute domain root so later readers of the property see it; a
        // value already set is kept.
        if (System.getProperty(DOMAIN_HOME_KEY) == null)
            System.setProperty(DOMAIN_HOME_KEY, Config.getServerRoot().getAbsolutePath());
        Config.setServerName(getProperty(SERVER_NAME_KEY));

        // Logging starts before the hook and the first log message, so they go through the
        // configured log manager.
        startLogging();
        if (useShutdownHook && shutdownHook == null) {
            shutdownHook = new Thread("ServerShutdownHook") {
                public void run() {
                    // an exit while the server or an application starts (one the licence refuses)
                    // comes from the thread holding the lock stop() waits for: only the log is flushed
                    if (state == STARTING || J2EEApplication.isStarting())
                        stopLogging();
                    else
                        halt(true);
                }
            };
            Runtime.getRuntime().addShutdownHook(shutdownHook);
        }
        log.info(sm.get("server.starting", Version.PRODUCT + " " + Version.VERSION,
                Config.getFensalorHome(), Config.getServerRoot()));

        // The platform MBean server's default domain is "DefaultDomain".
        mbeanServer = ManagementFactory.getPlatformMBeanServer();
        Config.setJ2EEServer(this);
        // A null name leaves the name to the MBean's own preRegister, as JMX requires.
        mbeanServer.registerMBean(new J2EEDomain(), null);
        mbeanServer.registerMBean(this, OBJECT_NAME);
        mbeanServer.registerMBean(new JVM(), null);

        svcmgr = new ServiceManager(new URL[0], J2EEServer.class.getClassLoader());
        mbeanServer.registerMBean(svcmgr, null);
        Config.setServiceManager(svcmgr);
    }

    private String getProperty(String key) {
        Object value = initProps.get(key);
        // A non-String value in initProps is used through its toString; absent in both places
        // gives null.
        return (value != null) ? value.toString() : System.getProperty(key);
    }

    /**
     * Services that fail or ask to be ignored while loading are logged and left out; the others
     * start by priority, in file order within a priority.
     */
    private void loadAndStartServices() throws Exception {
        URL url = Config.getFile(SERVICES_CONFIG).toURI().toURL();
        List<Service> services = new ArrayList<Service>();
        // The list mixes ServiceInstance entries for loaded services with Throwables for failures;
        // a loaded instance that is not a Service is never started, but stopServices still
        // unregisters it.
        for (Object item : svcmgr.loadServicesFromURL(url)) {
            if (item instanceof ServiceInstance) {
                Object instance = ((ServiceInstance) item).getInstance();
                if (instance instanceof Service)
                    services.add((Service) instance);
            } else {
                // The ServiceIgnoredException may be wrapped; if it appears anywhere in the cause
                // chain only an info line is logged.
                Throwable ignored = findIgnored((Throwable) item);
                if (ignored != null)
                    log.info(sm.get("server.service.ignored", ignored.getMessage()));
                else
                    log.error(sm.get("server.service.load.failed", item), (Throwable) item);
            }
        }

        // Collections.sort is stable, so file order holds within a rank: priorities L, H, none, a
        // give ranks 4, 0, 2, 1 and start in the order H, a, none, L.
        Collections.sort(services, new Comparator<Service>() {
            public int compare(Service a, Service b) {
                return rank(a.getServicePriority()) - rank(b.getServicePriority());
            }
        });
        for (Service service : services) {
            try {
                service.start();
                // Added only after start returns, so a failed service is not stopped later.
                started.add(service);
            } catch (Exception ex) {
                log.error(sm.get("server.service.start.failed", service.getName()), ex);
            }
        }
    }

    private static ServiceIgnoredException findIgnored(Throwable ex) {
        for (; ex != null; ex = ex.getCause()) {
            if (ex instanceof ServiceIgnoredException)
                return (ServiceIgnoredException) ex;
        }
        return null;
    }

    /**
     * H=0, A=1, N or none=2, B=3, L=4.
     */
    private static int rank(String priority) {
        // Case is ignored, so "b" ranks 3; null or a letter outside HANBL ranks 2, the same as N.
        int ix = (priority == null) ? -1 : "HANBL".indexOf(priority.toUpperCase());
        return (ix < 0) ? 2 : ix;
    }

    // ----- shutdown -----

    /**
     * The MBean operation: returns at once, the server stops in its own thread.
     */
    public void shutdown() {
        shutdown(true);
    }

    public void shutdown(boolean async) {
        // Async runs halt in a new thread so the MBean call can return before the services stop
        // and the JVM exits.
        if (async) {
            new Thread("ServerShutdown") {
                public void run() {
                    halt(false);
                }
            }.start();
        } else {
            halt(false);
        }
    }

    /**
     * Stops the server; outside a shutdown hook a server started by main also ends the JVM.
     */
    private void halt(boolean inHook) {
        // stop returns false unless the server is running, so a second or concurrent shutdown does
        // nothing further.
        if (!stop())
            return;
        // Removed so the hook does not run again when System.exit below ends the JVM; inside the
        // hook removal is not allowed.
        if (!inHook && shutdownHook != null) {
            try {
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            } catch (IllegalStateException ex) {
                // the JVM is already shutting down
            }
        }
        if (!embedded) {
            stopLogging();
            // System.exit from within a shutdown hook would block, so inside the hook only logging
            // is stopped.
            if (!inHook)
                System.exit(0);
        }
    }

    private synchronized boolean stop() {
        if (state != RUNNING)
            return false;
        // STOPPING is announced before services stop and STOPPED after, both under the lock that
        // start also holds.
        setState(STOPPING);
        log.info(sm.get("server.stopping"));
        stopServices();
        setState(STOPPED);
        log.info(sm.get("server.stopped"));
        return true;
    }

    /**
     * Stops the started services in reverse order, then unregisters every loaded service.
     */
    private void stopServices() {
        if (svcmgr == null)
            return;
        // The updater is stopped before saving, and the config is written only if it changed; a
        // failed save is only logged.
        svcmgr.stopConfigUpdater();
        if (svcmgr.isConfigChanged()) {
            try {
                svcmgr.saveConfig();
            } catch (Exception ex) {
                log.warning(sm.get("server.config.save.failed"), ex);
            }
        }
        // Reverse order: services stop from L priority down to H.
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                started.get(i).stop();
            } catch (Exception ex) {
                log.warning("stop of " + started.get(i).getName() + " failed", ex);
            }
        }
        started.clear();
        // Every loaded service is unregistered, in reverse load order, including ones that never
        // started or failed to.
        List<ServiceInstance> loaded = svcmgr.getLoadedServices();
        for (int i = loaded.size() - 1; i >= 0; i--) {
            try {
                svcmgr.unregisterService(loaded.get(i).getObjectName());
            } catch (Exception ex) {
                log.warning(sm.get("server.service.unregister.failed", loaded.get(i).getObjectName()), ex);
            }
        }
    }

    // ----- logging -----

    /**
     * With ServerLogManager as the JVM's log manager, reads config/logging.xml and starts its
     * dispatch thread; it is reached by name so this class does not depend on it.
     */
    private void startLogging() {
        java.util.logging.LogManager lm = java.util.logging.LogManager.getLogManager();
        // Compared by class name; under any other log manager logging.xml is not read and nothing
        // is started.
        if (!lm.getClass().getName().equals(SERVER_LOG_MANAGER))
            return;
        File file = Config.getFile(LOGGING_CONFIG);
        try {
            // A missing logging.xml is skipped; a read error is logged, and start is invoked
            // either way.
            if (file.isFile()) {
                InputStream in = new FileInputStream(file);
                try {
                    lm.readConfiguration(in);
                } finally {
                    in.close();
                }
            }
        } catch (Exception ex) {
            log.error(sm.get("server.logging.failed", file), ex);
        }
        invokeLogManager(lm, "start");
    }

    private void stopLogging() {
        java.util.logging.LogManager lm = java.util.logging.LogManager.getLogManager();
        if (lm.getClass().getName().equals(SERVER_LOG_MANAGER)) {
            invokeLogManager(lm, "flush");
            invokeLogManager(lm, "stop");
        }
    }

    private static void invokeLogManager(java.util.logging.LogManager lm, String method) {
        try {
            lm.getClass().getMethod(method).invoke(lm);
        } catch (Exception ex) {
            Config.err.println(method + " of " + SERVER_LOG_MANAGER + " failed: " + ex);
        }
    }

    // ----- J2EEServerMBean -----

    public String[] getDeployedObjects() {
        return queryNames("j2ee:j2eeType=J2EEApplication,*", null);
    }

    public String[] getResources() {
        return queryNames("j2ee:*", "Resource");
    }

    public String[] getJavaVMs() {
        return queryNames("j2ee:j2eeType=JVM,*", null);
    }

    /**
     * Names matching the pattern; with a suffix, only those whose j2eeType ends with it.
     */
    private String[] queryNames(String pattern, String typeSuffix) {
        List<String> result = new ArrayList<String>();
        // Before setup there is no MBean server, and every query returns an empty array.
        if (mbeanServer != null) {
            try {
                Set<ObjectName> names = mbeanServer.queryNames(new ObjectName(pattern), null);
                for (ObjectName name : names) {
                    String type = name.getKeyProperty("j2eeType");
                    // For getResources the pattern matches every j2ee name, and the suffix keeps
                    // only j2eeType values ending in "Resource".
                    if (typeSuffix == null || (type != null && type.endsWith(typeSuffix)))
                        result.add(name.toString());
                }
            } catch (MalformedObjectNameException ex) {
                throw new IllegalArgumentException(pattern);
            }
        }
        Collections.sort(result);
        return result.toArray(new String[result.size()]);
    }

    public String getServerVendor() {
        return "Fensalor";
    }

    public String getServerVersion() {
        return Version.VERSION;
    }

    /**
     * The files in &lt;domain&gt;/logs.
     */
    public String[] fetchLogFiles() {
        String[] names = Config.getFile("logs").list();
        // list() gives null when logs is missing or is not a directory; only the names are
        // returned, sorted.
        if (names == null)
            return new String[0];
        Arrays.sort(names);
        return names;
    }

    /**
     * Delay in milliseconds before an accepted connection is handed on; 0 hands it on now. No
     * connection cap is kept here.
     */
    public long checkConnectionLimit(Socket socket) {
        return 0;
    }
}
