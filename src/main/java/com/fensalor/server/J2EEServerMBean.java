package com.fensalor.server;

import com.fensalor.management.J2EEManagedObjectMBean;

/**
 * The MBean interface exposed by the J2EEServer implementation.
 *
 */
public interface J2EEServerMBean extends J2EEManagedObjectMBean {
    /**
     * Returns the state of this server.
     */
    int getState();

    /**
     * Return the Names of J2EEApplications and standalone J2EEModules
     * deployed to the J2EEServer represented by this node.
     */
    String[] getDeployedObjects();

    /**
     * Returns the Names of Resources available to the J2EEServer represented by
     * this Node.
     */
    String[] getResources();

    /**
     * Returns the Names of node:j2eeType=JVM,name=&lt;JVMName&gt; objects for
     * all JVMs on which the J2EEServer represented by this node is running.
     */
    String[] getJavaVMs();

    /**
     * Returns the name of the vendor of this server.
     */
    String getServerVendor();

    /**
     * Returns the version of the server provided by the vendor.
     */
    String getServerVersion();

    /**
     * Returns the names of the server's log files.
     */
    String[] fetchLogFiles();

    // Operations

    /**
     * Force the server to shutdown.
     */
    void shutdown();
}
