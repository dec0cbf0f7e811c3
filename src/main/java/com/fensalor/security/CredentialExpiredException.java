package com.fensalor.security;

/**
 * This exception is thrown when the caller credential has expired.
 *
 */

public class CredentialExpiredException extends AuthenticationException {
    /**
     * Carries no message; the String form below supplies one.
     */
    public CredentialExpiredException() {}

    public CredentialExpiredException(String msg) {
	super(msg);
    }
}
