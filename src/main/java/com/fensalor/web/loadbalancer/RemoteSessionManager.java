/*
 * Caches backend session data in a map plus an LRU list between two sentinel nodes, with the most
 * recently used entry right after lruHead. Entries above the cache limit are written to the
 * "sessions" SessionStore and read back on a cache miss. start must run first: it builds the list,
 * opens the store and schedules the two reapers. One reaper invalidates sessions idle over an
 * hour; the other swaps the oldest entries out beyond 1024. The manager monitor guards the map and
 * list, each reaper serializes on its own mutex, and a session's monitor guards its time and
 * serialization.
 */
package com.fensalor.web.loadbalancer;

import com.fensalor.logging.Logger;
import com.fensalor.server.Config;
import com.fensalor.util.Utils;
import com.fensalor.web.session.SessionStore;
import com.fensalor.web.session.SessionStoreService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

//
// A cache of sessions with LRU and swap-out-of-memory capabilities
//
final class RemoteSessionManager {
    private LoadBalancer balancer;
    private Logger log;

    private SessionStore store;

    // session lrucache
    private Map<String, RemoteSession> cache;
    /**
     * The sentinels hold no data; the list is empty when lruHead.next is lruTail.
     */
    private RemoteSession lruHead; // guardian of LRU list
    private RemoteSession lruTail; // guardian of LRU list

    // invalidate reaper
    private Object invalidateMutex = new Object();
    private ScheduledFuture invalidateReaper;
    /**
     * Counts reaper runs so that the store's expired entries are purged on every tenth run.
     */
    private int invalidateCount; // invalidate expired sessions periodically

    // swap reaper
    private Object swapMutex = new Object();
    private ScheduledFuture swapReaper;

    // config
    private static final long SESSION_TIMEOUT_INTERVAL = 3600000; // = 3600 sec = 1 hour
    private static final int MAX_SESSIONS_IN_CACHE = 1024;
    private static final long INVALIDATE_CHECK_INTERVAL = 60000; // = 60 sec
    private static final long SWAP_CHECK_INTERVAL = 30000; // = 30 sec

    RemoteSessionManager(LoadBalancer balancer) {
        this.balancer = balancer;
        this.log = balancer.getLogger();
    }

    void start() throws Exception {
        cache = Utils.newMap();

        // initialize the LRU list
        lruHead = new RemoteSession(this);
        lruTail = new RemoteSession(this);
        lruHead.next = lruTail;
        lruTail.prev = lruHead;

        // fire up session store
        SessionStoreService sss = (SessionStoreService)Config.getService(SessionStoreService.OBJECT_NAME);
        store = sss.getSessionStore("sessions");

        // start invalidate reaper
        Runnable worker = new Runnable() {
                public void run() {
                    try {
                        doInvalidate();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            };
        // Initial delay 0, so the first check runs as soon as the timer schedules it.
        invalidateReaper = Config.getTimer().scheduleAtFixedRate(worker, 0,
                                    INVALIDATE_CHECK_INTERVAL, TimeUnit.MILLISECONDS);

        // start swap reaper
        Runnable worker1 = new Runnable() {
                public void run() {
                    try {
                        doSwap(MAX_SESSIONS_IN_CACHE);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            };
        swapReaper = Config.getTimer().scheduleAtFixedRate(worker1, 0,
                                    SWAP_CHECK_INTERVAL, TimeUnit.MILLISECONDS);
    }

    void stop() {
        if (invalidateReaper != null) {
            // cancel(true) interrupts a reaper that is running at that moment.
            invalidateReaper.cancel(true);
            invalidateReaper = null;
        }
        if (swapReaper != null) {
            swapReaper.cancel(true);
            swapReaper = null;
        }
        // Sessions are written out before the store is closed; afterwards the map and list are
        // null, so the manager needs start again before use.
        saveAllSessions();
        try {
            store.close();
        } catch (IOException ex) {
            log.error(ex.getMessage(), ex);
        }

        cache = null;
        lruHead = null;
        lruTail = null;
    }

    // get the session
    RemoteSession getSession(String id) {
        RemoteSession session;
        synchronized (this) {
            session = cache.get(id);
            if (session == null) {
                // On a miss the store is tried, and swapSessionIn adds a loaded session to the map
                // itself; re-entering this monitor is allowed.
                session = swapSessionIn(id);
            }

            if (session != null) {
                // Moves the session to the most recent position so the reapers pick it last.
                session.insertAfter(lruHead);
            }
        }
        if (session != null) {
            // The access time is updated under the session's own lock, outside the manager lock.
            session.access();
        }

        return session;
    }

    // put the session
    RemoteSession putSession(String hostId, String id, byte[] data) {
        RemoteSession session;
        boolean trim = false;
        synchronized (this) {
            session = cache.get(id);
            if (session != null) {
                // An existing session gets new contents in place, without moving in the LRU list.
                session.orignatorId = hostId;
                session.data = data;
            } else {
                // The cache can grow between timer runs. Once it holds more than 5120 sessions, it
                // is trimmed back to 1024 after the new session is added.
                trim = cache.size() > MAX_SESSIONS_IN_CACHE * 5;

                session = new RemoteSession(this);
                session.id = id;
                session.orignatorId = hostId;
                session.data = data;

                cache.put(id, session);
                session.insertAfter(lruHead);
            }
        }
        // doSwap runs outside the manager lock because it takes swapMutex before this monitor;
        // calling it while holding this monitor would reverse that order.
        if (trim) {
            doSwap(MAX_SESSIONS_IN_CACHE);
        }
        return session;
    }

    synchronized void destroySession(RemoteSession session) {
        if (session.isValid()) {
            cache.remove(session.id);
            session.remove(); // remove from LRU list
            // A session loaded from the store is flagged swapped, so its stored copy is deleted as
            // well.
            if (session.swapped) {
                try {
                    store.removeSessionData(session.id);
                } catch (IOException ex) {
                    reportError(ex);
                }
            }
        }
    }

    // invalidate the expired sessions
    private synchronized List<RemoteSession> computeInvalidateList() {
        long currentTime = System.currentTimeMillis();
        List<RemoteSession> result = Utils.newList();
        // Walks from the oldest entry toward the newest.
        RemoteSession s = lruTail.prev;
        while (s != lruHead) {
            // A session last accessed 3,700,000 ms ago exceeds 3,600,000 and is listed.
            if (currentTime  - s.lastAccessedTime > SESSION_TIMEOUT_INTERVAL) {
                result.add(s);
            }
            s = s.prev;
        }
        return result;
    }

    private void doInvalidate() {
        synchronized (invalidateMutex) {
            // The list is built under the manager lock and invalidated after it is released; each
            // invalidate takes the session lock and then, through destroySession, the manager
            // lock.
            List<RemoteSession> v = computeInvalidateList();
            int count = v.size();

            for (int i = 0; i < count; i++) {
                RemoteSession session = v.get(i);
                session.invalidate();
            }

            if (count != 0) log.debug("Invalidated " + count + " sessions");

            invalidateCount++;
            // With a 60-second period, the tenth run comes about every 10 minutes.
            if (invalidateCount >= 10) { // remove expired sessions from the store about once every 10 minutes.
                try {
                    store.removeExpiredSessions();
                } catch (IOException ex) {
                    reportError(ex);
                }
                invalidateCount = 0;
            }
        }
    }

    // swap some sessions out of memory
    private synchronized List<RemoteSession> computeSwapList(int maxSessionsInCache) {
        // With 1030 cached sessions and a limit of 1024, the 6 oldest are listed; doSwap(0) lists
        // all of them.
        int count = cache.size() - maxSessionsInCache;
        if (count <= 0) {
            return null;
        }

        List<RemoteSession> result = Utils.newList(count);
        RemoteSession s = lruTail.prev;
        for (int i = 0; i < count; i++) {
            result.add(s);
            s = s.prev;
        }
        return result;
    }

    private void doSwap(int maxSessionsInCache) {
        synchronized (swapMutex) {
            List<RemoteSession> v = computeSwapList(maxSessionsInCache);
            if (v == null) {
                return;
            }

            int count = v.size();
            for (int i = 0; i < count; i++) {
                RemoteSession session = v.get(i);
                swapSessionOut(session);
            }

            if (count != 0) log.debug("Swapped " + count + " session out");
        }
    }

    private RemoteSession swapSessionIn(String id) {
        RemoteSession session = null;
        try {
            byte[] data =store.loadSessionData(id);
            if (data == null) {
                return null;
            }
            session = new RemoteSession(this);
            deserializeSessionData(session, data);
            // Marks that the store may hold a copy of this session, which destroySession then
            // deletes.
            session.swapped = true;
        } catch (IOException ex) {
            reportError(ex);
            return null;
        }

        synchronized (this) {
            cache.put(id, session);
            session.insertAfter(lruHead);
        }
        return session;
    }

    private void swapSessionOut(RemoteSession session) {
        // The session is unlinked under the lock, but the store write happens outside it. If the
        // write fails, the error is logged and the session is put back at the old end of the list.
        synchronized (this) {
            cache.remove(session.id);
            session.remove(); // remove from LRU list
        }
        try {
           byte[] data = serializeSessionData(session);
           // The stored copy expires one hour after the last access, so removeExpiredSessions can
           // drop it.
           long expiryTime = session.lastAccessedTime + SESSION_TIMEOUT_INTERVAL;
           store.storeSessionData(session.id, expiryTime, data);
        } catch (IOException ex) {
            reportError(ex);
            synchronized (this) {
                // The session is put back only if it was not invalidated and no entry with the
                // same id was added meanwhile; it goes just before lruTail, the oldest position.
                if (session.isValid() && !cache.containsKey(session.id)) {
                    cache.put(session.id, session);
                    session.insertAfter(lruTail.prev);
                }
            }
        }
    }

    byte[] serializeSessionData(RemoteSession session) throws IOException {
        // Holding the session's lock keeps its fields from changing mid-write, for example the
        // access time set by access.
        synchronized (session) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);

            session.writeExternal(out);
            out.flush();
            return bos.toByteArray();
        }
    }

     void deserializeSessionData(RemoteSession session, byte[] data) throws IOException {
        synchronized (session) {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bis);

            session.readExternal(in);
        }
    }

    /**
     * doSwap(0) moves every cached session out to the store. Not synchronized: doSwap takes
     * swapMutex before the manager lock.
     */
    void saveAllSessions() {
        // swap all out to the store
        doSwap(0);
    }

    // report errors
    void reportError(Throwable ex) {
        // Only the exception's text is logged, without a stack trace.
        log.error(ex.toString());
    }
}
