package com.fensalor.net;

import com.fensalor.service.ServiceMBean;

/**
 * MBean interface for Muxer which handles connections from remote clients. 
 */
public interface MuxerMBean extends ServiceMBean, SSLEnable {

    /**
     * Returns the maximum number of connections to keep waiting for
     * current thread to be available.
     */
    int getMaxWaitingClients();

    /**
     * Sets the maximum number of connections to keep waiting for current
     * thread to be available.
     */
    void setMaxWaitingClients(int n);

    /**
     * Returns the timeout in seconds after which a connection will be
     * terminated if no data can be read from the socket.
     */
    int getWaitingClientTimeout();

    /**
     * Sets the timeout in seconds after which a connection will be
     * terminated if no data can be read from the socket.
     */
    void setWaitingClientTimeout(int timeout);

    /**
     * Returns the number of sub-selector threads.
     */
    int getNumberSelectors();

    /**
     * Sets the number of sub-selector threads.
     */
    void setNumberSelectors(int n);

    /**
     * Returns the local host address to which this service will bind and
     * listen for incoming connections.
     */
    String getAddress();

    /**
     * Sets the local host address to which this service will bind and
     * listen for incoming connections.
     */
    void setAddress(String address);

    /**
     * Returns the port number.
     */
    int getPort();

    /**
     * Sets the port number.
     */
    void setPort(int port);

    /**
     * Returns the maximum queue length for incoming connection indications
     * (a request to connect). If a connection indication arrives when the
     * queue is full, the connection is refused.
     */
    int getBacklog();

    /**
     * Sets the maximum queue length for incoming connection indications
     * (a request to connect).
     */
    void setBacklog(int backlog);

    /**
     * Returns the look ahead timeout in seconds used for reading incoming
     * data on new connections to determine the protocol used.
     */
    int getLookAheadTimeout();

    /**
     * Sets the look ahead timeout in seconds used for reading incoming
     * data on new connections to determine the protocol used.
     */
    void setLookAheadTimeout(int timeout);

    /**
     * Returns the timeout in seconds for handling a connection.
     */
    int getTimeout();

    /**
     * Sets the timeout in seconds for handling a connection.
     */
    void setTimeout(int timeout);

    /**
     * Retrieves the current setting of TCP_NODELAY for this TCP connection.
     */
    boolean getTCPNoDelay();

    /**
     * Enables or disable TCP_NODELAY for this TCP connection.
     */
    void setTCPNoDelay(boolean tcpNoDelay);

    /**
     * Returns the list of IPs that are allowed to connect to this server.
     * Each IP in list is separated by comma.
     */
    String getMuxAllowIPs();

    /**
     * Sets the list of IPs that are allowed to access this server using
     * the MUX protocol.
     *
     * @param  allowIPs list of IPs separated by commas.
     */
    void setMuxAllowIPs(String allowIPs);

    /**
     * Returns true if MuxAllowIPs is turned on.
     */
    boolean isEnableMuxAllow();

    /**
     * Enables or disables MuxAllowIPs.
     */
    void setEnableMuxAllow(boolean enable);

    /**
     * Returns true if the HTTP protocol is disabled.
     */
    boolean isDisableHttp();

    /**
     * Enables/disables HTTP protocol.
     */
    void setDisableHttp(boolean disable);

    /**
     * set the MuxSocket SendBufferSize
     */
    void setSendBufferSize(int bufSize);

    /**
     * get the MuxSocket SendBufferSize
     */
    int getSendBufferSize();

    /**
     * set the MuxSocket ReceiveBufferSize
     */
    void setReceiveBufferSize(int bufSize);

    /**
     * get the MuxSocket ReceiveBufferSize
     */
    int getReceiveBufferSize();
}
