/*
 * Declares the read-only management attributes of an outbound resource adapter model: its
 * connection class names, transaction support, JNDI name and pool settings. No setters are
 * declared, so these values cannot be changed through this interface.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.management.J2EEManagedObjectMBean;

public interface OutboundResourceAdapterModelMBean
        extends J2EEManagedObjectMBean
{
    public String getManagedConnectionFactoryClass();

    public String getConnectionFactoryInterface();
    
    public String getConnectionInterface();
    
    public String getConnectionFactoryImplClass();
    
    public String getConnectionImplClass();
    
    public String getTransactionSupport();

    public String getJndiName();

    public int getIdleTimeout();

    public int getMinWaitTime();

    public int getMaxWaitTime();
    
    public int getMinFreePoolSize();

    public int getMaxFreePoolSize();
    
    public int getMaxPoolSize();
}
