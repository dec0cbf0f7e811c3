package com.fensalor.security;

/**
 * An AccountDisabledException is thrown when a user tries to login to 
 * an account that is disabled.
 *
 */

public class AccountDisabledException extends AuthenticationException {
    /**
     * Carries no message; the String form below supplies one.
     */
    public AccountDisabledException() {}

    public AccountDisabledException(String msg) {
	super(msg);
    }
}
