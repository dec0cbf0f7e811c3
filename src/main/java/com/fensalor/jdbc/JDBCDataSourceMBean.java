/*
 * Management interface that adds the driver bean's name to the common managed-object attributes.
 */
package com.fensalor.jdbc;

import com.fensalor.management.J2EEManagedObjectMBean;

public interface JDBCDataSourceMBean extends J2EEManagedObjectMBean {
    String getJdbcDriver();
}
