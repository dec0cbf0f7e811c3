package com.fensalor.management;

import javax.management.ObjectName;

/**
 * Management interface common to all JSR-77 managed objects.
 */
public interface J2EEManagedObjectMBean {
    /**
     * The object name of this managed object, as a string.
     */
    String getObjectName();

    /**
     * The value given for the name key of the default object name.
     */
    String getName();

    /**
     * The object name of the logical parent, or null.
     */
    ObjectName getParent();
}
