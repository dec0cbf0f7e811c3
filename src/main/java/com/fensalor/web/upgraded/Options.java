/*
 * Reads tuning values for upgraded connections from JVM system properties and falls back to the
 * default strings. Each getter parses on every call, so a changed property is seen on the next
 * call, and a non-numeric value throws NumberFormatException.
 */
package com.fensalor.web.upgraded;

public final class Options {
    private Options() {
    }

    public static final String OPTION_MAX_IDLE_TIME_IN_SEC =
        "com.fensalor.web.upgraded.connection_max_idle_time_in_sec";
    public static final String DEFAULT_MAX_IDLE_TIME_IN_SEC = "1200";

    public static final String OPTION_BUFFER_SIZE = "com.fensalor.web.upgraded.connection_buffer_size";
    public static final String DEFAULT_BUFFER_SIZE = "1024";

    public static final String OPTION_BUFFER_POOL_INIT_SIZE = "com.fensalor.web.upgraded.connection_buffer_pool_init_size";
    public static final String DEFAULT_BUFFER_POOL_INIT_SIZE = "20";

    static int getMaxIdleTimeInSec() {
        return Integer.parseInt(System.getProperty(OPTION_MAX_IDLE_TIME_IN_SEC, DEFAULT_MAX_IDLE_TIME_IN_SEC));
    }

    /**
     * With the default of 1200 seconds this returns 1,200,000. The poller uses it both as the idle
     * limit for each connection and as the limit after which the poller shuts itself down.
     */
    static long getMaxIdleTimeInMillis() {
        return getMaxIdleTimeInSec() * 1000;
    }

    static int getBufferSize() {
        return Integer.parseInt(System.getProperty(OPTION_BUFFER_SIZE, DEFAULT_BUFFER_SIZE));
    }

    static int getBufferPoolInitSize() {
        return Integer.parseInt(System.getProperty(OPTION_BUFFER_POOL_INIT_SIZE, DEFAULT_BUFFER_POOL_INIT_SIZE));
    }

}
