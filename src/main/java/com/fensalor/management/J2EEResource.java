package com.fensalor.management;

import javax.management.ObjectName;

/**
 * Base of the managed objects that stand for resources of the server (JNDI, JTA, ...).
 */
public abstract class J2EEResource extends J2EEManagedObject implements J2EEResourceMBean {
    /**
     * parent may be null, and then the default name carries no parent keys.
     */
    public J2EEResource(String j2eeType, String name, ObjectName parent) {
        super(j2eeType, name, parent);
    }
}
