/*
 * Identifies one deployment target by a fixed name and description, with the MBean object name
 * attached later through setObjectName. toString returns the name alone, so a target prints as
 * just its name.
 */
package com.fensalor.deploy.manager;

import java.io.Serializable;

import javax.enterprise.deploy.spi.Target;
import javax.management.ObjectName;

/**
 * A deployment target: one server, known by the object name of its J2EEServer MBean.
 */
public class TargetImpl implements Target, Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String description;
    /**
     * Not final and not set by the constructor, so it stays null until setObjectName is called.
     */
    private ObjectName objectName;

    public TargetImpl(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public ObjectName getObjectName() {
        return objectName;
    }

    public void setObjectName(ObjectName objectName) {
        this.objectName = objectName;
    }

    @Override
    public String toString() {
        return name;
    }
}
