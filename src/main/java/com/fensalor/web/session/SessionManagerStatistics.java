package com.fensalor.web.session;

import javax.management.MXBean;

/**
 * The statistics a session manager shows under "com.fensalor:Stats=SessionManager,name=...".
 */
@MXBean
public interface SessionManagerStatistics {
    /**
     * The manager name, also the name key of the object name above.
     */
    String getName();

    int getActiveSessionsNumberInMemory();

    /** Milliseconds the last purge of expired sessions in the store took. */
    long getLastExternalInvalidatingTime();

    /** Milliseconds the last swap-out or expiry of sessions over the cache limit took. */
    long getLastSwapOrExpiringTime();
}
