package com.fensalor.server;

/**
 * Product name and version of this server.
 */
public final class Version {
    public static final String PRODUCT = "Fensalor Application Server";

    public static final String VERSION = "9.0";

    public static final String BUILD_VERSION = "1.0-SNAPSHOT";

    public static final String BUILD_TIME = "";

    /**
     * Holds constants only, so no instance is ever created.
     */
    private Version() {
    }
}
