package com.fensalor.cdi.services;

import com.fensalor.org.jboss.weld.security.spi.SecurityServices;
import com.fensalor.security.Security;

import java.security.Principal;

/**
 * Gives Weld's built-in Principal bean the caller of the current thread.
 */
public class SecurityServicesImpl implements SecurityServices {

	@Override
	public Principal getPrincipal() {
		// Read on each call, so the result follows the caller of the current thread.
		return Security.getCurrentUser();
	}

	@Override
	public void cleanup() {
	}
}
