/*
 * Pairs an MBean object name with the live object behind it, and reports that object's runtime
 * class name as the instance's class name.
 */
package com.fensalor.service;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

/**
 * Represents an Fensalor service instance registered in MBean server.
 */
public class ServiceInstance extends ObjectInstance {

    /**
     * Transient, so a serialized and restored copy returns null from getInstance.
     */
    private transient Object instance;

    public ServiceInstance(String objectName, Object instance)
            throws MalformedObjectNameException {
        super(objectName, instance.getClass().getName());
        this.instance = instance;
    }

    public ServiceInstance(ObjectName objectName, Object instance) {
        super(objectName, instance.getClass().getName());
        this.instance = instance;
    }

    public Object getInstance() {
        return instance;
    }
}
