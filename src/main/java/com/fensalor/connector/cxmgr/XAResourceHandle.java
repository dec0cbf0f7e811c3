/*
 * Adapts a bare XA resource to the invocation Resource interface: enlist and delist go straight to
 * the transaction, close does nothing, and release reports success. Equality and hash code follow
 * the wrapped XA resource, so two handles around equal resources count as one wherever they are
 * compared or hashed.
 */
package com.fensalor.connector.cxmgr;

import com.fensalor.invocation.Resource;

import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

public class XAResourceHandle implements Resource {
    private XAResource xares;

    public XAResourceHandle(XAResource xares) {
        this.xares = xares;
    }

    //## Interface Resource

    public boolean isTransactional() {
        return true;
    }

    public boolean enlist(Transaction tx)
        throws RollbackException, IllegalStateException, SystemException {
        // Returns the transaction's own answer on whether the resource was enlisted.
        return tx.enlistResource(xares);
    }

    public boolean delist(Transaction tx, int flags)
        throws IllegalStateException, SystemException {
        return tx.delistResource(xares, flags);
    }

    public void close() {
        // Ignore.
    }

    public boolean release() {
        return true;
    }

    //## Object methods

    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj instanceof XAResourceHandle) {
            XAResourceHandle other = (XAResourceHandle) obj;
            return xares.equals(other.xares);
        }
        return false;
    }

    public int hashCode() {
        return xares.hashCode();
    }
}
