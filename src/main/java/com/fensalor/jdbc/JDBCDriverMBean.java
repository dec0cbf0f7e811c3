/*
 * Management interface for driver beans; it adds nothing to the common managed-object attributes.
 */
package com.fensalor.jdbc;

import com.fensalor.management.J2EEManagedObjectMBean;

public interface JDBCDriverMBean extends J2EEManagedObjectMBean {
}
