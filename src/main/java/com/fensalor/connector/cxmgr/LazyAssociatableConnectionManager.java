package com.fensalor.connector.cxmgr;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * A connection manager which implements this interface allows a connection
 * handle to be associated with a new managed connection later when a
 * method is invoked on it.
 */
public interface LazyAssociatableConnectionManager {
    /**
     * Associate the connection handle with a new managed connection.
     * @param handle the connection to associate.
     * @param mcf The managed connection factory.
     * @param info The connection request info.
     */
    void associateConnection(Object handle,
                             ManagedConnectionFactory mcf,
                             ConnectionRequestInfo info)
                            throws ResourceException;
}
