package com.fensalor.security;

/**
 * An AlreadyAuthenticatedException is thrown when an already authenticated
 * caller tries to authenticate again.
 *
 */

public class AlreadyAuthenticatedException extends AuthenticationException {
    /**
     * Carries no message; the String form below supplies one.
     */
    public AlreadyAuthenticatedException() {}

    public AlreadyAuthenticatedException(String msg) {
	super(msg);
    }
}
