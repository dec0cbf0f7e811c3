package com.fensalor.connector.cxmgr;

import javax.resource.ResourceException;

/**
 * A DissociatableManagedConnection manages a set of connection
 * handles, each can be associated with the managed connection
 * or be dissociated from the managed connection.
 */
public interface DissociatableManagedConnection {
    /**
     * Dissociate the physical connection from the connection handle.
     * @param handle the connection handle.
     */
    void dissociateConnection(Object handle) throws ResourceException;
}
