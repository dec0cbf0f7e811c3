/*
 * A connection handle handed out by ManagedEntityManager, which lets callers use it as a plain
 * EntityManager. Each persistence operation is forwarded to the entity manager held by whichever
 * managed connection the handle is bound to at the moment of the call. associateEntityManager
 * moves the handle from one managed connection to another and keeps each connection's handle set
 * in step. invalidate drops the binding without notifying anyone. close removes the handle from
 * its connection and raises a connection-closed event. Once the binding is null, the handle
 * reports itself closed and every forwarded call throws IllegalStateException.
 */
package com.fensalor.persistence.manager;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityGraph;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;
import javax.persistence.Query;
import javax.persistence.StoredProcedureQuery;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaDelete;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.CriteriaUpdate;
import javax.persistence.metamodel.Metamodel;
import javax.resource.ResourceException;

class EntityManagerHandle implements EntityManager {
    /**
     * Null means the handle was closed or invalidated; isOpen and getActualEntityManager both rely
     * on that.
     */
    private ManagedEntityManager manager;

    public EntityManagerHandle(ManagedEntityManager manager) {
        this.manager = manager;
    }

    /**
     * The handle is first removed from its old connection's set, so that the old connection's
     * later cleanup or destroy does not invalidate a handle that now belongs elsewhere. Passing
     * null only detaches it.
     */
    void associateEntityManager(ManagedEntityManager mgr) throws ResourceException {
        // disconnect from previous managed entity manager
        if (this.manager != null) {
            this.manager.removeEntityManagerHandle(this);
            this.manager = null;
        }

        // connect to new managed entity manager
        if (mgr != null) {
            this.manager = mgr;
            this.manager.addEntityManagerHandle(this);
        }
    }

    /**
     * Does not call removeEntityManagerHandle, which lets ManagedEntityManager call this while it
     * iterates over its own handle set and clear the set afterwards.
     */
    void invalidate() {
        this.manager = null;
    }

    ManagedEntityManager getManagedEntityManager() {
        return this.manager;
    }

    /**
     * Resolved again on every call, so after associateEntityManager the following operations go to
     * the new connection's entity manager.
     */
    private EntityManager getActualEntityManager() {
        if (manager == null)
            throw new IllegalStateException("Entity manager closed");
        return manager.getActualEntityManager();
    }

    @Override
    public void close() {
        // The null check makes a second close a no-op.
        if (this.manager != null) {
            this.manager.removeEntityManagerHandle(this);
            // Must run before invalidate, because this call needs the manager reference that
            // invalidate clears; listeners receive this handle in the event.
            this.manager.entityManagerClosed(this);
            invalidate();
        }
    }

    @Override
    public boolean isOpen() {
        return manager != null;
    }

    /**
     * Each EntityManager operation below is a one-line forward through getActualEntityManager, so
     * any of them throws IllegalStateException once the handle is closed.
     */
    @Override
    public void persist(Object entity) {
        getActualEntityManager().persist(entity);
    }

    @Override
    public <T> T merge(T entity) {
        return getActualEntityManager().merge(entity);
    }

    @Override
    public void remove(Object entity) {
        getActualEntityManager().remove(entity);
    }

    @Override
    public <T> T find(Class<T> entityClass, Object primaryKey) {
        return getActualEntityManager().find(entityClass, primaryKey);
    }

    @Override
    public <T> T getReference(Class<T> entityClass, Object primaryKey) {
        return getActualEntityManager().getReference(entityClass, primaryKey);
    }

    @Override
    public void flush() {
        getActualEntityManager().flush();
    }

    @Override
    public void setFlushMode(FlushModeType flushMode) {
        getActualEntityManager().setFlushMode(flushMode);
    }

    @Override
    public FlushModeType getFlushMode() {
        return getActualEntityManager().getFlushMode();
    }

    @Override
    public void lock(Object entity, LockModeType lockMode) {
        getActualEntityManager().lock(entity, lockMode);
    }

    @Override
    public void refresh(Object entity) {
        getActualEntityManager().refresh(entity);
    }

    @Override
    public void clear() {
        getActualEntityManager().clear();
    }

    @Override
    public boolean contains(Object entity) {
        return getActualEntityManager().contains(entity);
    }

    @Override
    public Query createQuery(String ejbqlString) {
        return getActualEntityManager().createQuery(ejbqlString);
    }

    @Override
    public Query createNamedQuery(String name) {
        return getActualEntityManager().createNamedQuery(name);
    }

    @Override
    public Query createNativeQuery(String sqlString) {
        return getActualEntityManager().createNativeQuery(sqlString);
    }

    @Override
    public Query createNativeQuery(String sqlString, Class resultClass) {
        return getActualEntityManager().createNativeQuery(sqlString, resultClass);
    }

    @Override
    public Query createNativeQuery(String sqlString, String resultSetMapping) {
        return getActualEntityManager().createNativeQuery(sqlString, resultSetMapping);
    }

    @Override
    public void joinTransaction() {
        getActualEntityManager().joinTransaction();
    }

    @Override
    public Object getDelegate() {
        // Returns the underlying entity manager itself rather than calling its getDelegate.
        return getActualEntityManager();
    }

    @Override
    public EntityTransaction getTransaction() {
        // Forwarded unchanged: no check is made here on whether the underlying entity manager
        // allows resource-local transactions.
        return getActualEntityManager().getTransaction();
    }

    @Override
    public <T> TypedQuery<T> createNamedQuery(String name, Class<T> resultClass) {
        return getActualEntityManager().createNamedQuery(name, resultClass);
    }

    @Override
    public <T> TypedQuery<T> createQuery(CriteriaQuery<T> criteriaQuery) {
        return getActualEntityManager().createQuery(criteriaQuery);
    }

    @Override
    public <T> TypedQuery<T> createQuery(String ejbqlString, Class<T> resultClass) {
        return getActualEntityManager().createQuery(ejbqlString, resultClass);
    }

    @Override
    public void detach(Object entity) {
        getActualEntityManager().detach(entity);
    }

    @Override
    public <T> T find(Class<T> entityClass, Object primaryKey, Map<String, Object> properties) {
        return getActualEntityManager().find(entityClass, primaryKey, properties);
    }

    @Override
    public <T> T find(Class<T> entityClass, Object primaryKey, LockModeType lockMode) {
        return getActualEntityManager().find(entityClass, primaryKey, lockMode);
    }

    @Override
    public <T> T find(Class<T> entityClass, Object primaryKey, LockModeType lockMode, Map<String, Object> properties) {
        return getActualEntityManager().find(entityClass, primaryKey, lockMode, properties);
    }

    @Override
    public CriteriaBuilder getCriteriaBuilder() {
        return getActualEntityManager().getCriteriaBuilder();
    }

    @Override
    public EntityManagerFactory getEntityManagerFactory() {
        // Reports whatever factory the underlying entity manager returns, not the one that created
        // this handle.
        return getActualEntityManager().getEntityManagerFactory();
    }

    @Override
    public LockModeType getLockMode(Object entity) {
        return getActualEntityManager().getLockMode(entity);
    }

    @Override
    public Metamodel getMetamodel() {
        return getActualEntityManager().getMetamodel();
    }

    @Override
    public Map<String, Object> getProperties() {
        return getActualEntityManager().getProperties();
    }

    @Override
    public void lock(Object entity, LockModeType lockMode, Map<String, Object> properties) {
        getActualEntityManager().lock(entity, lockMode, properties);
    }

    @Override
    public void refresh(Object entity, Map<String, Object> properties) {
        getActualEntityManager().refresh(entity, properties);
    }

    @Override
    public void refresh(Object entity, LockModeType lockMode) {
        getActualEntityManager().refresh(entity, lockMode);
    }

    @Override
    public void refresh(Object entity, LockModeType lockMode, Map<String, Object> properties) {
        getActualEntityManager().refresh(entity, lockMode, properties);
    }

    @Override
    public void setProperty(String name, Object value) {
        getActualEntityManager().setProperty(name, value);
    }

    @Override
    public <T> T unwrap(Class<T> cls) {
        // Resolved entirely by the underlying entity manager; the handle's own type is not checked
        // first.
        return getActualEntityManager().unwrap(cls);
    }

    @Override
    public StoredProcedureQuery createNamedStoredProcedureQuery(String name) {
        return getActualEntityManager().createNamedStoredProcedureQuery(name);
    }

    @Override
    public StoredProcedureQuery createStoredProcedureQuery(String procedureName) {
        return getActualEntityManager().createStoredProcedureQuery(procedureName);
    }

    @Override
    public StoredProcedureQuery createStoredProcedureQuery(String procedureName, Class... resultClasses) {
        return getActualEntityManager().createStoredProcedureQuery(procedureName, resultClasses);
    }

    @Override
    public StoredProcedureQuery createStoredProcedureQuery(String procedureName, String... resultSetMappings) {
        return getActualEntityManager().createStoredProcedureQuery(procedureName, resultSetMappings);
    }

    @Override
    public Query createQuery(CriteriaUpdate updateQuery) {
        return getActualEntityManager().createQuery(updateQuery);
    }

    @Override
    public Query createQuery(CriteriaDelete deleteQuery) {
        return getActualEntityManager().createQuery(deleteQuery);
    }

    @Override
    public boolean isJoinedToTransaction() {
        return getActualEntityManager().isJoinedToTransaction();
    }

    @Override
    public <T> EntityGraph<T> createEntityGraph(Class<T> rootType) {
        return getActualEntityManager().createEntityGraph(rootType);
    }

    @Override
    public EntityGraph<?> createEntityGraph(String graphName) {
        return getActualEntityManager().createEntityGraph(graphName);
    }

    @Override
    public EntityGraph<?> getEntityGraph(String graphName) {
        return getActualEntityManager().getEntityGraph(graphName);
    }

    @Override
    public <T> List<EntityGraph<? super T>> getEntityGraphs(Class<T> entityClass) {
        return getActualEntityManager().getEntityGraphs(entityClass);
    }
}
