/*
 * Builds each web container's session manager, preferring the manager of a running session store
 * service over a DefaultSessionManager, and records it by name under a weak reference so the
 * cluster RPC methods can find it again without keeping it alive. Session stores are opened lazily
 * per name and closed, after an optional compaction, when the service stops. Session ids and the
 * host id come from one lazily built SecureRandom. The underscore-prefixed methods apply changes
 * sent by other members, most of them setting SessionImpl's applying flag around the change and
 * clearing it in a finally block.
 */
package com.fensalor.web.session;

import com.fensalor.cluster.ClusterService;
import com.fensalor.cluster.spi.ClusterManager;
import com.fensalor.server.Config;
import com.fensalor.server.VMOptions;
import com.fensalor.service.Service;
import com.fensalor.web.container.WebContainer;
import com.fensalor.web.sip.SipResourceLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * The "HttpSession" service: creates the session managers of the web containers (through the
 * registered session store service, if any), hands out session ids and stores, and applies the
 * session changes other cluster members send (RPC id "HttpSession").
 */
public class SessionService extends Service implements SessionServiceMBean {
    public static final String SERVICE_NAME = "HttpSession";
    /**
     * Built once from SERVICE_NAME; getObjectName returns it, and getInstance uses it to look this
     * service up in Config.
     */
    public static final ObjectName OBJECT_NAME = createServiceName(SERVICE_NAME);

    /**
     * The string attributes below hold one of these constant names, and the enum getters turn them
     * back with valueOf.
     */
    public enum SessionCreationPolicyOnMax {
        NotAllow, ExpireOld, SwapOutOld, Override
    }

    /** A generated session id. */
    public static final class SessionId {
        private final String id;

        SessionId(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * In minutes, as the setter's parameter name says.
     */
    private int defaultSessionTimeout = 30;
    private int maxSessionsInCache = -1;
    /**
     * In seconds, like the swap check interval below.
     */
    private int sessionInvalidateCheckInterval = 60;
    private int sessionSwapCheckInterval = 60;
    private boolean distributable;
    private boolean replicable;
    private boolean sessionStick = true;
    private boolean persisteSession;
    private boolean destorySessionOnApplicationStop = true;
    /**
     * Always an exact constant name: the default comes from name(), and the setter normalizes its
     * input through valueOf.
     */
    private String sessionCreationPolicyOnMax = SessionCreationPolicyOnMax.NotAllow.name();
    private String backgroundPolicyOfOverrideOnMax = SessionCreationPolicyOnMax.ExpireOld.name();
    private boolean anycasting;

    /**
     * Keyed by store name; filled by getStore and emptied entry by entry by stopSessionStore.
     */
    private final Map<String, SessionStore> stores = new ConcurrentHashMap<String, SessionStore>();
    /**
     * Keyed by manager.getName(). Once a manager is no longer referenced elsewhere it can be
     * garbage-collected; its entry stays, but manager() then returns null and the RPC methods
     * ignore that application.
     */
    private final Map<String, WeakReference<SessionManager>> managers = new ConcurrentHashMap<String, WeakReference<SessionManager>>();
    /**
     * Volatile so the double-checked locking in getRandom publishes a fully built instance.
     */
    private volatile SecureRandom random;
    /**
     * Generated once on first request in getHostID, under that method's lock.
     */
    private String hostID;
    /**
     * Null when no cluster manager exists; then no RPC handler is registered and stopService skips
     * unregistering.
     */
    private ClusterManager clusterManager;

    public SessionService() {
        super(SERVICE_NAME);
    }

    protected ObjectName getObjectName(MBeanServer server, ObjectName name) {
        return OBJECT_NAME;
    }

    public static SessionService getInstance() {
        return (SessionService) Config.getService(OBJECT_NAME);
    }

    protected void startService() throws Exception {
        // Registers this object as RPC handler under SERVICE_NAME, the same name stopService
        // unregisters.
        clusterManager = ClusterService.getClusterManager();
        if (clusterManager != null) {
            clusterManager.registerRPCHandler(SERVICE_NAME, this);
        }
    }

    protected void stopService() throws Exception {
        if (clusterManager != null) {
            clusterManager.unregisterRPCHandler(SERVICE_NAME, this);
            clusterManager = null;
        }
        // Iterates a snapshot of the names, since stopSessionStore removes each entry from the
        // map.
        for (String name : new ArrayList<String>(stores.keySet())) {
            stopSessionStore(name, true);
        }
    }

    // ---------------------------------------------------------------- managers and stores

    private SessionStoreService getStoreService() {
        Object s = Config.getService(SessionStoreService.OBJECT_NAME);
        // Only a store service whose state is 1 counts; otherwise null is returned and callers
        // fall back to the behaviour without a store.
        if (s instanceof SessionStoreService && ((SessionStoreService) s).getState() == 1) {
            return (SessionStoreService) s;
        }
        return null;
    }

    /**
     * The manager of a container: the one of the session store service if one runs, else a
     * DefaultSessionManager; wrapped for SIP modules.
     */
    public SessionManager createSessionManager(WebContainer container) {
        SessionStoreService storeService = getStoreService();
        SessionManager manager = storeService != null ? storeService.getSessionManager(this, container)
                : new DefaultSessionManager(this, container);
        // If wrapping a SIP module's manager fails, the error is logged and the unwrapped manager
        // is used.
        if (container.getWebModule().isSip()) {
            try {
                manager = SipResourceLoader.loadSipSessionManager(manager);
            } catch (Exception ex) {
                log.error("error create SipSessionManager", ex);
            }
        }
        // Registered under the name of the final, possibly wrapped, manager; a second manager with
        // the same name replaces the earlier entry.
        managers.put(manager.getName(), new WeakReference<SessionManager>(manager));
        return manager;
    }

    public boolean useStore() {
        return getStoreService() != null;
    }

    /**
     * The store with the given name, opened on first use; null without a store service or when
     * it cannot be opened.
     */
    public SessionStore getStore(String name) {
        // Lock-free fast path; the lock is taken only when the store is not open yet.
        SessionStore store = stores.get(name);
        if (store == null) {
            SessionStoreService storeService = getStoreService();
            if (storeService == null) {
                return null;
            }
            synchronized (stores) {
                // Checked again under the lock so two threads asking for the same name cannot both
                // open it.
                store = stores.get(name);
                if (store == null) {
                    try {
                        // When opening fails nothing is stored and null is returned, so a later
                        // call tries again.
                        store = storeService.getSessionStore(name);
                        stores.put(name, store);
                    } catch (IOException ex) {
                        log.error("Cannot open session store " + name, ex);
                    }
                }
            }
        }
        return store;
    }

    /**
     * Closes a store. It is compacted first under the "max file size" strategy, or when the
     * server stops under the "shutdown" strategy.
     */
    public void stopSessionStore(String name, boolean serverStopping) {
        // Removed before closing so getStore no longer hands it out; a null or unknown name does
        // nothing.
        SessionStore store = name == null ? null : stores.remove(name);
        if (store == null) {
            return;
        }
        SessionStoreService storeService = getStoreService();
        try {
            // A failed refresh is only logged; the store is still closed below.
            if (storeService != null && (storeService.isMaxFileSizeStrategy()
                    || (serverStopping && storeService.isShutDownStrategy()))) {
                store.refresh();
            }
        } catch (IOException ex) {
            log.warning("Rebuild session store " + name + " failed: " + ex);
        }
        try {
            store.close();
        } catch (IOException ex) {
            log.warning("Close session store " + name + " failed: " + ex);
        }
    }

    /**
     * 128 random bits as 32 upper-case hex digits. The random source follows
     * "fensalor.uuid.secure.random.algorithm|provider" options when given.
     */
    public SessionId generateSessionId() {
        // 16 random bytes become 32 hex digits; for example a byte of -1 gives "FF".
        byte[] b = new byte[16];
        getRandom().nextBytes(b);
        return new SessionId(toHex(b));
    }

    /** Identifies this server to a load balancer (sticky sessions). */
    public synchronized String getHostID() {
        if (hostID == null) {
            // 8 bytes, so the host id is 16 hex digits, generated once per service instance.
            byte[] b = new byte[8];
            getRandom().nextBytes(b);
            hostID = toHex(b);
        }
        return hostID;
    }

    private SecureRandom getRandom() {
        SecureRandom r = random;
        if (r == null) {
            synchronized (this) {
                // Read again under the lock, since another thread may have built the instance
                // meanwhile.
                if ((r = random) == null) {
                    String alg = VMOptions.getUuidSecureRandomAlgorithm();
                    String provider = VMOptions.getUuidSecureRandomProvider();
                    try {
                        // No algorithm gives the default SecureRandom; an algorithm alone uses
                        // getInstance(alg); both use getInstance(alg, provider). Any failure, such
                        // as an unknown algorithm or provider, logs a warning and falls back to
                        // the default.
                        r = alg == null ? new SecureRandom()
                                : provider == null ? SecureRandom.getInstance(alg) : SecureRandom.getInstance(alg, provider);
                    } catch (Exception ex) {
                        log.warning("Cannot create SecureRandom " + alg + ": " + ex);
                        r = new SecureRandom();
                    }
                    // Assigned only after construction, so readers of the volatile field never see
                    // a half-built instance.
                    random = r;
                }
            }
        }
        return r;
    }

    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            // High nibble, then low nibble, each masked with 0xF so sign extension cannot leak in.
            // Example: byte -91 (0xA5) gives 10, written "A", then 5, written "5", so "A5".
            sb.append(Character.toUpperCase(Character.forDigit((x >> 4) & 0xF, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(x & 0xF, 16)));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- cluster RPCs

    private SessionManager manager(String app) {
        // Null when no manager was registered under that name or it has been collected.
        WeakReference<SessionManager> ref = managers.get(app);
        return ref == null ? null : ref.get();
    }

    /** The session in memory, without counting an access. */
    private static Session lookup(SessionManager m, String id) {
        // For a ManagerBase the sessions map is read directly, so a session is found even when
        // getSession, which returns only valid sessions, would return null.
        if (m instanceof ManagerBase) {
            return ((ManagerBase) m).sessions.get(id);
        }
        return m.getSession(id);
    }

    /** Sessions of the manager: count, then (id, state) pairs. */
    public byte[] _getDistributedSessions(String app) throws IOException {
        // Null tells the caller this member has no manager for that application.
        SessionManager m = manager(app);
        if (m == null) {
            return null;
        }
        List<Session> list = new ArrayList<Session>();
        // Invalid sessions are dropped first, so the count written below matches the entries that
        // follow.
        for (Session s : m.getActiveSessions()) {
            if (s.isValid()) {
                list.add(s);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: an int count, then for each session its UTF id, an int state length and the
        // state bytes. _setDistributedSessions reads the fields in the same order.
        out.writeInt(list.size());
        for (Session s : list) {
            byte[] state = s.exportState();
            out.writeUTF(s.getId());
            out.writeInt(state.length);
            out.write(state);
        }
        out.flush();
        return bytes.toByteArray();
    }

    /** Also called locally with the sessions fetched from another member. */
    public void _setDistributedSessions(String app, byte[] data) {
        SessionManager m = manager(app);
        if (m == null || data == null) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // The flag covers the whole import and is cleared in the finally block even when reading
        // fails.
        SessionImpl.setApplying(true);
        try {
            // Reads as many entries as the count says; an IOException, for example from truncated
            // data, stops the import, but sessions imported before it keep their new state.
            for (int n = in.readInt(); n > 0; n--) {
                String id = in.readUTF();
                byte[] state = new byte[in.readInt()];
                in.readFully(state);
                // An existing session is updated in place; otherwise it is created through
                // createSessionObject, which sends no events.
                Session s = lookup(m, id);
                if (s == null) {
                    s = m.createSessionObject(id);
                }
                s.importState(state);
            }
        } catch (IOException ex) {
            log.error("Cannot import the sessions of " + app, ex);
        } finally {
            SessionImpl.setApplying(false);
        }
    }

    public void _createDistributedSession(String app, String id) {
        SessionManager m = manager(app);
        // Skipped when the manager is gone or the id already exists, so a repeated create message
        // does not fire the creation events twice.
        if (m == null || lookup(m, id) != null) {
            return;
        }
        SessionImpl.setApplying(true);
        try {
            // createSessionObject sends no events, so the creation event is fired here explicitly.
            m.createSessionObject(id).fireCreatedEvent(new SessionEventOption(true, false, false));
        } finally {
            SessionImpl.setApplying(false);
        }
    }

    public void _removeDistributedSession(String app, String id) {
        SessionManager m = manager(app);
        Session s = m == null ? null : lookup(m, id);
        // Unknown sessions and sessions that are already invalid are ignored.
        if (s == null || !s.isValid()) {
            return;
        }
        SessionImpl.setApplying(true);
        try {
            // The destroyed event is fired before destroy, while the session is still intact.
            s.fireDestroyedEvent(new SessionEventOption(true, false, false));
            s.destroy();
        } finally {
            SessionImpl.setApplying(false);
        }
    }

    public void _updateDistributedSession(String app, String id, String name, byte[] value)
            throws IOException, ClassNotFoundException {
        SessionManager m = manager(app);
        Session s = m == null ? null : lookup(m, id);
        if (s == null) {
            return;
        }
        // The servlet context is cast to WebContainer to get the application's class loader.
        final ClassLoader cl = ((WebContainer) s.getServletContext()).getClassLoader();
        // Classes are resolved through the application's class loader first, so its own attribute
        // types deserialize; names it cannot load fall back to the stream's default resolution.
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(value)) {
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                try {
                    return Class.forName(desc.getName(), false, cl);
                } catch (ClassNotFoundException ex) {
                    return super.resolveClass(desc);
                }
            }
        };
        s.setAttributeValue(name, in.readObject());
    }

    public void _changeDistributedSessionID(String app, String newId, String oldId) {
        SessionManager m = manager(app);
        Session s = m == null ? null : lookup(m, oldId);
        if (s == null) {
            return;
        }
        SessionImpl.setApplying(true);
        try {
            // The session is removed under its old id, renamed, then added again, so the manager's
            // lookup by id reflects the new id; adding before setId would register the old id
            // again.
            m.remove(s);
            s.setId(newId);
            m.add(s);
            s.fireIDChangedEvent(newId, oldId, new SessionEventOption(true, false, false));
        } finally {
            SessionImpl.setApplying(false);
        }
    }

    /**
     * Create-or-update for one session's full state, like a single entry of the bulk import.
     */
    public void _setDistributedSession(String app, String id, byte[] state) throws IOException {
        SessionManager m = manager(app);
        if (m == null) {
            return;
        }
        SessionImpl.setApplying(true);
        try {
            Session s = lookup(m, id);
            if (s == null) {
                s = m.createSessionObject(id);
            }
            s.importState(state);
        } finally {
            SessionImpl.setApplying(false);
        }
    }

    public void _accessDistributedSession(String app, String id) {
        SessionManager m = manager(app);
        Session s = m == null ? null : lookup(m, id);
        // Only a SessionImpl can be marked as accessed; a missing session or any other type is
        // ignored.
        if (s instanceof SessionImpl) {
            ((SessionImpl) s).accessed();
        }
    }

    // ---------------------------------------------------------------- attributes

    public SessionCreationPolicyOnMax getSessionCreationPolicyOnMaxEnum() {
        // valueOf cannot fail here, because the field only ever holds a constant name.
        return SessionCreationPolicyOnMax.valueOf(sessionCreationPolicyOnMax);
    }

    public SessionCreationPolicyOnMax getBackgroundPolicyOfOverrideOnMaxEnum() {
        return SessionCreationPolicyOnMax.valueOf(backgroundPolicyOfOverrideOnMax);
    }

    public int getDefaultSessionTimeout() {
        return defaultSessionTimeout;
    }

    public void setDefaultSessionTimeout(int minutes) {
        int old = defaultSessionTimeout;
        defaultSessionTimeout = minutes;
        // The notification carries both the old and the new value.
        sendAttributeChangeNotification("DefaultSessionTimeout", "java.lang.Integer", old, minutes);
    }

    public int getMaxSessionsInCache() {
        return maxSessionsInCache;
    }

    public void setMaxSessionsInCache(int maxSessions) {
        int old = maxSessionsInCache;
        maxSessionsInCache = maxSessions;
        sendAttributeChangeNotification("MaxSessionsInCache", "java.lang.Integer", old, maxSessions);
    }

    public int getSessionInvalidateCheckInterval() {
        return sessionInvalidateCheckInterval;
    }

    public void setSessionInvalidateCheckInterval(int sec) {
        int old = sessionInvalidateCheckInterval;
        sessionInvalidateCheckInterval = sec;
        sendAttributeChangeNotification("SessionInvalidateCheckInterval", "java.lang.Integer", old, sec);
    }

    public int getSessionSwapCheckInterval() {
        return sessionSwapCheckInterval;
    }

    public void setSessionSwapCheckInterval(int sec) {
        int old = sessionSwapCheckInterval;
        sessionSwapCheckInterval = sec;
        sendAttributeChangeNotification("SessionSwapCheckInterval", "java.lang.Integer", old, sec);
    }

    public boolean getDistributable() {
        return distributable;
    }

    public void setDistributable(boolean value) {
        boolean old = distributable;
        distributable = value;
        sendAttributeChangeNotification("Distributable", "java.lang.Boolean", old, value);
    }

    public boolean getReplicable() {
        return replicable;
    }

    public void setReplicable(boolean value) {
        boolean old = replicable;
        replicable = value;
        sendAttributeChangeNotification("Replicable", "java.lang.Boolean", old, value);
    }

    public boolean getSessionStick() {
        return sessionStick;
    }

    public void setSessionStick(boolean value) {
        boolean old = sessionStick;
        sessionStick = value;
        sendAttributeChangeNotification("SessionStick", "java.lang.Boolean", old, value);
    }

    public boolean getPersisteSession() {
        return persisteSession;
    }

    public void setPersisteSession(boolean value) {
        boolean old = persisteSession;
        persisteSession = value;
        sendAttributeChangeNotification("PersisteSession", "java.lang.Boolean", old, value);
    }

    public boolean getDestorySessionOnApplicationStop() {
        return destorySessionOnApplicationStop;
    }

    public void setDestorySessionOnApplicationStop(boolean value) {
        boolean old = destorySessionOnApplicationStop;
        destorySessionOnApplicationStop = value;
        sendAttributeChangeNotification("DestorySessionOnApplicationStop", "java.lang.Boolean", old, value);
    }

    public String getSessionCreationPolicyOnMax() {
        return sessionCreationPolicyOnMax;
    }

    /** One of NotAllow, ExpireOld, SwapOutOld, Override. */
    public void setSessionCreationPolicyOnMax(String value) {
        String old = sessionCreationPolicyOnMax;
        // valueOf is case-sensitive: an unknown name throws IllegalArgumentException and null
        // throws NullPointerException, in both cases before the field changes or a notification is
        // sent.
        sessionCreationPolicyOnMax = SessionCreationPolicyOnMax.valueOf(value).name();
        sendAttributeChangeNotification("SessionCreationPolicyOnMax", "java.lang.String", old, value);
    }

    public String getBackgroundPolicyOfOverrideOnMax() {
        return backgroundPolicyOfOverrideOnMax;
    }

    /** ExpireOld or SwapOutOld: how sessions over the limit are trimmed under Override. */
    public void setBackgroundPolicyOfOverrideOnMax(String value) {
        String old = backgroundPolicyOfOverrideOnMax;
        // Validated the same way, against all four constant names.
        backgroundPolicyOfOverrideOnMax = SessionCreationPolicyOnMax.valueOf(value).name();
        sendAttributeChangeNotification("BackgroundPolicyOfOverrideOnMax", "java.lang.String", old, value);
    }

    public boolean getAnycasting() {
        return anycasting;
    }

    public void setAnycasting(boolean v) {
        boolean old = anycasting;
        anycasting = v;
        sendAttributeChangeNotification("Anycasting", "java.lang.Boolean", old, v);
    }
}
