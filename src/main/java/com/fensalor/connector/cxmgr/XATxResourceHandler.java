/*
 * Concrete XA handler whose shareability is set once in the constructor and whose XA resource
 * comes from its managed connection.
 */
package com.fensalor.connector.cxmgr;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

public class XATxResourceHandler extends TxResourceHandler {
    private boolean shareable;

    public XATxResourceHandler(ManagedConnectionFactory mcf, ConnectionPool pool,
                               Subject subject, ConnectionRequestInfo cxReqInfo, boolean shareable) {
        super(mcf, pool, subject, cxReqInfo);
        this.shareable = shareable;
    }

    //## Override TxResourceHandler

    public boolean isShareable() {
        return shareable;
    }

    protected XAResource getXAResource() throws ResourceException {
        // TxResourceHandler.create calls this right after the managed connection exists; before
        // create, getManagedConnection returns null.
        return getManagedConnection().getXAResource();
    }
}
