/*
 * A connector ManagedConnection that wraps one entity manager and its persistence-context type,
 * and that also serves as its own LocalTransaction. getConnection hands out EntityManagerHandle
 * objects and keeps them in a set; cleanup and destroy invalidate every handle in that set.
 * Closing a handle sends a CONNECTION_CLOSED event to the registered listeners. destroy runs once
 * only, after which getConnection, associateConnection and cleanup throw IllegalStateException
 * through checkValid.
 */
package com.fensalor.persistence.manager;

import com.fensalor.util.Utils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContextType;
import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

public class ManagedEntityManager implements ManagedConnection, LocalTransaction {
    private ManagedEntityManagerFactory factory;
    private EntityManager manager;
    private PersistenceContextType contextType;
    private List<ConnectionEventListener> listeners;
    /**
     * Handles currently bound to this connection; kept in step by
     * EntityManagerHandle.associateEntityManager and close.
     */
    private Set<EntityManagerHandle> handles;
    private boolean destroyed;

    public ManagedEntityManager(ManagedEntityManagerFactory factory, EntityManager manager,
            PersistenceContextType contextType) {
        this.factory = factory;
        this.manager = manager;
        this.contextType = contextType;
        listeners = Utils.newList();
        handles = Utils.newSet();
    }

    ManagedEntityManagerFactory getManagedEntityManagerFactory() {
        return factory;
    }

    PersistenceContextType getPersistenceContextType() {
        return contextType;
    }

    @Override
    public Object getConnection(Subject subject, ConnectionRequestInfo cxReqInfo) throws ResourceException {
        checkValid();

        // Assumes the request info is a PersistenceContextRequestInfo. Only one mix is refused:
        // EXTENDED requested on a TRANSACTION connection throws, while TRANSACTION requested on an
        // EXTENDED connection passes.
        if (((PersistenceContextRequestInfo) cxReqInfo).getPersistenceContextType() == PersistenceContextType.EXTENDED
                && getPersistenceContextType() == PersistenceContextType.TRANSACTION) {
            throw new IllegalStateException("A component with a transaction-scoped persistence context calls a component"
                    + " with an extended persistence context in the same JTA transaction.");
        }

        EntityManagerHandle handle = new EntityManagerHandle(this);
        addEntityManagerHandle(handle);
        return handle;
    }

    @Override
    public void associateConnection(Object connection) throws ResourceException {
        checkValid();

        if (connection instanceof EntityManagerHandle) {
            EntityManagerHandle handle = (EntityManagerHandle) connection;
            handle.associateEntityManager(this);
        } else {
            throw new ResourceException("Invalid connection handle");
        }
    }

    @Override
    public void cleanup() throws ResourceException {
        checkValid();

        invalidateEntityManagerHandles();
    }

    @Override
    public void destroy() throws ResourceException {
        // The flag makes repeated destroy calls no-ops.
        if (destroyed)
            return;
        destroyed = true;

        // Handles are cut off before the entity manager is closed, so none of them can forward a
        // call to it.
        invalidateEntityManagerHandles();
        if (manager != null) {
            manager.close();
            manager = null;
        }
    }

    @Override
    public void addConnectionEventListener(ConnectionEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeConnectionEventListener(ConnectionEventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public XAResource getXAResource() throws ResourceException {
        throw new NotSupportedException("XA transaction not supported");
    }

    @Override
    public LocalTransaction getLocalTransaction() throws ResourceException {
        return this;
    }

    @Override
    public ManagedConnectionMetaData getMetaData() {
        return null;
    }

    @Override
    public void setLogWriter(PrintWriter out) {
    }

    @Override
    public PrintWriter getLogWriter() {
        return null;
    }

    EntityManager getActualEntityManager() {
        return manager;
    }

    void addEntityManagerHandle(EntityManagerHandle handle) {
        this.handles.add(handle);
    }

    void removeEntityManagerHandle(EntityManagerHandle handle) {
        this.handles.remove(handle);
    }

    private void invalidateEntityManagerHandles() {
        // invalidate only clears each handle's field and does not touch this set, so iterating
        // here is not disturbed; the set is emptied afterwards.
        for (EntityManagerHandle h : handles) {
            h.invalidate();
        }
        handles.clear();
    }

    void entityManagerClosed(EntityManagerHandle handle) {
        ConnectionEvent evt = new ConnectionEvent(this, ConnectionEvent.CONNECTION_CLOSED);
        evt.setConnectionHandle(handle);
        // Iterates over a copy, so a listener may remove itself during the callback without
        // upsetting the loop.
        for (ConnectionEventListener l : new ArrayList<ConnectionEventListener>(listeners)) {
            l.connectionClosed(evt);
        }
    }

    void checkValid() throws ResourceException {
        if (destroyed)
            throw new IllegalStateException("Container managed entity manager destroyed");
    }

    @Override
    public void begin() {
        // Only extended contexts join the transaction here; commit and rollback do nothing.
        if (contextType == PersistenceContextType.EXTENDED)
            manager.joinTransaction();
    }

    @Override
    public void commit() {
    }

    @Override
    public void rollback() {
    }
}
