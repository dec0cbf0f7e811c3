/*
 * Runs an HTTP load balancer service that takes client connections from endpoints and forwards
 * each request over ACP connectors to one backend in a circular ring of servers. A backend is
 * chosen in three stages: the backend that created the client's session, then a configured policy,
 * then built-in round-robin. The ring is built from a comma-separated "host[:port]" string. One
 * read-write lock guards the ring and the policy for the request path, the attribute setters and a
 * retry task that probes dead backends every 10 seconds. startService creates a default endpoint
 * if none is registered, then starts the endpoints, the managers and the policy; stopService shuts
 * them down and empties the ring.
 */
package com.fensalor.web.loadbalancer;

import com.fensalor.net.Muxer;
import com.fensalor.server.Config;
import com.fensalor.service.Service;
import com.fensalor.service.ServiceInstance;
import com.fensalor.service.ServiceManager;
import com.fensalor.web.http.Connection;
import com.fensalor.web.http.ConnectionManager;
import com.fensalor.web.http.Endpoint;
import com.fensalor.web.http.HttpReactorManager;
import com.fensalor.web.http.HttpReaderThread;
import com.fensalor.web.http.MimeHeaders;
import com.fensalor.web.http.Server;
import com.fensalor.web.http.ServerConfig;
import com.fensalor.web.http.acp.ACPConnector;
import com.fensalor.web.http.mux.MUXEndpoint;
import com.fensalor.web.http.tcp.TCPEndpoint;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.management.ObjectName;

/**
 * Acts as a managed service, a JMX MBean whose setters send attribute change notifications, and
 * the Server that endpoints hand their connections to.
 */
public class LoadBalancer extends Service implements LoadBalancerMBean, Server
{
    public static final String SERVICE_NAME = "LoadBalancer";

    /**
     * Stays null until startService fills it with the local host name.
     */
    private String  serverName          = null;
    /**
     * Used only as the port of the default TCP endpoint that startService creates when no endpoint
     * is registered.
     */
    private int     serverPort          = 80;
    /**
     * Comma-separated "host[:port]" entries; an entry without a port gets port 80 in updateView.
     */
    private String  backendServers      = null;
    private int     maxWaitingClients   = 500;
    private int     waitingClientTimeout= 5;
    private boolean keepAlive           = true;
    private int     maxKeepAliveRequests= 100;
    private int     keepAliveTimeout    = 15;
    private int     maxKeepAliveConnections = 300;
    private int     numberSelectors     = 1;
    private boolean logEnabled          = false;
    private String  logFileName         = "logs/access.log";
    private int     logFileLimit        = 1000000;
    private int     logFileCount        = 10;
    /**
     * Records that policy.init has run, so startService does not initialize again a policy that a
     * setter already initialized while the service was running.
     */
    private boolean policyInitialized   = false;
    private String  balancePolicy       = null;
    /**
     * When set, the policy comes from this class name, and setBalancePolicy only records the name
     * it is given.
     */
    private String  balancePolicyClass  = null;
    private String  loadWeight          = null;
    private boolean sessionStick        = true;

    /**
     * Head of a circular doubly linked ring of backends, or null when there are none; round-robin
     * moves this head forward.
     */
    private Backend backendList = null;
    /**
     * Set whenever a backend is added to an empty ring, and cleared when that backend is removed.
     */
    private Backend originalBackendList = null;                  /* original member view */
    /**
     * Guards backendServers, the ring links, balancePolicy and the policy swaps done by the
     * setters.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock();
    private ScheduledFuture backendRetrier = null;

    private ConnectionManager connectionMgr;
    private RemoteSessionManager sessionMgr;
    private HttpReaderThread reader;
    private String logHandler = null;
    private String logFormat;
	private String encoding = null;
    private LoadBalancePolicy policy = null;/* Load Balance Policy implement */
    private HttpReactorManager reactorManager;

    /**
     * In milliseconds, so 10 seconds pass between the end of one retry pass and the start of the
     * next.
     */
    private static final long BACKEND_RETRY_INTERVAL = 10000;
    private static final int MAX_FAILURE_COUNT = 1000;

    /**
     * The managers are created once here and are started and stopped by the service callbacks, so
     * the same instances are used again after a restart.
     */
    public LoadBalancer() {
        super(SERVICE_NAME);
        connectionMgr = new LoadBalancerConnectionManager(this);
        sessionMgr = new RemoteSessionManager(this);

    }

    // MBean getters/setters

    public String getServerName() { return serverName; }
    /**
     * Like the other plain attribute setters, this one assigns without locking and always sends a
     * notification, even when the new value equals the old one.
     */
    public void setServerName(String newValue) {
        String oldValue = serverName;
        serverName = newValue;
        sendAttributeChangeNotification("ServerName", "java.lang.String", oldValue, newValue);
    }

    public int getServerPort() { return serverPort; }
    public void setServerPort(int newValue) {
        int oldValue = serverPort;
        serverPort = newValue;
        sendAttributeChangeNotification("ServerPort", "java.lang.Integer", new Integer(oldValue), new Integer(newValue));
    }

    public String getBackendServers() {
        lock.readLock().lock();
        try {
            return backendServers;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Rebuilds the ring only when the value really changes, and sends the notification after the
     * write lock is released and only in that case.
     */
    public void setBackendServers(String newValue) {
        boolean changed = false;
        lock.writeLock().lock();
        String oldValue = backendServers;
        backendServers = newValue;
        try {
            // The check treats nulls with care: null to null counts as unchanged, while "a,b" to
            // null counts as a change and calls updateView.
            if ((oldValue == null && newValue != null) || (oldValue != null && !oldValue.equals(newValue))) {
                changed = true;
                updateView();
            }
        } finally {
            lock.writeLock().unlock();
        }
        if (changed)
            sendAttributeChangeNotification("BackendServers", "java.lang.String", oldValue, newValue);
    }

    public int getMaxWaitingClients() { return maxWaitingClients; }
    public void setMaxWaitingClients(int newValue) {
        int oldValue = maxWaitingClients;
        maxWaitingClients = newValue;
        sendAttributeChangeNotification("MaxWaitingClients", "java.lang.Integer", new Integer(oldValue), new Integer(newValue));
    }

    public int getWaitingClientTimeout() { return waitingClientTimeout; }
    public void setWaitingClientTimeout(int newValue) {
        int oldValue = waitingClientTimeout;
        waitingClientTimeout = newValue;
        sendAttributeChangeNotification("WaitingClientTimeout", "java.lang.Integer", new Integer(oldValue), new Integer(newValue));
    }

    public boolean getKeepAlive() { return keepAlive; }
    public void setKeepAlive(boolean newValue) {
        boolean oldValue = keepAlive;
        keepAlive = newValue;
        sendAttributeChangeNotification("KeepAlive", "java.lang.Boolean", new Boolean(oldValue), new Boolean(newValue));
    }

    public int getMaxKeepAliveRequests() { return maxKeepAliveRequests; }
    public void setMaxKeepAliveRequests(int newValue) {
        int oldValue = maxKeepAliveRequests;
        maxKeepAliveRequests = newValue;
        sendAttributeChangeNotification("MaxKeepAliveRequests", "java.lang.Integer", new Integer(oldValue), new Integer(newValue));
    }

    public int getKeepAliveTimeout() { return keepAliveTimeout; }
    public void setKeepAliveTimeout(int newValue) {
        int oldValue = keepAliveTimeout;
        keepAliveTimeout = newValue;
        sendAttributeChangeNotification("KeepAliveTimeout", "java.lang.Integer", new Integer(oldValue), new Integer(newValue));
    }

    public int getMaxKeepAliveConnections() { return maxKeepAliveConnections; }
    public void setMaxKeepAliveConnections(int newValue) {
        int oldValue = maxKeepAliveConnections;
        maxKeepAliveConnections = newValue;
        sendAttributeChangeNotification("MaxKeepAliveConnections", "java.lang.Integer", new Integer(oldValue), new Integer(newValue));
    }

    public int getNumberSelectors() { return numberSelectors; }
    public void setNumberSelectors(int newValue) {
        int oldValue = numberSelectors;
        numberSelectors = newValue;
        sendAttributeChangeNotification("NumberSelectors", "java.lang.Integer", new Integer(oldValue), new Integer(newValue));
    }

    public boolean getEnableLog() { return logEnabled; }
    public void setEnableLog(boolean newValue) {
        boolean oldValue = logEnabled;
        logEnabled = newValue;
        sendAttributeChangeNotification("EnableLog", "java.lang.Boolean", new Boolean(oldValue), new Boolean(newValue));
    }

    public String getLogFileName() { return logFileName; }
    public void setLogFileName(String newValue) {
        String oldValue = logFileName;
        logFileName = newValue;
        sendAttributeChangeNotification("LogFileName", "java.lang.String", oldValue, newValue);
    }

    public int getLogFileLimit() { return logFileLimit; }
    public void setLogFileLimit(int newValue) {
        int oldValue = logFileLimit;
        logFileLimit = newValue;
        sendAttributeChangeNotification("LogFileLimit", "java.lang.Integer", new Integer(oldValue), new Integer(newValue));
    }

    public String getLogHandler() { return logHandler; }
    public void setLogHandler(String newValue) {
        String oldValue = logHandler;
        logHandler = newValue;
        sendAttributeChangeNotification("LogHandler", "java.lang.String", oldValue, newValue);
    }
    public int getLogFileCount() { return logFileCount; }
    public void setLogFileCount(int newValue) {
        int oldValue = logFileCount;
        logFileCount = newValue;
        sendAttributeChangeNotification("LogFileCount", "java.lang.Integer", new Integer(oldValue), new Integer(newValue));
    }

    public String getBalancePolicy() {
        lock.readLock().lock();
        try {
            return balancePolicy;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * With no policy class configured, a null, empty or round-robin name sets policy to null, and
     * processRequest then uses only the built-in round-robin.
     */
    public void setBalancePolicy(String balancePolicy) throws javax.management.MBeanException {
        lock.writeLock().lock();
        String oldValue = this.balancePolicy;
        this.balancePolicy = balancePolicy;
        LoadBalancePolicy oldPolicy = policy;
        try {
            if (balancePolicyClass == null) {
                if (balancePolicy == null || balancePolicy.length() == 0 || balancePolicy.equals(BalancePolicyFactory.ROUNDROBIN_POLICY)) {
                    policy = null;
                } else {
                    // An unknown name brings back the previous name and policy, then throws, so no
                    // notification is sent.
                    policy = BalancePolicyFactory.get(balancePolicy);
                    if (policy == null) {
                        this.balancePolicy = oldValue;
                        policy = oldPolicy;
                        // Describes the policy that stays in effect, which is round-robin when the
                        // restored policy is null.
                        String policyDesc = (policy == null) ? BalancePolicyFactory.ROUNDROBIN_POLICY : policy.toString();
                        log.error("Web LoadBalance Policy " + balancePolicy + " Not Found, " + policyDesc + " policy will be taken");
                        throw new javax.management.MBeanException(new Exception("Web LoadBalance Policy " + balancePolicy + " Not Found"));
                    }
                    // State 1 means running. Only then is the new policy initialized here;
                    // otherwise startService initializes it.
                    if (getState() == 1) {
                        try {
                            policy.init(this);
                            policyInitialized = true;
                        } catch (BalancePolicyException e) {
                            this.balancePolicy = oldValue;
                            policy = oldPolicy;
                            log.error("Web LoadBalance Policy " + balancePolicy + " initialization Error, restore to " +
                                             oldPolicy + " policy", e);
                            throw new javax.management.MBeanException(e);
                        }
                    }
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
        sendAttributeChangeNotification("BalancePolicy", "java.lang.String", oldValue, balancePolicy);
    }


    public String getBalancePolicyClass() {
        return balancePolicyClass;
    }

    public void setBalancePolicyClass(String policyClass) throws javax.management.MBeanException {
        lock.writeLock().lock();
        String oldValue = balancePolicyClass;
        balancePolicyClass = policyClass;
        try {
            // The generated policy replaces any policy chosen by name. A BalancePolicyException
            // from generation or initialization brings back the old class name and is rethrown as
            // an MBeanException.
            policy = BalancePolicyFactory.generate(balancePolicyClass);
            if (getState() == 1) {
                policy.init(this);
                policyInitialized = true;
            }
        } catch (BalancePolicyException e) {
            balancePolicyClass = oldValue;
            log.error(e.getMessage(), e);
            throw new javax.management.MBeanException(e);
        } finally {
            lock.writeLock().unlock();
        }
        sendAttributeChangeNotification("BalancePolicyClass", "java.lang.String", oldValue, policyClass);
    }

    public String getLoadWeight() {
        lock.readLock().lock();
        try {
            return loadWeight;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Only a running load-weight policy is initialized again, and it receives this balancer,
     * through which it can read the new weight string.
     */
    public void setLoadWeight(String loadWeight) throws javax.management.MBeanException {
        String oldValue = this.loadWeight;
        this.loadWeight = loadWeight;
        lock.writeLock().lock();
        try {
            if (getState() == 1 && policy != null && policy instanceof LoadWeightBalancePolicy) {
                policy.init(this);
                policyInitialized = true;
            }
        } catch (BalancePolicyException e) {
            log.error(e.getMessage(), e);
            throw new javax.management.MBeanException(e);
        } finally {
            lock.writeLock().unlock();
        }
        sendAttributeChangeNotification("LoadWeight", "java.lang.String", oldValue, loadWeight);
    }

    public boolean getSessionStick() {
        return sessionStick;
    }

    public void setSessionStick(boolean newValue) {
        boolean oldValue = sessionStick;
        sessionStick = newValue;
        sendAttributeChangeNotification("SessionStick", "java.lang.Boolean", new Boolean(oldValue), new Boolean(newValue));
    }

// Service callbacks

    protected void initService() throws Exception {
        // When no service priority is configured, it defaults to "H".
        if (servicePriority == null)
            servicePriority = "H";
    }

    protected void startService() throws Exception
    {
        if (serverName == null)
            serverName = Config.getLocalHost();

        // Catching Throwable keeps the periodic schedule alive, because a task scheduled with
        // fixed delay stops repeating once a run throws.
        Runnable worker = new Runnable() {
			public void run() {
                try { tryBackends(); } catch (Throwable ex) { ex.printStackTrace(); }
            }
        };
        // An initial delay of zero makes the first probe pass run at once; each later pass starts
        // 10 seconds after the previous one ends.
        backendRetrier = Config.getTimer().scheduleWithFixedDelay(worker, 0, BACKEND_RETRY_INTERVAL, TimeUnit.MILLISECONDS);

        ServiceManager svcmgr = Config.getServiceManager();
        // Matches every endpoint registered with the service=LoadBalancer key property, whatever
        // its type.
        ObjectName pattern = new ObjectName("Endpoint:service=LoadBalancer,*");
        Set endpoints = svcmgr.queryServices(pattern, null);
        if (endpoints.isEmpty()) {
            ObjectName name;
            Endpoint endpoint;
            // A MUX endpoint is used when a muxer exists; otherwise a TCP endpoint listens on
            // serverPort.
            if (Muxer.getMuxer() != null) { // MUX is enabled
                name = new ObjectName("Endpoint:type=mux,service=" + SERVICE_NAME);
                endpoint = new MUXEndpoint();
            } else {
                name = new ObjectName("Endpoint:type=tcp,service=" + SERVICE_NAME);
                endpoint = new TCPEndpoint();
                ((TCPEndpoint)endpoint).setPort(getServerPort());
            }
            // The new instance is added to the query result so that the loop below starts it
            // together with any found endpoints.
            endpoints.add(svcmgr.registerService(endpoint, name));
            log.debug("Created default endpoint: " + name); 
        }

        Iterator iter = endpoints.iterator();
        while (iter.hasNext()) {
            ServiceInstance inst = (ServiceInstance)iter.next();
            ObjectName name = inst.getObjectName();
            Endpoint endpoint = (Endpoint)inst.getInstance();
            log.debug("Starting " + name);
            // The server is attached before start so that connections accepted by the endpoint
            // reach handleConnection.
            endpoint.setServer(this);
            endpoint.start();
        }

        connectionMgr.start();
        sessionMgr.start();
        // A policy set while the service was stopped was not initialized by its setter, so it is
        // initialized here. A failure is only logged and does not stop the start.
        if (policy != null && !policyInitialized) {
            try {
                policy.init(this);
                policyInitialized = true;
            } catch (BalancePolicyException e) {
                log.error("Web LoadBalance Policy " + policy + " initialization Error", e);
            }
        }
    }

    protected void stopService() throws Exception
    {
        // The reader and the reactor manager are created lazily, so they are shut down and set to
        // null here, and the getters create new ones after the next start.
        connectionMgr.stop();
        sessionMgr.stop();

        if (reader != null)
        {
            reader.shutdown();
            reader = null;
        }
        if (reactorManager != null)
        {
            reactorManager.shutdown();
            reactorManager = null;
        }
        if (backendRetrier != null) {
            // cancel(true) also interrupts a retry pass that is running at this moment.
            backendRetrier.cancel(true);
            backendRetrier = null;
        }

        // Each removal closes that backend's connections. The loop ends because removing the last
        // backend sets backendList to null.
        while (backendList != null)
            removeBackend(backendList);

        ServiceManager svcmgr = Config.getServiceManager();
        ObjectName pattern = new ObjectName("Endpoint:service=LoadBalancer,*");
        Set endpoints = svcmgr.queryServices(pattern, null);
        Iterator iter = endpoints.iterator();
        while (iter.hasNext()) {
            // Each endpoint is stopped in its own try block, so an exception from one endpoint
            // does not keep the others running.
            try {
                ServiceInstance inst = (ServiceInstance)iter.next();
                ObjectName name = inst.getObjectName();
                Endpoint endpoint = (Endpoint)inst.getInstance();
                log.debug("Stopping " + name);
                endpoint.setServer(null);
                endpoint.stop();
            }
            catch (Exception ex) {
            }
        }
    }

    /**
     * Uses the same running state 1 that the setters check before initializing a policy.
     */
    public boolean isStarted() {
        return getState() == 1;
    }

    /**
     * Delegates to the LoadBalancerConnectionManager created in the constructor.
     */
    public void handleConnection(Connection conn) {
        connectionMgr.handleConnection(conn);
    }

    /**
     * Looks up the session outside the lock, picks a connector under the read lock in three stages
     * (sticky, policy, round-robin), then forwards the request after releasing the lock.
     */
    void processRequest(MimeHeaders reqHeaders, LoadBalancerConnectorHandler handler) throws IOException
    {
        Backend first, cur = null;
        ACPConnector con = null;
        RemoteSession session = null;
        String sessionId = handler.getRequestedSessionId();

        if (sessionId != null) {
            session = getSessionMgr().getSession(sessionId);
        }
        lock.readLock().lock();
        try {
            // Connect to original backend server if it can
            if (sessionStick && session != null) {
                // Sticky stage: walks the ring once from the head and checks only live backends. A
                // failing getHostID marks that backend dead and the walk goes on.
                cur = first = backendList;
                if (cur != null) {
                    do {
                        if (cur.alive) {
                            try {
                                String hostID = cur.getHostID();
                                if (session.orignatorId.equals(hostID)) {
                                    con = cur.getConnector();
                                    cur.alive = true;
                                    session = null; // set as null to send previous session Id to next backend server
                                    log.debug("Route to original backend: " + cur + ", hostid=" + hostID);
                                    break;
                                }
                            } catch (IOException ex) {
                                cur.alive = false;
                            }
                        }
                    } while ((cur = cur.next) != first);
                }
            }

            // Runs only when stickiness did not produce a connector. A connector failure marks the
            // chosen backend dead and leaves con null, so round-robin follows; a policy exception
            // is only logged.
            if (con == null && policy != null) {
                try {
                    cur = policy.policy(backendList, this, handler);
                    try {
                        con = cur.getConnector();
                        cur.alive = true;
                        log.debug("Selected back-end server: " + cur);
                    } catch (IOException ex) {
                        cur.alive = false;
                    }
                } catch (BalancePolicyException e) {
                    log.error(e.getMessage(), e);
                }
            }

            if (con == null) {
                if (policy != null)
                    log.warning("Selecting back-end server with round-robin policy");
                if (backendList == null)
                    throw new IOException("Service unavailable");
                // round-robin policy
                cur = first = backendList = backendList.next;
                do {
                    if (cur.alive) {
                        try {
                            con = cur.getConnector();
                            cur.alive = true;
                            log.debug("Selected back-end server: " + cur);
                            break;
                        } catch (IOException ex) {
                            cur.alive = false;
                        }
                    }
                } while ((cur = backendList = backendList.next) != first);
            }
        } finally {
            lock.readLock().unlock();
        }
        // None of the three stages produced a connector, either because every backend is dead or
        // because each one failed to connect.
        if (con == null) {
            throw new IOException("Service unavailable");
        }
        try {
            // A non-null session here means the request did not reach the backend that created it,
            // so the stored id and data are sent along and the chosen backend can take the session
            // over.
            if (session != null) {
                // with session data, let's do the RPC
                con.processRequest(reqHeaders, session.id, session.data, handler);
            } else {
                // No session data yet.
                con.processRequest(reqHeaders, sessionId, null, handler);
            }
            // The connector goes back to the backend's pool only after a successful exchange. On
            // an IOException it is closed instead, and the exception reaches the caller.
            cur.returnConnector(con);
            // A session id reported by the backend is stored under the serving backend's host id,
            // which the sticky stage compares against on later requests.
            if (handler.getRemoteSessionId() != null) {
                sessionMgr.putSession(cur.getHostID(), handler.getRemoteSessionId(), handler.getRemoteSessionData());
            }
        } catch (IOException ex) {
            con.close();
            throw ex;
        }
    }

    /**
     * Links the backend just before the head, that is at the tail of the ring. Adding B to a ring
     * holding only A gives A→B→A with the head still A. backend.prev must read the old tail before
     * backendList.prev is overwritten.
     */
    private void addBackend(Backend backend) {
        lock.writeLock().lock();
        try {
            if (backendList == null) {
                backend.prev = backend.next = backend;
                backendList = backend;
                originalBackendList = backend; // remember first backend before update member
            }
            else {
                backend.next = backendList;
                backend.prev = backendList.prev;
                backendList.prev.next = backend;
                backendList.prev = backend;
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * A backend whose next points to itself is the only member, so the ring becomes empty.
     * Removing the head moves the head to its successor. The links are cleared and the connections
     * closed after the lock is released.
     */
    private void removeBackend(Backend backend) {
        lock.writeLock().lock();
        try {
            if (originalBackendList == backend)
                originalBackendList = null;
            if (backend.next == backend)
                backendList = null;
            else {
                if (backendList == backend)
                    backendList = backend.next;
                backend.prev.next = backend.next;
                backend.next.prev = backend.prev;
            }
        } finally {
            lock.writeLock().unlock();
        }
        backend.prev = backend.next = null;
        backend.close(); // Close all connections to backend
    }

    /**
     * Makes one pass around the ring under the read lock. Only dead backends are probed, by taking
     * a connector and returning it at once; success marks the backend alive again.
     */
    private void tryBackends() {
        lock.readLock().lock();
        try {
            if (backendList == null)
                return;
            Backend first, cur;
            cur = first = backendList;
            do
            {
                if (!cur.alive)
                {
                    try
                    {
                        ACPConnector conn = cur.getConnector();
                        cur.returnConnector(conn);
                        cur.alive = true;
                        log.debug("Activate back-end server: " + cur);
                    }
                    catch (IOException ex)
                    {
                        cur.alive = false;
                        log.debug("Ping back-end failed: " + cur);
                    }
                }
            } while ((cur = cur.next) != first);
        } finally {
            lock.readLock().unlock();
        }
    }

    public ConnectionManager getConnectionManager()
    {
        return connectionMgr;
    }

    /**
     * Creates and starts the reader on first use, checking again inside the monitor so that two
     * callers do not both create one. An IOException during creation or start makes this call
     * return null.
     */
    public HttpReaderThread getHttpReaderThread()
    {
        if (reader == null)
        {
            synchronized (this)
            {
                try
                {
                    if (reader == null)
                    {
                        reader = new HttpReaderThread(this);
                        reader.start();
                    }
                }
                catch (IOException ex) {
                    return null;
                }
            }
        }
        return reader;
    }

    /**
     * Uses the same lazy creation as the reader: it checks again under the monitor, starts the
     * manager once and returns null on an IOException.
     */
    public HttpReactorManager getHttpReactorManager()
    {
        if (reactorManager == null)
        {
            synchronized (this)
            {
                try
                {
                    if (reactorManager == null)
                    {
                        reactorManager = new HttpReactorManager(this);
                        reactorManager.start();
                    }
                }
                catch (IOException ex)
                {
                    return null;
                }
            }
        }
        return reactorManager;
    }

    public RemoteSessionManager getSessionMgr() {
        return sessionMgr;
    }

    /**
     * Moves the ring head forward by one backend without taking the lock, the same step
     * round-robin uses. The ring must not be empty.
     */
    public void next() {
        backendList = backendList.next;
    }

    public String getURIEncoding() {
        return encoding;
    }

    public String getLogFormat()
    {
        return logFormat;
    }
	
    public void setLogFormat(String newValue)
    {
        String oldValue = logFormat;
        logFormat = newValue;
        sendAttributeChangeNotification("LogFormat", "java.lang.String", oldValue, newValue);
    }
	
    public void setURIEncoding(String newValue) {
        String oldValue = encoding;
        encoding = newValue;
        sendAttributeChangeNotification("URIEncoding", "java.lang.String", oldValue, newValue);
    }

    /**
     * Called from setBackendServers while the write lock is held; the lock is reentrant, so
     * addBackend and removeBackend can take it again. Every Backend is created anew, so all old
     * connections are closed and every live flag is reset.
     */
    private void updateView() {
        if (backendServers == null)
            backendServers = "";
        // StringTokenizer skips empty entries between commas but does not trim spaces, so a space
        // around an entry stays part of the host.
        StringTokenizer toks = new StringTokenizer(backendServers, ",");
        int count = toks.countTokens();
        // Zero tokens can come from null, an empty string or commas only. In that case a warning
        // is logged and the current ring stays as it is.
        if (count == 0) {
            log.warning("No back-end servers defined");
            return;
        }
        while (backendList != null)
            removeBackend(backendList);

        for (int i = 0; i < count; i++) {
            // host[:port]
            String tok = toks.nextToken();
            // "a:8080,b" gives backend a on port 8080 and backend b on port 80, linked in that
            // order with a as the head. A port that is not a number makes parseInt throw
            // NumberFormatException.
            int pos = tok.indexOf(':');
            String host;
            int port;
            if (pos == -1) {
                host = tok;
                port = 80;
            } else {
                host = tok.substring(0, pos);
                port = Integer.parseInt(tok.substring(pos+1));
            }
            addBackend(new Backend(host, port));
        }
        // A running policy is initialized again so that it sees the new ring; a failure is only
        // logged.
        if (getState() == 1 && policy != null) {
            try {
                policy.init(this);
                policyInitialized = true;
            } catch (BalancePolicyException e) {
                log.error("Web LoadBalance Policy initialization Error", e);
            }
        }
    }

    /**
     * Returns the current head without locking; following next from it visits the whole ring once.
     */
    public Backend getBackendList() {
        return backendList;
    }

    /**
     * Return original backend server list before update member view.
     * Return null if the original backend member disappeared.
     */
    public Backend getOriginalBackendList() {
        // Because updateView empties the ring before adding, after a rebuild this is the first
        // entry of the new list.
        return originalBackendList;
    }

    /**
     * The balancer itself supplies the server configuration through its own attributes.
     */
    public ServerConfig getServerConfig() {
        return this;
    }
}
