/*
 * Reuses iiopURLContextFactory unchanged, under the name JNDI's scheme lookup expects for
 * corbaname.
 */
package com.fensalor.naming.jndi.url.corbaname;

import com.fensalor.naming.jndi.url.iiop.iiopURLContextFactory;

public final class corbanameURLContextFactory extends iiopURLContextFactory {}
