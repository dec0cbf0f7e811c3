/*
 * Read-only management view of one application module: its module type, URI, names, description,
 * deployment descriptor text, server and Java VM names.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.management.J2EEManagedObjectMBean;

/**
 * Management view of a module of an application.
 */
public interface J2EEModuleMBean extends J2EEManagedObjectMBean {
    ModuleType getModuleType();

    String getURI();

    String getModuleName();

    String getDisplayName();

    String getDescription();

    String getDeploymentDescriptor();

    String getServer();

    String[] getJavaVMs();
}
