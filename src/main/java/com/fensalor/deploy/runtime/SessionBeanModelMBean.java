/*
 * Extends EJBModelMBean with two long getters: a method-ready count and a passive count.
 */
package com.fensalor.deploy.runtime;

public interface SessionBeanModelMBean extends EJBModelMBean {
	long getMethodReadyCount();
	long getPassiveCount();
}
