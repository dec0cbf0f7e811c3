package com.fensalor.management;

/**
 * The MBean interface of the JSR-77 J2EEDomain object.
 */
public interface J2EEDomainMBean extends J2EEManagedObjectMBean {
    /**
     * Returns the Names of the J2EEServer objects of this domain.
     */
    String[] getServers();
}
