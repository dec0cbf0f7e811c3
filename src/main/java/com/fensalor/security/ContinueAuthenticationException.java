package com.fensalor.security;

/**
 * This exception is thrown when the given authentication attemp failed
 * but the caller can retry the authentication later.
 *
 */

public class ContinueAuthenticationException extends AuthenticationException {
    /**
     * This field is separate from Throwable's own cause; callers read it through
     * getCausedByException.
     */
    private AuthenticationException cause;
    /**
     * Stored as given, with no range check.
     */
    private int retriesLeft;

    public ContinueAuthenticationException(AuthenticationException cause,
					   int retriesLeft) {
        this.cause = cause;
        this.retriesLeft = retriesLeft;
    }

    public AuthenticationException getCausedByException() {
	return cause;
    }

    public int getRetriesLeft() {
	return retriesLeft;
    }
}
