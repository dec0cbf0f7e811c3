/*
 * Management view of a connection factory that adds the object name of its managed connection
 * factory.
 */
package com.fensalor.connector;

import com.fensalor.management.J2EEManagedObjectMBean;

public interface JCAConnectionFactoryMBean extends J2EEManagedObjectMBean {

    public String getManagedConnectionFactory();
}
