/*
 * Implements the shared parts of session management and keeps a web module's sessions in memory,
 * in a concurrent map keyed by session id. createSession runs the checkForCreating hook and builds
 * the session through createSessionObject. That method picks a SIP or plain session, assigns a
 * generated id when none is given, then registers and counts the session. Afterwards createSession
 * fires the creating and created events. start and stop register and unregister the manager as a
 * JMX MBean, logging failures instead of throwing.
 */
package com.fensalor.web.session;

import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.deploy.runtime.WebModuleStats;
import com.fensalor.logging.Logger;
import com.fensalor.server.VMOptions;
import com.fensalor.web.container.WebContainer;
import com.fensalor.web.sip.SipResourceLoader;

import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public abstract class ManagerBase implements SessionManager, SessionManagerStatistics {
    /**
     * When set, JMX registration failures also print their stack traces.
     */
    protected static final boolean DEBUG = VMOptions.getDebug();
    protected Logger log;
    protected WebContainer container;
    protected SessionService service;
    protected IDGenerator idGenerator;
    protected String name;
    protected String mbeanName;

    public static final int SESSION_LIST_INIT_SIZE = 500;
    protected Map<String, Session> sessions = new ConcurrentHashMap<String, Session>(SESSION_LIST_INIT_SIZE);
    protected int maxSessionsInCache;
    protected boolean unlimited;

    protected ManagerBase(SessionService service, WebContainer container) {
        this.log = service.getLogger();
        this.container = container;
        this.service = service;
        this.idGenerator = new DefaultIDGenerator(service);

        // Captured once: a negative limit at construction makes the cache unlimited for this
        // manager's whole lifetime.
        this.unlimited = service.getMaxSessionsInCache() < 0;

        J2EEApplication app = container.getWebModule().getApplication();
        String appName = app.getName();
        if (appName == null) {
            appName = "";
        }
        // The name joins the application and module names with an underscore, so a null
        // application name and a module named shop give "_shop". The MBean name is built from it.
        name = appName + '_' + container.getWebModule().getName();
        mbeanName = "com.fensalor:Stats=SessionManager,name=" + name;
    }

    protected int getMaxSessionsInCache() {
        int ret = service.getMaxSessionsInCache();
        // A negative limit is accepted only if the manager began unlimited; otherwise the previous
        // value is kept. For example, 100 stays 100 after the service changes to -1, and a first
        // call that sees -1 returns 0.
        if (ret < 0 && !unlimited)
            log.warning("MaxSessionsInCache set to negative need restart!");
        else
            maxSessionsInCache = ret;
        return maxSessionsInCache;
    }

    /**
     * Loads new session instance.
     * 
     * @return the new session.
     */
    protected SessionImpl getNewSession(WebContainer container, String id) {
        if (container.getWebModule().isSip()) {
            try {
                // A failure to load the SIP session is logged, and null is returned.
                return SipResourceLoader.loadSipSession(container, id);
            } catch (Exception e) {
                log.error("error create SipSession", e);
            }
            return null;
        } else {
            return new SessionImpl(container, id);
        }
    }

    @Override
    public Session createSession(String id) {
        checkForCreating();
        Session session = createSessionObject(id);
        session.fireCreatingEvent();
        session.fireCreatedEvent(new SessionEventOption(true, true, false));
        return session;
    }

    protected void checkForCreating() {
    }

    @Override
    public Session createSessionObject(String id) {
        Session session = getNewSession(container, id);
        // A caller-supplied id is kept as is. A generated id must be set before add, because add
        // keys the map by getId.
        if (id == null) {
            id = idGenerator.generate();
            session.setId(id);
        }
        add(session);
        WebModuleStats stats = container.getStats();
        stats.addSessionCreateCount();
        return session;
    }

    @Override
    public Session getSession(String id) {
        Session session = findSession(id);
        // Invalid sessions stay in the map but are hidden here, while findSession still returns
        // them.
        if (session != null && session.isValid())
            return session;
        else
            return null;
    }

    public Session findSession(String id) {
        return this.sessions.get(id);
    }

    @Override
    public void add(Session session) {
        // A duplicate id replaces the earlier entry but still increments the module's session
        // count.
        sessions.put(session.getId(), session);
        container.getStats().addSessionCount();
    }

    @Override
    public boolean remove(Session session) {
        // Only the map entry is removed; module statistics are left unchanged.
        Session rst = this.sessions.remove(session.getId());
        return rst != null;
    }

    @Override
    public boolean isSessionIdValid(String id) {
        return getSession(id) != null;
    }

    @Override
    public Collection<Session> getActiveSessions() {
        // Returns a copy, so callers can iterate while the map changes; invalid sessions are
        // included.
        Collection<Session> s = new LinkedList<Session>();
        for (Session es : sessions.values()) {
            s.add(es);
        }
        return s;
    }

    @Override
    public void start() throws Exception {
        try {
            MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
            ObjectName objectName = new ObjectName(mbeanName);
            mBeanServer.registerMBean(this, objectName);
        } catch (Exception e) {
            log.warning("Register session manager " + name + " to JMX error: " + e.getMessage());
            if (DEBUG) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void stop() throws Exception {
        try {
            MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
            ObjectName objectName = new ObjectName(mbeanName);
            mBeanServer.unregisterMBean(objectName);
        } catch (Exception e) {
            log.warning("Unregister session manager " + name + " to JMX error: " + e.getMessage());
            if (DEBUG) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getActiveSessionsNumberInMemory() {
        // Counts every mapped session, whether valid or not.
        return sessions.size();
    }

    public WebContainer getWebContainer() {
        return container;
    }
}
