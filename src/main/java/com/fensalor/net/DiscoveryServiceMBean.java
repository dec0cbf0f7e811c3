package com.fensalor.net;

import com.fensalor.service.ServiceMBean;

/**
 * This MBean represents the multicast-based Discovery service.
 *
 * @server.internal
 */
public interface DiscoveryServiceMBean extends ServiceMBean {
    /**
     * Gets the multicast group address to join.
     * The default address is 230.0.0.2.
     *
     */
    public String getGroupAddress();

    /**
     * Sets the multicast group address to join.
     */
    public void setGroupAddress(String groupAddr);

    /**
     * Gets the port number of the multicast group to join.
     * The default port number is 1500.
     */
    public int  getGroupPort();

    /**
     * Sets the port number of the multicast group to join.
     */
    public void setGroupPort(int groupPort);
}
