package com.fensalor.security.realm;

import com.fensalor.management.J2EEManagedObjectMBean;

/**
 * Management view of a security realm.
 */
public interface SecurityRealmMBean extends J2EEManagedObjectMBean {
    String getRealmName();

    /**
     * Does nothing on a realm that has already started.
     */
    void start() throws Exception;
}
