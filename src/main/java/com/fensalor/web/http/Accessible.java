package com.fensalor.web.http;

/**
 * Something whose idle time is watched: access() marks it used, and the timeout (ms, 0 = none)
 * tells how long it may stay idle.
 */
public interface Accessible {

    void access();

    /**
     * Compared with getTimeout() to decide whether the object has been idle too long.
     */
    long getLastAccess();

    long getTimeout();

    void setTimeout(long timeout);
}
