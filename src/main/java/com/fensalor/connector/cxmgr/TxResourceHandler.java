/*
 * Adds XA transaction enlistment to the resource handler. The XA resource is read once, right
 * after create, and a counter makes repeated enlist and delist calls reach the transaction only on
 * the first enlist and the last delist. A shareable handler not yet bound first asks the pool for
 * a connection already in the transaction and moves its single handle there. When the transaction
 * ends, an unused connection is freed; otherwise dissociatable handles are let go, and any further
 * handles are moved onto connections of their own.
 */
package com.fensalor.connector.cxmgr;

import com.fensalor.invocation.InvocationContext;
import com.fensalor.logging.Level2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ResourceAllocationException;
import javax.security.auth.Subject;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

public abstract class TxResourceHandler extends ResourceHandler {
    private XAResource xares;
    /**
     * Number of outstanding enlistments; transactionCompleted resets it to zero.
     */
    private int enlistCount;

    public TxResourceHandler(ManagedConnectionFactory mcf, ConnectionPool pool,
                             Subject subject, ConnectionRequestInfo cxReqInfo) {
        super(mcf, pool, subject, cxReqInfo);
    }

    //## Override ResourceHandler

    public void create() throws ResourceException {
        super.create();
        // Must follow super.create, because the XA resource is read from the managed connection
        // made there.
        xares = getXAResource();
    }

    public boolean isTransactional() {
        return true;
    }

    //## Abstract methods

    protected abstract XAResource getXAResource() throws ResourceException;

    //## Override ResourceHandler

    public boolean enlistResource(Transaction tx)
        throws RollbackException, IllegalStateException, SystemException {
        if (isShareable() && getTransaction() == null) {
            // Try to share connections bound to the transaction.
            try {
                // Try to get a connection from the pool's.
                ResourceHandler sharedCon = pool.getSharedConnection(tx, this);
                if (sharedCon != null) {
                    // Expects exactly one handle; after it moves, the enlistment is counted on the
                    // shared handler, not on this one.
                    assert handles.size() == 1;
                    ConnectionHandle con = handles.get(0);
                    con.associateConnection(sharedCon);
                    if (log.isLoggable(Level2.DEBUG))
                        TRACE0("associated " + con + " to " + sharedCon);
                    return ((TxResourceHandler) sharedCon).internalEnlistResource(tx);
                }
            } catch (ResourceException ex) {
                // Wraps the ResourceException so it fits the SystemException in the signature.
                SystemException ex2 = new SystemException("Cannot associate connection");
                ex2.initCause(ex);
                throw ex2;
            }
        }
        return internalEnlistResource(tx);
    }

    private boolean internalEnlistResource(Transaction tx)
        throws RollbackException, IllegalStateException, SystemException {
        boolean result = true;
        // Only the first enlistment, or one made while unbound, reaches the transaction manager.
        // Example: enlisting twice calls tx.enlistResource once and leaves enlistCount at 2.
        if (enlistCount == 0 || getTransaction() == null) {
            result = tx.enlistResource(xares);
            setTransaction(tx);
            pool.resourceEnlisted(tx, this);
            if (log.isLoggable(Level2.DEBUG))
                TRACE0("resource enlisted: " + this);
        }
        ++enlistCount;
        return result;
    }

    public boolean delistResource(Transaction tx, int flags)
        throws IllegalStateException, SystemException {
        boolean result = true;
        if (enlistCount > 0) {
            // Only the drop to zero delists, and only while the status is active or marked for
            // rollback. Example: from a count of 2, the first call returns true without touching
            // tx. A call made at zero also returns true.
            if (--enlistCount == 0) {
                int status = tx.getStatus();
                if (status == Status.STATUS_ACTIVE
                    || status == Status.STATUS_MARKED_ROLLBACK) {
                    result = tx.delistResource(xares, flags);
                    if (log.isLoggable(Level2.DEBUG))
                        TRACE0("resource delisted: " + this);
                }
            }
        }
        return result;
    }

    public void transactionCompleted(Transaction tx) {
        // Unbinds first, so a later removeConnectionHandle frees the connection instead of waiting
        // on this transaction.
        setTransaction(null);
        enlistCount = 0;
        if (handles.isEmpty()) {
            try {
                getManagedConnection().cleanup();
                pool.freeConnection(this);
            } catch (ResourceException ex) {
                destroy();
            }
            return;
        }

        // Release shareable connection handles.
        List<ConnectionHandle> handlesCopy = new ArrayList<ConnectionHandle>(handles);
        for (Iterator<ConnectionHandle> iterator = handlesCopy.iterator(); iterator.hasNext();) {
            ConnectionHandle con = iterator.next();
            if (!dissociateConnectionHandle(con)) {
                // Not dissociatable, break.
                break;
            }
            InvocationContext.unregisterResource(con);
            iterator.remove();
        }

        // Associate the remaining connection handles to independent connections.
        if (handlesCopy.size() > 1) {
            long startTime = System.currentTimeMillis();
            // Handle 0 keeps this connection; each handle from index 1 on gets a new one from the
            // pool, built from a clone that has no connection. Failures are retried until
            // 300000 ms (5 minutes) have passed, then an exception is thrown.
            while (handles.size() > 1) {
                ConnectionHandle con = handles.get(1);
                // The clone has no managed connection, so the pool must supply a separate one for
                // handle 1.
                ResourceHandler handler = (ResourceHandler) clone();
                ResourceHandler resource = null;
                try {
                    resource = pool.getConnection(handler, null);
                    con.associateConnection(resource);
                } catch (ResourceAllocationException ex) {
                    if (System.currentTimeMillis() - startTime > 300000L) {
                        throw new IllegalStateException(ex);
                    } else {
                        log.error(ex.getMessage(), ex);
                    }
                } catch (ResourceException ex) {
                    log.error(ex.getMessage(), ex);
                    // resource is non-null only when getConnection succeeded and
                    // associateConnection then failed, so that new connection is destroyed.
                    if (resource != null)
                        resource.destroy();
                    if (System.currentTimeMillis() - startTime > 300000L)
                        throw new IllegalStateException(ex);
                }
            }
        }
    }
}
