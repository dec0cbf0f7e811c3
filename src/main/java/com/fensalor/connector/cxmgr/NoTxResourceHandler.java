/*
 * Resource handler for connections used outside any transaction: it is never shareable, reports
 * itself as not transactional, and rejects every transaction hook.
 */
package com.fensalor.connector.cxmgr;

import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 * 非事务管理的handler
 *
 */
public class NoTxResourceHandler extends ResourceHandler {
	public NoTxResourceHandler( ManagedConnectionFactory mcf , ConnectionPool pool, Subject subject,
             ConnectionRequestInfo cxReqInfo ) {
        super( mcf, pool, subject, cxReqInfo );
    }

    public boolean isShareable() {
        return false;
    }

    public boolean isTransactional() {
        return false;
    }

    /**
     * Each of the three transaction hooks throws IllegalStateException, so callers that enlist,
     * delist or complete without first checking isTransactional get that exception.
     */
    public boolean enlistResource( Transaction tx )
        throws RollbackException, IllegalStateException, SystemException {
        throw new IllegalStateException("Transaction not supported");
    }

    public boolean delistResource( Transaction tx, int flags ) throws IllegalStateException, SystemException {
        throw new IllegalStateException("Transaction not supported");
    }

    public void transactionCompleted(Transaction tx) {
        throw new IllegalStateException("Transaction not supported");
    }
}
