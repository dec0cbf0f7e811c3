package com.fensalor.cluster;

import com.fensalor.service.ServiceMBean;

/**
 * Management interface of the cluster service. The attribute names are the keys the domain's
 * cluster settings use (DomainService sends them as strings).
 */
public interface ClusterServiceMBean extends ServiceMBean {
    /**
     * A new name takes effect at the next start, when the manager is created.
     */
    String getClusterName();

    void setClusterName(String name);

    /** Weight of this node for weighted EJB load balancing, 1 to 100. */
    String getLoadWeigth();

    void setLoadWeigth(String weight);

    /** Name of the server this node pairs with; kept so the pairing survives a restart. */
    String getSlaveServerName();

    void setSlaveServerName(String name);
}
