package com.fensalor.web.session;

import java.util.Collection;

/**
 * Keeps the HTTP sessions of one web module.
 */
public interface SessionManager {
    /** Creates a session (a new id when id is null) and sends its creation events. */
    Session createSession(String id);

    /** Creates and adds a session object without sending events. */
    Session createSessionObject(String id);

    /** The valid session with the id, or null. */
    Session getSession(String id);

    /**
     * SessionService takes a session out, changes its id, then adds it back, so add files the
     * session under the id it has at call time.
     */
    void add(Session session);

    boolean remove(Session session);

    boolean isSessionIdValid(String id);

    Collection<Session> getActiveSessions();

    void start() throws Exception;

    void stop() throws Exception;

    String getName();

    boolean isClustered();

    void releaseSession(String id);

    void releaseSession(Session session);

    void releaseSession(Session session, boolean removeInMem);

    void releaseAllSession();

    /** Gives the session a new id; false when that failed. */
    boolean changeSessionId(Session session);

    /** Called when a request using the session ends. */
    void updateSessionState(Session session);

    int getActiveSessionsNumberInMemory();

    long getLastExternalInvalidatingTime();

    long getLastSwapOrExpiringTime();
}
