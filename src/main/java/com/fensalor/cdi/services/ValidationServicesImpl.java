package com.fensalor.cdi.services;

import com.fensalor.org.jboss.weld.validation.spi.ValidationServices;

import javax.validation.Validation;
import javax.validation.ValidatorFactory;

/**
 * Gives Weld's built-in validator beans the default Bean Validation factory, built on first use.
 */
public class ValidationServicesImpl implements ValidationServices {
	private ValidatorFactory factory;

	@Override
	public synchronized ValidatorFactory getDefaultValidatorFactory() {
		// Built lazily under the lock, so all threads share one factory.
		if (factory == null) {
			factory = Validation.buildDefaultValidatorFactory();
		}
		return factory;
	}

	@Override
	public synchronized void cleanup() {
		if (factory != null) {
			// Closed and cleared, so a later call builds a new factory.
			factory.close();
			factory = null;
		}
	}
}
