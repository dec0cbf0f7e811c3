package com.fensalor.management;

/**
 * Management interface of a JSR-77 resource.
 */
public interface J2EEResourceMBean extends J2EEManagedObjectMBean {
}
