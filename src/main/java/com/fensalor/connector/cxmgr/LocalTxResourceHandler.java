/*
 * Resource handler for connections that support only local transactions: it presents the managed
 * connection's LocalTransaction to the transaction manager as an XAResource, and records whether
 * the connection may be shared.
 */
package com.fensalor.connector.cxmgr;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

public class LocalTxResourceHandler extends TxResourceHandler {
    private boolean shareable;

    public LocalTxResourceHandler( final ManagedConnectionFactory mcf,
         final ConnectionPool pool, final Subject subject,
         final ConnectionRequestInfo cxReqInfo, final boolean shareable) {
        super(mcf, pool, subject, cxReqInfo );
        this.shareable = shareable;
    }

    public boolean isShareable() {
        return shareable;
    }

    /**
     * Builds a new LocalXAResource on each call.
     */
    protected XAResource getXAResource() throws ResourceException {
        return new LocalXAResource(getManagedConnection().
            getLocalTransaction());
    }
}
