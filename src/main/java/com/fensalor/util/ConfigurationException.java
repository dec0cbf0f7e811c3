package com.fensalor.util;

/**
 * A component could not be configured.
 */
public class ConfigurationException extends Exception {

    public ConfigurationException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public ConfigurationException(String message, Exception cause) {
        super(message, cause);
    }
}
