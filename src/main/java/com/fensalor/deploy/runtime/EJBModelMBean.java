package com.fensalor.deploy.runtime;

import com.fensalor.management.J2EEManagedObjectMBean;
import com.fensalor.management.StatisticsProvider;

/**
 * Management view of an enterprise bean.
 */
public interface EJBModelMBean extends J2EEManagedObjectMBean, StatisticsProvider {
    /** "Session", "Entity", "MessageDriven" or "ManagedBean". */
    String getType();

    /**
     * The name this bean is bound under in JNDI.
     */
    String getJndiName();
}
