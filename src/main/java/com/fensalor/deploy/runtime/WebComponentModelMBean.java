package com.fensalor.deploy.runtime;

import com.fensalor.management.J2EEManagedObjectMBean;

/**
 * Management view of a servlet or filter.
 */
public interface WebComponentModelMBean extends J2EEManagedObjectMBean {
    /**
     * The only attributes added to the managed-object view.
     */
    String getDisplayName();

    String getDescription();
}
