/*
 * Runs cluster membership as a server service: the attributes set through the MBean configure a
 * ClusterManagerImpl that startService builds and publishes and stopService withdraws and stops.
 * clusterManager is volatile so threads reading it through getClusterManager see the manager only
 * once it is initialised, and null after stop. Each attribute setter sends a JMX attribute change
 * notification with the old and new value.
 */
package com.fensalor.cluster;

import com.fensalor.cluster.impl.ClusterManagerImpl;
import com.fensalor.cluster.spi.ClusterManager;
import com.fensalor.server.Config;
import com.fensalor.service.Service;

import javax.management.Notification;
import javax.management.ObjectName;

/**
 * Joins this server to its cluster through JGroups, configured by config/jgroups.xml of the
 * domain, and hands the cluster manager to the services that replicate over it.
 */
public class ClusterService extends Service implements ClusterServiceMBean {
    public static final String SERVICE_NAME = "Cluster";
    /**
     * createServiceName derives the service's JMX name from SERVICE_NAME; getInstance finds the
     * running service by it.
     */
    public static final ObjectName OBJECT_NAME = createServiceName(SERVICE_NAME);
    public static final String JGROUPS_CONFIG = "config/jgroups.xml";

    private String clusterName = "FensalorCluster";
    private int loadWeight = 100;
    private String slaveServerName;
    /**
     * Assigned only after init returns, so a failed start leaves it null, and cleared before the
     * manager stops.
     */
    volatile ClusterManagerImpl clusterManager;

    public ClusterService() {
        super(SERVICE_NAME);
    }

    public static ClusterService getInstance() {
        return (ClusterService) Config.getService(OBJECT_NAME);
    }

    /**
     * Returns the manager of the running cluster service, or null when there is none.
     */
    public static ClusterManager getClusterManager() {
        ClusterService service = getInstance();
        return service == null ? null : service.clusterManager;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String name) {
        String oldValue = clusterName;
        clusterName = name;
        sendAttributeChangeNotification("ClusterName", "java.lang.String", oldValue, name);
    }

    /**
     * Numeric form of the weight; the MBean attribute uses the string accessors below.
     */
    public int getLoadWeight() {
        return loadWeight;
    }

    public String getLoadWeigth() {
        return String.valueOf(loadWeight);
    }

    public void setLoadWeigth(String weight) {
        // The value is trimmed before parsing, so " 50 " is accepted; a non-number throws
        // NumberFormatException and 0 or 101 throws IllegalArgumentException, leaving the weight
        // unchanged in both cases.
        int value = Integer.parseInt(weight.trim());
        if (value < 1 || value > 100) {
            throw new IllegalArgumentException("LoadWeigth must be 1 to 100: " + weight);
        }
        // The notification carries the old value formatted as a string and the new one exactly as
        // passed, untrimmed.
        String oldValue = getLoadWeigth();
        loadWeight = value;
        sendAttributeChangeNotification("LoadWeigth", "java.lang.String", oldValue, weight);
    }

    public String getSlaveServerName() {
        return slaveServerName;
    }

    public void setSlaveServerName(String name) {
        String oldValue = slaveServerName;
        slaveServerName = name;
        sendAttributeChangeNotification("SlaveServerName", "java.lang.String", oldValue, name);
    }

    public void sendMemberChangedNotification(Notification notification) {
        sendNotification(notification);
    }

    @Override
    protected void initService() throws Exception {
        // Gives the service priority A unless one was configured.
        if (servicePriority == null) {
            servicePriority = "A";
        }
    }

    @Override
    protected void startService() throws Exception {
        // Settings are read when the service starts, so a changed cluster name or slave server
        // name takes effect at the next start.
        ClusterManagerImpl mgr = new ClusterManagerImpl(clusterName);
        mgr.setServerName(Config.getServerName());
        mgr.setSlaveServerName(slaveServerName);
        mgr.init(this, Config.getFile(JGROUPS_CONFIG));
        clusterManager = mgr;
    }

    @Override
    protected void stopService() throws Exception {
        ClusterManagerImpl mgr = clusterManager;
        // Cleared before stopping so callers of getClusterManager no longer get a manager that is
        // shutting down.
        clusterManager = null;
        if (mgr != null) {
            mgr.clusterStop();
        }
    }
}
