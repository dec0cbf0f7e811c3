/*
 * Wraps one managed connection made by a connector factory, keeps a list of the application
 * connection handles issued on it, and decides when it goes back to its pool or is destroyed.
 * create must run first: it builds the managed connection and the handle list, and registers this
 * object for the adapter's close and error events. Handles leave the list through
 * closeConnectionHandle, dissociateConnectionHandle or a close event. When the last one leaves,
 * the connection is dissociated, then cleaned up and freed to the pool if no transaction is bound,
 * or marked inactive until the transaction ends. Subclasses decide sharing and transaction
 * enlistment.
 */
package com.fensalor.connector.cxmgr;

import com.fensalor.invocation.InvocationContext;
import com.fensalor.jdbc.adapter.JdbcManagedConnection;
import com.fensalor.logging.Level2;
import com.fensalor.logging.Logger;
import com.fensalor.server.VMOptions;
import com.fensalor.util.Utils;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.DissociatableManagedConnection;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

public abstract class ResourceHandler implements ConnectionEventListener, Cloneable {
    private ManagedConnectionFactory mcf;
    private ManagedConnection mc;
    protected ConnectionPool pool;
    protected Subject subject;
    private Transaction tx;
    protected ConnectionRequestInfo cxReqInfo;
    protected List<ConnectionHandle> handles;
    /**
     * The pool reads and sets these flags; removeConnectionHandle clears pooled for must-close
     * handles and clears active while a transaction still holds the connection.
     */
    private boolean active, pooled;
    /**
     * Zero until touch is first called.
     */
    private long timestamp;
    protected static Logger log = Logger.getLogger("service.JCA");
    
    /**
     * Callers test isLoggable before calling, so the message string is only built when debug
     * output is on.
     */
    protected static void TRACE0(String msg) {
        log.debug(msg);
    }
    
    public ResourceHandler(ManagedConnectionFactory mcf, ConnectionPool pool,
                           Subject subject, ConnectionRequestInfo cxReqInfo) {
        this.mcf = mcf;
        this.pool = pool;
        this.subject = subject;
        this.cxReqInfo = cxReqInfo;
    }

    public ManagedConnectionFactory getManagedConnectionFactory() {
        return mcf;
    }

    public ManagedConnection getManagedConnection() {
        return mc;
    }

    /**
     * The handle list is also created here, so handle methods called before create fail on a null
     * mc or list.
     */
    public void create() throws ResourceException {
        if (mc != null)
            throw new javax.resource.spi.IllegalStateException("Managed connection already created");
        mc = mcf.createManagedConnection(subject, cxReqInfo);
        handles = Utils.newList();
        // Registering this object is what routes the adapter's close and error events to
        // connectionClosed and connectionErrorOccurred.
        mc.addConnectionEventListener(this);
    }

    /**
     * Only asks the pool to remove this handler; mc itself is not touched here.
     */
    public void destroy() {
        pool.removeConnection(this);
    }
    
    /**
     * Failures from mc.destroy are swallowed and both fields are cleared anyway, returning the
     * handler to its state before create.
     */
    void destroyConnection() {
        if (mc != null) {
            try {
                mc.destroy();
            } catch (ResourceException ex) {
                // Ignore.
            }
        }
        mc = null;
        handles = null;
    }

    public ConnectionHandle createConnectionHandle(ConnectionRequestInfo cxReqInfo)
        throws ResourceException {
        // The new handle is added to the list, and getSharedCount counts that list.
        Object userCon = mc.getConnection(subject, cxReqInfo);
        ConnectionHandle handle = new ConnectionHandle(this, userCon);
        addConnectionHandle(handle);
        return handle;
    }

    public void closeConnectionHandle(ConnectionHandle handle) {
        removeConnectionHandle(handle);
    }
    
    /**
     * The test depends only on the VM option, isShareable and the type of mc, never on the handle.
     * Example: shareable, but mc is not dissociatable, so it returns false and the handle stays
     * attached.
     */
    public boolean dissociateConnectionHandle(ConnectionHandle handle) {
        if ((VMOptions.getJcaForceDissociateConnections()
             || isShareable())
            && mc instanceof DissociatableManagedConnection) {
            removeConnectionHandle(handle);
            return true;
        }
        return false;
    }

    void addConnectionHandle(ConnectionHandle handle) {
        if (log.isLoggable(Level2.DEBUG))
            TRACE0("add connection handle " + handle + " to " + this);
        handles.add(handle);
    }

    void removeConnectionHandle(ConnectionHandle handle) {
        if (log.isLoggable(Level2.DEBUG))
            TRACE0("remove connection handle " + handle + " from " + this);

        // A handle marked must-close takes its connection out of the pool,
        // unless it is a JDBC connection that is still valid.
        Object userCon = handle.getUserConnection();
        if(userCon instanceof com.fensalor.jdbc.adapter.ConnectionHandle
            && ((com.fensalor.jdbc.adapter.ConnectionHandle) userCon).markMustClose) {

            // A JDBC managed connection leaves the pool only when isInValid reports true; any
            // other connection type loses the pooled flag whenever the handle is marked
            // must-close.
            if(mc != null && mc instanceof JdbcManagedConnection) {

                JdbcManagedConnection jdbcMC = (JdbcManagedConnection) mc;
                if(jdbcMC.isInValid()){
                    setPooled(false);
                }
            } else {
                setPooled(false);
            }
        }

        handles.remove(handle);
        // Removing the last handle starts release; while other handles remain, the connection
        // stays in use.
        if (handles.isEmpty()) {
            if (mc instanceof DissociatableManagedConnection) {
                try {
                    ((DissociatableManagedConnection) mc).dissociateConnections();
                    if (log.isLoggable(Level2.DEBUG))
                        TRACE0("dissociateConnections on ManagedConnection " + mc);
                } catch (ResourceException ex) {
                     log.warning("dissociateConnections failed, ManagedConnection: " + mc, ex);
                }
            }
            if (log.isLoggable(Level2.DEBUG))
                TRACE0("all connection handles were removed: " + this);
            // With no transaction bound, the connection is cleaned and freed; if cleanup throws,
            // it is destroyed instead of being pooled.
            if (getTransaction() == null) {
                // If no more connection handles associated with this managed
                // connection, we can put it back into connection pool.
                try {
                    if (log.isLoggable(Level2.DEBUG))
                        TRACE0("cleanup connection with no active transaction: " + this);
                    mc.cleanup();
                    pool.freeConnection(this);
                } catch (ResourceException ex) {
                    destroy();
                }                
            } else {
                if (log.isLoggable(Level2.DEBUG))
                    TRACE0("connection is still associated with an uncomplete transaction: " + this);
                // The connection stays bound to the transaction, and transactionCompleted in the
                // subclass releases it later.
                setActive(false);
            }
        }
    }

    public boolean matchConnection(ResourceHandler resource) {
        // Wraps the other handler's connection in a one-element set and asks this factory to match
        // it with this handler's subject and request info; a non-null result means a match, and an
        // exception counts as no match.
        Set set = Collections.singleton(resource.getManagedConnection());
        try {
            return mcf.matchManagedConnections(set, subject, cxReqInfo) != null;
        } catch (ResourceException ex) {
            return false;
        }
    }

    //## ConnectionEventListener interface

    /**
     * This method is invoked by the resource adapter when the application
     * ends the connection with the connection handle generated during
     * the matched ManagedConnection.
     */
    public void connectionClosed(ConnectionEvent evt) {
        Object userCon = evt.getConnectionHandle();
        for (ConnectionHandle handle : handles) {
            // Matches by identity on the user connection object; return leaves the loop right
            // after the list has been changed.
            if (handle.getUserConnection() == userCon) {
                InvocationContext.unregisterResource(handle);
                delistResource(XAResource.TMSUCCESS);
                removeConnectionHandle(handle);
                return;
            }
        }
    }

    /**
     * This method is invoked by the resource adapter when a ManagedConnection
     * using a physical connection is permanently closed because of a specific
     * error.
     * 
     */
    public void connectionErrorOccurred(ConnectionEvent evt) {
        // Each handle is unregistered and delist is called once per handle with TMFAIL; with the
        // enlist counter in TxResourceHandler, this can count several enlistments down.
        for (ConnectionHandle handle : handles) {
            InvocationContext.unregisterResource(handle);
            delistResource(XAResource.TMFAIL);
        }
        destroy();
    }

    private void delistResource(int flags) {
        // Runs only for transactional handlers bound to a transaction; failures are logged, not
        // rethrown, so the event handling that called it carries on.
        if (isTransactional()) {
            Transaction tx = getTransaction();
            if (tx != null) {
                try {
                    delistResource(tx, flags);
                } catch (Exception ex) {
                    log.error("delistResource", ex);
                }
            }
        }
    }

    /**
     * This method is invoked by the resource adapter when a local
     * transaction is started on a managed connection.
     */
    public void localTransactionStarted(ConnectionEvent evt) {
        // We don't use local transaction.
    }

    /**
     * This method is invoked by the resource adapter when a local
     * transaction is committed on a ManagedConnection.
     */
    public void localTransactionCommitted(ConnectionEvent evt) {
        // We don't use local transaction.
    }

    /**
     * This method is invoked by the resource adapter when a local
     * transaction is rolled back.
     */
    public void localTransactionRolledback(ConnectionEvent evt) {
        // We don't use local transaction.
    }

    //## Methods used for connection management

    public abstract boolean isShareable();

    public abstract boolean isTransactional();

    public Transaction getTransaction() {
        return tx;
    }

    public void setTransaction(Transaction tx) {
        this.tx = tx;
    }

    public abstract boolean enlistResource(Transaction tx)
        throws RollbackException, IllegalStateException, SystemException;

    public abstract boolean delistResource(Transaction tx, int flags)
        throws IllegalStateException, SystemException;

    public abstract void transactionCompleted(Transaction tx);

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isPooled() {
        return pooled;
    }

    public void setPooled(boolean pooled) {
        this.pooled = pooled;
    }

    public int getSharedCount() {
        // Throws if called before create or after destroyConnection, when the list is null.
        return handles.size();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void touch() {
        // Wall-clock milliseconds.
        timestamp = System.currentTimeMillis();
    }

    //## Misc

    public Object clone() {
        try {
            // A shallow copy keeps the factory, pool, subject, request info, transaction and
            // flags, but drops mc and handles, so the copy can go through create again to get its
            // own physical connection.
            ResourceHandler res = (ResourceHandler) super.clone();
            res.mc = null;
            res.handles = null;
            return res;
        } catch (CloneNotSupportedException ex) {
            throw new InternalError();
        }
    }
}
