/*
 * A checked exception for domain operations. One constructor adds the related name to the front of
 * the message.
 */
package com.fensalor.domain;

public class DomainCoreException extends Exception {

	private static final long serialVersionUID = -425896547854121255L;

	public DomainCoreException() {
		super();
	}

	public DomainCoreException(String message) {
		super(message);
	}

	public DomainCoreException(String message, String name) {
            // Example: message "not found" with name "s1" gives "[name: s1]: not found".
            super("[name: " + name + "]: " + message);
	}
	
	public DomainCoreException(String message, Throwable ex) {
            super(message, ex);
	}
}
