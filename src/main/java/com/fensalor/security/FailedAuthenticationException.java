package com.fensalor.security;

/**
 * A FailedAuthenticationException is thrown when an authentication
 * attempt failed and the caller cannot retry the authentication.
 *
 */

public class FailedAuthenticationException extends AuthenticationException {
    public FailedAuthenticationException() {}

    public FailedAuthenticationException(String msg) {
	super(msg);
    }
}
