package com.fensalor.security;

/**
 * Base of the login failures; sent back to the client over the "auth" protocol.
 */
public class AuthenticationException extends Exception {
    /**
     * Fixed so that instances serialized by other builds still deserialize.
     */
    private static final long serialVersionUID = 6160232186326473517L;

    public AuthenticationException() {
    }

    public AuthenticationException(String msg) {
        super(msg);
    }
}
