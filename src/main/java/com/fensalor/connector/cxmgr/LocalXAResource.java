/*
 * Adapts a one-phase LocalTransaction to the XAResource interface so a transaction manager can
 * enlist a local-only connection. curXid holds the one branch being worked on, and xa_started
 * records whether that branch is between start and end. start begins the local transaction only
 * when no branch is current, and end just clears the started flag. commit and rollback run the
 * local operation and then clear both fields, even when it fails. A second, different Xid is
 * refused while one is current.
 */
package com.fensalor.connector.cxmgr;

import com.fensalor.logging.Logger;

import javax.resource.ResourceException;
import javax.resource.spi.LocalTransaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class LocalXAResource implements XAResource {
    private LocalTransaction localTx = null;
    private Xid curXid = null;
    private boolean xa_started = false;

    private static final Logger log = Logger.getLogger("service.JCA");

    private static void TRACE(String msg) {
        log.debug(msg);
    }

    public LocalXAResource(LocalTransaction localTx) {
        this.localTx = localTx;
    }

    public void start(Xid xid, int flag) throws XAException {
        TRACE("LocalXAResource.start (" + xid + ")");
        // Calling start again with the same Xid, as when an ended branch is resumed, keeps the
        // running local transaction instead of beginning another.
        if (curXid != null && !curXid.equals(xid)) {
            throw new XAException("Mixed transaction is not supported");
        }

        if (curXid == null) {
            try {
                localTx.begin();
            } catch (ResourceException ex) {
                XAException xae =
                    new XAException("Failed to start local transaction");
                xae.initCause(ex);
                throw xae;
            }
        }

        curXid = xid;
        xa_started = true;
    }

    public void end(Xid xid, int flags) throws XAException {
        TRACE("LocalXAResource.end (" + xid + ")");

        if (!xa_started) {
            throw new XAException(XAException.XA_RBPROTO);
        }
        if (!curXid.equals(xid))
            throw new XAException("Mixed transaction is not supported");

        xa_started = false;
    }

    public int prepare(Xid xid) throws XAException {
        TRACE("LocalXAResource.prepare (" + xid + ")");
        // Nothing is prepared; the work stays uncommitted until commit, which runs localTx.commit
        // whatever onePhase says.
        return XAResource.XA_OK;
    }

    public void commit(Xid xid, boolean onePhase) throws XAException {
        TRACE("LocalXAResource.commit (" + xid + ")");

        if (curXid == null) {
            throw new XAException(XAException.XA_RBPROTO);
        }

        if (!curXid.equals(xid)) {
            throw new XAException("Transaction cannot be mixed");
        }

        // A commit without end is still carried out, only with a warning.
        if (xa_started) {
            log.warning("commit: XA START without XA END");
        }

        try {
            localTx.commit();
        } catch (ResourceException ex) {
            XAException xae = new XAException("Failed to commit local transaction");
            xae.initCause(ex);
            throw xae;
        } finally {
            // Clearing state in finally lets this resource take a new Xid even after a failed
            // commit.
            curXid = null; 
            xa_started = false;
        }
    }

    public void rollback(Xid xid) throws XAException {
        TRACE("LocalXAResource.rollback (" + xid + ")");

        if (curXid == null) 
            throw new XAException(XAException.XA_RBPROTO);

        if (!curXid.equals(xid)) 
            throw new XAException("Mixed transaction is not supported");

        if (xa_started)
            log.warning("rollback: XA START without XA END");

        try {
            localTx.rollback();
        } catch (ResourceException ex) {
            XAException xae = new XAException("Failed to rollback transaction");
            xae.initCause(ex);
            throw xae;
        } finally {
            curXid = null;
            xa_started = false;
        }
    }

    public void forget(Xid xid) throws XAException {
        TRACE("LocalXAResource.forget (" + xid + ")");
        curXid = null;
        xa_started = false;
    }

    public Xid[] recover(int flag) throws XAException {
        TRACE("LocalXAResource.recover");
        // No prepared branches exist to recover, so the list is always empty. Timeouts are not
        // supported, and isSameRM is true only for this same object.
        return new Xid[0];
    }
    
    public int getTransactionTimeout() throws XAException {
        return 0;
    }

    public boolean setTransactionTimeout(int seconds) throws XAException {
        return true;
    }

    public boolean isSameRM(XAResource xares) throws XAException {
        return xares == this;
    }
}
