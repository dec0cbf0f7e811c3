package com.fensalor.web.session;

import java.io.IOException;

import javax.servlet.http.HttpSession;

/**
 * An HTTP session as the managers and the container handle it.
 */
public interface Session extends HttpSession {
    /**
     * Only the id changes; the events for the change come from fireIDChangedEvent.
     */
    void setId(String id);

    /**
     * False once the session is invalidated or destroyed.
     */
    boolean isValid();

    /** Whether the session has been idle longer than its maximum inactive interval. */
    boolean expire();

    /** The time (ms) after which the session expires unless accessed again. */
    long getExpireTime();

    /** Invalidates the session; removeInMem false keeps it in the manager's memory. */
    void invalidate(boolean removeInMem);

    /** A request starts using the session. */
    void access();

    /** A request using the session ends; its state is handed to the manager. */
    void endAccess();

    /**
     * True between access and endAccess while sessions stay until their requests complete; such a
     * session is not expired.
     */
    boolean hasUnfinishedRequests();

    /** Ends the session in this context only: attributes unbound, removed from the manager. */
    void destroy();

    boolean isSwapped();

    void setSwapped(boolean swapped);

    /**
     * The state as bytes, read back by importState.
     */
    byte[] exportState() throws IOException;

    /**
     * Imports without comparing application versions.
     */
    void importState(byte[] data) throws IOException;

    /** Imports the state; false (nothing imported) when it was written by another version. */
    boolean importStateWithAppVersion(byte[] data, String appVersion) throws IOException;

    String getAppVersion();

    /** Sets (null: removes) an attribute without events, for changes made elsewhere. */
    void setAttributeValue(String name, Object value);

    /**
     * Announces a session being created to the other contexts and the cluster, not to local
     * listeners.
     */
    void fireCreatingEvent();

    void fireCreatedEvent(SessionEventOption option);

    void fireDestroyedEvent(SessionEventOption option);

    void fireIDChangedEvent(String newId, String oldId, SessionEventOption option);

    /**
     * Tells attribute values that are HttpSessionActivationListener that the session is about to
     * be stored away.
     */
    void fireWillPassivateEvent();

    void fireDidActivateEvent();
}
