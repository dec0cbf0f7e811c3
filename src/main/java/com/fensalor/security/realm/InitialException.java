package com.fensalor.security.realm;

/**
 * A realm provider could not be set up from its configuration.
 */
public class InitialException extends Exception {
    /**
     * The message becomes the cause's toString, or null if there is no cause.
     */
    public InitialException(Throwable cause) {
        super(cause);
    }
}
