package com.fensalor.naming.jndi.url.iiopname;

import com.fensalor.naming.jndi.url.iiop.iiopURLContextFactory;

/**
 * Handles iiopname URLs exactly as iiop URLs are handled.
 */
public final class iiopnameURLContextFactory extends iiopURLContextFactory {}
