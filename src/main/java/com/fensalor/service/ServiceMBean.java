package com.fensalor.service;

import com.fensalor.management.J2EEManagedObjectMBean;
import com.fensalor.management.StateManageable;

/**
 * Management interface for Service: lifecycle control comes from StateManageable, plus a readable
 * state and a priority that is kept only for compatibility.
 */
public interface ServiceMBean
        extends J2EEManagedObjectMBean, StateManageable {

    /**
     * Returns the state of service as a readable string.
     */
    String getStateString();

    /**
     * Stops and then starts the service.
     */
    void restart() throws Exception;

    /**
     * Configuration attribute. This attribute is specified to
     * set the priority of component, which is used to decide
     * the priority in initializing and destroying component.
     *
     * @param priority Priority of target component
     */
    void setServicePriority(String priority);

    /**
     * Returns the priority of component. This attribute is specified
     * to get the priority of component.
     * @return the priority of component.
     */
    String getServicePriority();
}
