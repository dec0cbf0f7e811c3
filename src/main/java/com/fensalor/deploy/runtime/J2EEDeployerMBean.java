package com.fensalor.deploy.runtime;

import com.fensalor.service.ServiceMBean;
import com.fensalor.util.RemoteBuffer;

import javax.management.ObjectName;

/**
 * Management interface of the deployer: deploys applications to the server and undeploys them.
 * Each deploy returns the object name of the new application. The last four strings of the long
 * forms are the allowed hosts, denied hosts, global session flag and load order; null keeps the
 * default.
 */
public interface J2EEDeployerMBean extends ServiceMBean {
    /**
     * Deploys the archive (or directory) at the given path, with an optional configuration file.
     */
    ObjectName deploy(String name, String archivePath, String configPath, String virtualHost,
                      String baseContext, String startType, String allowHosts, String denyHosts,
                      String globalSession, String loadOn) throws Exception;

    /**
     * Deploys an archive sent as bytes, with an optional configuration.
     */
    ObjectName deploy(String name, byte[] archive, byte[] config, String virtualHost,
                      String baseContext, String startType, String allowHosts, String denyHosts,
                      String globalSession, String loadOn) throws Exception;

    /**
     * Deploys an archive read from a remote buffer, with an optional configuration buffer.
     */
    ObjectName deploy(String name, RemoteBuffer archive, RemoteBuffer config, String virtualHost,
                      String baseContext, String startType) throws Exception;

    /**
     * Undeploys the named application. The remote-buffer deploy above takes no allowed hosts,
     * denied hosts, session flag or load order, unlike the two longer forms.
     */
    void undeploy(String name) throws Exception;
}
