package com.fensalor.security;

/**
 * A FailedAuthenticationException is thrown when an authentication
 * attempt failed and the caller cannot retry the authentication.
 *
 */

public class FailedAuthenticationException extends AuthenticationException {
    private int failCount;
    private boolean locking;

    /**
     * This form and the String form leave failCount at 0 and locking false.
     */
    public FailedAuthenticationException() {}

    public FailedAuthenticationException(int failCount, boolean locking) {
	// For example, "failed logins: 3"; when locking is true the count is left out of the message.
	super(locking ? "account locked" : "failed logins: " + failCount);
	this.failCount = failCount;
	this.locking = locking;
    }

    public int getFailCount() {
	return failCount;
    }

    public boolean isLocking() {
	return locking;
    }

    public FailedAuthenticationException(String msg) {
	super(msg);
    }
}
