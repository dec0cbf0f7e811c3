/*
 * Declares the management attributes of a TCP endpoint as getter and setter pairs added to
 * EndpointMBean: bind address, port, accept backlog, read timeout and the TCP_NODELAY flag.
 */
package com.fensalor.web.http.tcp;

import com.fensalor.web.http.EndpointMBean;

/**
 * This represents an TCP connection MUX endpoint.
 */
public interface TCPEndpointMBean extends EndpointMBean {

    // -----------------------------------------------------------------

    public String getAddress();

    public void setAddress(String newValue);

    public int getPort();

    public void setPort(int newValue);

    public int getBacklog();

    public void setBacklog(int newValue);

    /**
     * The timeout is in seconds, and negative values are rejected by the setter.
     */
    public int getTimeout();

    public void setTimeout(int newValue);

    public boolean getTCPNoDelay();

    public void setTCPNoDelay(boolean newValue);

    // -----------------------------------------------------------------

}
