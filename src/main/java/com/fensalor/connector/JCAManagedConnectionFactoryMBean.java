/*
 * Marker management interface for managed connection factories that adds nothing to
 * J2EEManagedObjectMBean.
 */
package com.fensalor.connector;

import com.fensalor.management.J2EEManagedObjectMBean;

public interface JCAManagedConnectionFactoryMBean extends J2EEManagedObjectMBean {
}
