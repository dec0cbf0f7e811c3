/*
 * Checked exception for rejected administrative requests; Security.checkPasswordComplexity raises
 * it with a localized message.
 */
package com.fensalor.security;

public class SecurityAdminException extends Exception {
    public SecurityAdminException() {
    }

    public SecurityAdminException(String msg) {
	super(msg);
    }
}
