/*
 * Holds one session's times, timeout and attributes, and reports each change in three directions.
 * The application's listeners are told through the container's EventBroadcaster, the other
 * contexts of a global session through fireGlobal, and the cluster through fireCluster. The
 * APPLYING thread-local stops these paths from echoing: fireGlobal sets it while it calls the
 * other contexts, and setApplying sets it while changes from elsewhere are applied, so any cluster
 * or global event raised on that thread is dropped. A request brackets its use of the session with
 * access and endAccess, and endAccess hands the session to the SessionManager. exportState writes
 * the fields in the same order that importStateWithAppVersion reads them.
 */
package com.fensalor.web.session;

import com.fensalor.deploy.runtime.WebModuleStats;
import com.fensalor.server.VMOptions;
import com.fensalor.util.serializers.ObjectInput;
import com.fensalor.util.serializers.ObjectOutput;
import com.fensalor.util.serializers.Serializer;
import com.fensalor.util.serializers.SerializerFactory;
import com.fensalor.web.container.ClusterSessionEvent;
import com.fensalor.web.container.ClusterSessionEvent.CLUSTER_SESSION_EVENT_TYPE;
import com.fensalor.web.container.ClusterSessionListener;
import com.fensalor.web.container.EventBroadcaster;
import com.fensalor.web.container.GlobalSessionEvent;
import com.fensalor.web.container.GlobalSessionEvent.GLOBAL_SESSION_EVENT_TYPE;
import com.fensalor.web.container.GlobalSessionListener;
import com.fensalor.web.container.WebContainer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;
import javax.servlet.http.HttpSessionEvent;

/**
 * The HTTP session of a web container. Changes made here are also sent to the other contexts of
 * a global session and, for a clustered container, to the cluster; changes arriving from there
 * are applied without being sent on again.
 */
public class SessionImpl implements Session {
    /** Set while events from elsewhere are applied on this thread, so they are not sent on. */
    private static final ThreadLocal<Boolean> APPLYING = new ThreadLocal<Boolean>();

    /**
     * Supplies the timeout, stats, logger, serializer, class loader, session manager and event
     * targets; it is also the ServletContext this session reports.
     */
    protected final WebContainer container;
    private volatile String id;
    private long creationTime;
    /**
     * lastAccessedTime is the start of the previous access and thisAccessedTime the latest one.
     * access, accessed and endAccess each move the latest into last before reading the clock.
     */
    private volatile long lastAccessedTime;
    private volatile long thisAccessedTime;
    /**
     * In seconds; zero or below means the session never expires (see getExpireTime).
     */
    private volatile int maxInactiveInterval;
    private volatile boolean isNew = true;
    private volatile boolean valid = true;
    private boolean swapped;
    private String appVersion;
    // set by access, cleared by the next endAccess
    private volatile boolean accessing;
    /**
     * Set once invalidate begins and never cleared, so a listener that calls invalidate again
     * returns early instead of firing the events twice.
     */
    private volatile boolean invalidating;
    /**
     * A ConcurrentHashMap rejects null keys and values, so getAttribute, setAttribute and
     * removeAttribute deal with null before they touch it.
     */
    private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
    private Object evictionToken;

    public SessionImpl(WebContainer container, String id) {
        this.container = container;
        this.id = id;
        // All three times start out equal, so before the first access getLastAccessedTime returns
        // the creation time.
        creationTime = lastAccessedTime = thisAccessedTime = System.currentTimeMillis();
        int minutes = container.getWebModule().getSessionTimeout();
        // A negative module timeout is replaced by the service default, or by 30 when no service
        // instance exists. The value is in minutes, so 20 becomes 1200 seconds below.
        if (minutes < 0) {
            SessionService service = SessionService.getInstance();
            minutes = service != null ? service.getDefaultSessionTimeout() : 30;
        }
        maxInactiveInterval = minutes * 60;
        // Kept so that importStateWithAppVersion can refuse state written under a different object
        // version.
        appVersion = container.getWebModule().getApplication().getObjectVersion();
    }

    // ---------------------------------------------------------------- HttpSession

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getCreationTime() {
        checkValid();
        return creationTime;
    }

    public long getLastAccessedTime() {
        checkValid();
        return lastAccessedTime;
    }

    public ServletContext getServletContext() {
        return container;
    }

    /**
     * Neither checks validity nor sends the change to the cluster or to global contexts;
     * getExpireTime uses the new value at once.
     */
    public void setMaxInactiveInterval(int interval) {
        maxInactiveInterval = interval;
    }

    public int getMaxInactiveInterval() {
        return maxInactiveInterval;
    }

    @Deprecated
    public HttpSessionContext getSessionContext() {
        return null;
    }

    public Object getAttribute(String name) {
        checkValid();
        // A null name returns null before reaching the map.
        return name == null ? null : attributes.get(name);
    }

    @Deprecated
    public Object getValue(String name) {
        return getAttribute(name);
    }

    public Enumeration<String> getAttributeNames() {
        checkValid();
        // The names are copied, so later changes to the attributes do not affect the enumeration.
        return Collections.enumeration(new ArrayList<String>(attributes.keySet()));
    }

    @Deprecated
    public String[] getValueNames() {
        checkValid();
        return attributes.keySet().toArray(new String[0]);
    }

    public void setAttribute(String name, Object value) {
        if (name == null) {
            throw new IllegalArgumentException("Attribute name is null");
        }
        // A null value means removal, and this is decided before checkValid; removeAttribute then
        // checks validity itself.
        if (value == null) {
            removeAttribute(name);
            return;
        }
        checkValid();
        // valueBound runs before the put, so the listener is told before the value is in the map.
        if (value instanceof HttpSessionBindingListener) {
            ((HttpSessionBindingListener) value).valueBound(new HttpSessionBindingEvent(this, name, value));
        }
        Object old = attributes.put(name, value);
        // The old value is unbound only when it is a different object. Setting the same instance
        // again calls valueBound again but not valueUnbound.
        if (old != null && old != value && old instanceof HttpSessionBindingListener) {
            ((HttpSessionBindingListener) old).valueUnbound(new HttpSessionBindingEvent(this, name, old));
        }
        EventBroadcaster b = container.getEventBroadcaster();
        if (b != null) {
            // Passes 0 with the new value when the name was unbound before, and 2 with the old
            // value when it replaced one; unbound passes 1.
            b.fireSessionAttributeEvent(this, old == null ? 0 : 2, name, old == null ? value : old);
        }
        // The cluster and the global contexts always get the new value, including on replacement.
        fireCluster(new ClusterSessionEvent(CLUSTER_SESSION_EVENT_TYPE.ATTRIBUTE_CHANGED, id, name, value));
        fireGlobal(new GlobalSessionEvent(GLOBAL_SESSION_EVENT_TYPE.ATTRIBUTE_CHANGED, id, name, value));
    }

    @Deprecated
    public void putValue(String name, Object value) {
        setAttribute(name, value);
    }

    public void removeAttribute(String name) {
        // Validity is checked before the null test here, so removing from an invalid session
        // throws even for a null name.
        checkValid();
        if (name == null) {
            return;
        }
        Object old = attributes.remove(name);
        // Nothing is fired when the name was not bound.
        if (old != null) {
            unbound(name, old);
            fireCluster(new ClusterSessionEvent(CLUSTER_SESSION_EVENT_TYPE.ATTRIBUTE_CHANGED, id, name, null));
            fireGlobal(new GlobalSessionEvent(GLOBAL_SESSION_EVENT_TYPE.ATTRIBUTE_CHANGED, id, name, null));
        }
    }

    @Deprecated
    public void removeValue(String name) {
        removeAttribute(name);
    }

    /**
     * Shared by removeAttribute and destroy: the value's own binding listener is told first, then
     * the application's attribute listeners.
     */
    private void unbound(String name, Object old) {
        if (old instanceof HttpSessionBindingListener) {
            ((HttpSessionBindingListener) old).valueUnbound(new HttpSessionBindingEvent(this, name, old));
        }
        EventBroadcaster b = container.getEventBroadcaster();
        if (b != null) {
            b.fireSessionAttributeEvent(this, 1, name, old);
        }
    }

    public boolean isNew() {
        checkValid();
        return isNew;
    }

    public void invalidate() {
        invalidate(true);
    }

    /**
     * The listeners (here and in the other contexts of a global session) are told first, while
     * the attributes are still there; then the session ends everywhere.
     */
    public void invalidate(boolean removeInMem) {
        checkValid();
        if (invalidating) {
            return; // called again from a listener
        }
        // Set before any listener runs, so a reentrant call returns at the check above.
        invalidating = true;
        try {
            // The session's own listeners and the global contexts hear DESTROYED. The cluster is
            // left out of this option but gets DESTROYING on the next line.
            fireDestroyedEvent(new SessionEventOption(true, true, false));
            fireCluster(new ClusterSessionEvent(CLUSTER_SESSION_EVENT_TYPE.DESTROYING, id));
            fireGlobal(new GlobalSessionEvent(GLOBAL_SESSION_EVENT_TYPE.DESTROYING, id));
        } finally {
            // The finally block counts and destroys the session even when a listener throws; the
            // listener's exception still propagates afterwards.
            WebModuleStats stats = container.getStats();
            if (stats != null) {
                stats.addSessionInvalidateCount();
            }
            destroy(removeInMem);
        }
    }

    // ---------------------------------------------------------------- Session

    public boolean isValid() {
        return valid;
    }

    private void checkValid() {
        if (!valid) {
            throw new IllegalStateException("Session " + id + " has been invalidated");
        }
    }

    public long getExpireTime() {
        int max = maxInactiveInterval;
        // Seconds are converted to milliseconds in long arithmetic: an access at 1000 ms with 1800
        // s gives 1801000. Zero or a negative interval gives Long.MAX_VALUE, so expire is never
        // true.
        return max <= 0 ? Long.MAX_VALUE : thisAccessedTime + max * 1000L;
    }

    public boolean expire() {
        return System.currentTimeMillis() > getExpireTime();
    }

    /**
     * Called when a request starts. accessing stays true until endAccess, and the cluster and
     * global contexts are told about the access.
     */
    public void access() {
        lastAccessedTime = thisAccessedTime;
        thisAccessedTime = System.currentTimeMillis();
        accessing = true;
        WebModuleStats stats = container.getStats();
        if (stats != null) {
            stats.addSessionAccessCount();
        }
        fireCluster(new ClusterSessionEvent(CLUSTER_SESSION_EVENT_TYPE.ACCESS, id));
        fireGlobal(new GlobalSessionEvent(GLOBAL_SESSION_EVENT_TYPE.ACCESS, id));
    }

    /** An access seen on another cluster member: only the times move. */
    void accessed() {
        lastAccessedTime = thisAccessedTime;
        thisAccessedTime = System.currentTimeMillis();
    }

    public void endAccess() {
        // After the first endAccess, isNew is false. The state goes to the manager only while the
        // session is valid, so a session invalidated during the request is not stored again.
        isNew = false;
        lastAccessedTime = thisAccessedTime;
        thisAccessedTime = System.currentTimeMillis();
        accessing = false;
        SessionManager manager = container.getSessionManager();
        if (valid && manager != null) {
            manager.updateSessionState(this);
        }
    }

    /**
     * With "fensalor.http.session.stay.until.request.complete" (default) a session is not
     * expired between an access and the end of the access that follows it.
     */
    public boolean hasUnfinishedRequests() {
        return VMOptions.doesHttpSessionStay() && accessing;
    }

    public void destroy() {
        destroy(true);
    }

    private void destroy(boolean removeInMem) {
        // A second destroy returns here. valid turns false before any unbinding, so a listener
        // that calls getAttribute or removeAttribute on this session gets an
        // IllegalStateException.
        if (!valid) {
            return;
        }
        valid = false;
        try {
            // Works over a copy of the names, so removing entries cannot disturb the loop. An
            // unbinding listener that throws is logged, and the remaining attributes are still
            // unbound.
            for (String name : new ArrayList<String>(attributes.keySet())) {
                Object old = attributes.remove(name);
                if (old != null) {
                    try {
                        unbound(name, old);
                    } catch (RuntimeException ex) {
                        container.getLogger().error("Error unbinding session attribute " + name, ex);
                    }
                }
            }
        } finally {
            // Runs even if unbinding fails: the manager gets removeInMem and releases the session,
            // and the session count goes down.
            SessionManager manager = container.getSessionManager();
            if (manager != null) {
                manager.releaseSession(this, removeInMem);
            }
            WebModuleStats stats = container.getStats();
            if (stats != null) {
                stats.removeSessionCount();
            }
        }
    }

    public boolean isSwapped() {
        return swapped;
    }

    public void setSwapped(boolean swapped) {
        this.swapped = swapped;
    }

    public Object getEvictionToken() {
        return evictionToken;
    }

    public void setEvictionToken(Object token) {
        this.evictionToken = token;
    }

    public String getAppVersion() {
        return appVersion;
    }

    /**
     * Skips checkValid, the binding listeners and all events, so a change applied here is never
     * sent back out.
     */
    public void setAttributeValue(String name, Object value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    // ---------------------------------------------------------------- state

    private Serializer serializer() {
        Serializer s = container.getSerializer();
        // Falls back to the default serializer when the container has none.
        return s != null ? s : SerializerFactory.getDefaultSerializer();
    }

    /**
     * Attributes whose values cannot be serialized are left out when
     * "fensalor.session.support.non.serializable.object" is set; otherwise they fail the export.
     */
    public byte[] exportState() throws IOException {
        Serializer s = serializer();
        List<Map.Entry<String, Object>> entries = new ArrayList<Map.Entry<String, Object>>();
        for (Map.Entry<String, Object> e : attributes.entrySet()) {
            // A value is kept when it is Serializable or when the serializer can handle other
            // objects.
            if (e.getValue() instanceof Serializable || s.isSupportNoneSerializable()) {
                entries.add(e);
            } else if (!VMOptions.sessionSupportNonSerializableObject()) {
                throw new NotSerializableException("Session attribute " + e.getKey() + ": "
                        + e.getValue().getClass().getName());
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutput out = s.serialize(bytes);
        // importStateWithAppVersion reads the fields in this exact order, so changing one side
        // without the other makes stored sessions unreadable.
        out.writeUTF(id);
        out.writeLong(creationTime);
        out.writeLong(lastAccessedTime);
        out.writeLong(thisAccessedTime);
        out.writeInt(maxInactiveInterval);
        out.writeBool(isNew);
        out.writeBool(valid);
        // The flag and an empty string stand in for a null appVersion, because writeUTF is always
        // given a non-null string; on import a false flag maps back to null.
        out.writeBool(appVersion != null);
        out.writeUTF(appVersion == null ? "" : appVersion);
        // The count covers only the kept entries, not the whole map.
        out.writeInt(entries.size());
        for (Map.Entry<String, Object> e : entries) {
            out.writeUTF(e.getKey());
            out.writeObject(e.getValue());
        }
        out.flush();
        return bytes.toByteArray();
    }

    public void importState(byte[] data) throws IOException {
        importStateWithAppVersion(data, null, false);
    }

    public boolean importStateWithAppVersion(byte[] data, String version) throws IOException {
        return importStateWithAppVersion(data, version, true);
    }

    private boolean importStateWithAppVersion(byte[] data, String version, boolean check) throws IOException {
        Thread t = Thread.currentThread();
        ClassLoader old = t.getContextClassLoader();
        // The context class loader is switched to the container's while reading, and the finally
        // block restores the previous one even when reading fails.
        t.setContextClassLoader(container.getClassLoader());
        try {
            ObjectInput in = serializer().deserialize(new ByteArrayInputStream(data));
            String sid = in.readUTF();
            long created = in.readLong();
            long last = in.readLong();
            long current = in.readLong();
            int max = in.readInt();
            boolean fresh = in.readBool();
            boolean isValid = in.readBool();
            boolean hasVersion = in.readBool();
            String v = in.readUTF();
            String storedVersion = hasVersion ? v : null;
            // With check set, the state is refused when the versions differ. Two nulls match, but
            // a stored null does not match version "2". Nothing has been changed when false is
            // returned.
            if (check && (storedVersion == null ? version != null : !storedVersion.equals(version))) {
                return false;
            }
            // Everything is read into locals and a new map first, so a read error leaves this
            // session unchanged.
            Map<String, Object> attrs = new ConcurrentHashMap<String, Object>();
            for (int n = in.readInt(); n > 0; n--) {
                String name = in.readUTF();
                Object value = in.readObject();
                // Null values are skipped because the ConcurrentHashMap cannot hold them.
                if (value != null) {
                    attrs.put(name, value);
                }
            }
            // id and valid are taken from the data as well, so an import can change the session's
            // id or make it invalid.
            id = sid;
            creationTime = created;
            lastAccessedTime = last;
            thisAccessedTime = current;
            maxInactiveInterval = max;
            isNew = fresh;
            valid = isValid;
            appVersion = storedVersion;
            attributes.clear();
            attributes.putAll(attrs);
            return true;
        } catch (ClassNotFoundException ex) {
            // A missing attribute class becomes an IOException with the original exception as its
            // cause.
            throw new IOException(ex);
        } finally {
            t.setContextClassLoader(old);
        }
    }

    // ---------------------------------------------------------------- events

    public void fireCreatingEvent() {
        // Only the cluster and the global contexts are told here; the application's listeners hear
        // about creation through fireCreatedEvent.
        fireCluster(new ClusterSessionEvent(CLUSTER_SESSION_EVENT_TYPE.CREATING, id));
        fireGlobal(new GlobalSessionEvent(GLOBAL_SESSION_EVENT_TYPE.CREATING, id));
    }

    public void fireCreatedEvent(SessionEventOption option) {
        if (option.isNotifyListeners()) {
            EventBroadcaster b = container.getEventBroadcaster();
            if (b != null) {
                b.fireSessionCreatedEvent(this);
            }
        }
        if (option.isNotifyGlobal()) {
            fireGlobal(new GlobalSessionEvent(GLOBAL_SESSION_EVENT_TYPE.CREATED, id));
        }
    }

    public void fireDestroyedEvent(SessionEventOption option) {
        if (option.isNotifyListeners()) {
            EventBroadcaster b = container.getEventBroadcaster();
            if (b != null) {
                b.fireSessionDestroyedEvent(this);
            }
        }
        if (option.isNotifyGlobal()) {
            fireGlobal(new GlobalSessionEvent(GLOBAL_SESSION_EVENT_TYPE.DESTROYED, id));
        }
        if (option.isNotifyCluster()) {
            fireCluster(new ClusterSessionEvent(CLUSTER_SESSION_EVENT_TYPE.DESTROYING, id));
        }
    }

    public void fireIDChangedEvent(String newId, String oldId, SessionEventOption option) {
        if (option.isNotifyListeners()) {
            EventBroadcaster b = container.getEventBroadcaster();
            if (b != null) {
                b.fireSessionIdChangedEvent(this, oldId);
            }
        }
        if (option.isNotifyGlobal()) {
            fireGlobal(new GlobalSessionEvent(GLOBAL_SESSION_EVENT_TYPE.ID_CHANGED, oldId, newId));
        }
        if (option.isNotifyCluster()) {
            fireCluster(new ClusterSessionEvent(CLUSTER_SESSION_EVENT_TYPE.ID_CHANGED, oldId, newId));
        }
    }

    public void fireWillPassivateEvent() {
        HttpSessionEvent e = new HttpSessionEvent(this);
        // values() reads the live map, so attributes that a listener changes during the loop may
        // or may not be visited.
        for (Object value : attributes.values()) {
            if (value instanceof HttpSessionActivationListener) {
                ((HttpSessionActivationListener) value).sessionWillPassivate(e);
            }
        }
    }

    public void fireDidActivateEvent() {
        HttpSessionEvent e = new HttpSessionEvent(this);
        for (Object value : attributes.values()) {
            if (value instanceof HttpSessionActivationListener) {
                ((HttpSessionActivationListener) value).sessionDidActivate(e);
            }
        }
    }

    private void fireCluster(ClusterSessionEvent event) {
        // Skipped while changes from elsewhere are being applied, so a change received from the
        // cluster or another context is not sent back out.
        if (APPLYING.get() != null || !container.isClustered()) {
            return;
        }
        ClusterSessionListener l = container.getClusterSessionListener();
        if (l != null) {
            l.handleEvent(event);
        }
    }

    private void fireGlobal(GlobalSessionEvent event) {
        if (APPLYING.get() != null || !container.isGlobalSession()) {
            return;
        }
        // Kept set during the loop, so changes a listener makes on this thread are not sent on
        // again. Because the check above returns early when the flag is already set, this remove
        // never clears a flag set by setApplying.
        APPLYING.set(Boolean.TRUE);
        try {
            for (GlobalSessionListener l : container.getVirtualHost().getGlobalSessionListeners(container.getBaseContext())) {
                // The container is one of the listeners itself and is skipped, so the event does
                // not come back to this context.
                if (l != container) {
                    try {
                        // A context that fails is logged, and the remaining contexts still get the
                        // event.
                        l.handleEvent(event);
                    } catch (RuntimeException ex) {
                        container.getLogger().warning("Global session event " + event.getType() + " for " + id
                                + " failed in " + l.getListeningContext() + ": " + ex);
                    }
                }
            }
        } finally {
            APPLYING.remove();
        }
    }

    /** Marks this thread as applying changes that came from elsewhere (see SessionService). */
    static void setApplying(boolean applying) {
        // A true left set drops every later cluster and global event on this thread, so each true
        // needs a matching false.
        if (applying) {
            APPLYING.set(Boolean.TRUE);
        } else {
            APPLYING.remove();
        }
    }
}
