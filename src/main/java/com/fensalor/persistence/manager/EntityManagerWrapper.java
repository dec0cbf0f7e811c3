/*
 * Implements the EntityManager operations once, on top of an entity manager chosen per call, so
 * that subclasses differ only in how they pick and hand back that manager. Every operation here
 * goes through call or run, which pair one acquire with one release in a finally block.
 * ApplicationManagedEntityManager and ExtendedEntityManager return one held manager and keep the
 * empty release. TransactionScopedEntityManager gives a manager per call and closes it in release.
 * isOpen and close are left to subclasses.
 */
package com.fensalor.persistence.manager;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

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

/**
 * Base of the entity managers handed to applications: each call runs on the entity manager that
 * acquire gives for it and is handed back through release. Calls that change the persistence
 * context ask for one with txRequired set.
 */
abstract class EntityManagerWrapper implements EntityManager {

    /**
     * Returns the manager this single call runs on. txRequired is true when the operation changes
     * the persistence context, locks, or joins a transaction, so an implementation may refuse it:
     * TransactionScopedEntityManager throws TransactionRequiredException when no transaction is
     * active.
     */
    abstract EntityManager acquire(boolean txRequired);

    /**
     * Empty by default because a manager held for the wrapper's whole life must stay open between
     * calls; TransactionScopedEntityManager overrides it to close the per-call manager.
     */
    void release(EntityManager em) {
    }

    <R> R call(boolean txRequired, Function<EntityManager, R> op) {
        // The result is computed before release runs, and release runs even when the operation
        // throws, so each acquire is matched by one release.
        EntityManager em = acquire(txRequired);
        try {
            return op.apply(em);
        } finally {
            release(em);
        }
    }

    /**
     * Same pairing as call, for operations that return nothing.
     */
    void run(boolean txRequired, Consumer<EntityManager> op) {
        EntityManager em = acquire(txRequired);
        try {
            op.accept(em);
        } finally {
            release(em);
        }
    }

    @Override
    public void persist(Object entity) {
        // Persist, merge and remove change the persistence context, so they ask for a transaction.
        run(true, em -> em.persist(entity));
    }

    @Override
    public <T> T merge(T entity) {
        return call(true, em -> em.merge(entity));
    }

    @Override
    public void remove(Object entity) {
        run(true, em -> em.remove(entity));
    }

    @Override
    public <T> T find(Class<T> entityClass, Object primaryKey) {
        // Plain reads ask for none, so they can run outside a transaction.
        return call(false, em -> em.find(entityClass, primaryKey));
    }

    @Override
    public <T> T find(Class<T> entityClass, Object primaryKey, Map<String, Object> properties) {
        return call(false, em -> em.find(entityClass, primaryKey, properties));
    }

    @Override
    public <T> T find(Class<T> entityClass, Object primaryKey, LockModeType lockMode) {
        // Only a real lock needs a transaction: PESSIMISTIC_WRITE gives txRequired true, while
        // NONE or null gives false.
        return call(lockMode != null && lockMode != LockModeType.NONE, em -> em.find(entityClass, primaryKey, lockMode));
    }

    @Override
    public <T> T find(Class<T> entityClass, Object primaryKey, LockModeType lockMode, Map<String, Object> properties) {
        return call(lockMode != null && lockMode != LockModeType.NONE,
                    em -> em.find(entityClass, primaryKey, lockMode, properties));
    }

    @Override
    public <T> T getReference(Class<T> entityClass, Object primaryKey) {
        return call(false, em -> em.getReference(entityClass, primaryKey));
    }

    @Override
    public void flush() {
        // Flushing writes pending changes, so it asks for a transaction.
        run(true, em -> em.flush());
    }

    @Override
    public void setFlushMode(FlushModeType flushMode) {
        // txRequired is false, so this runs on whatever manager acquire gives for this one call.
        run(false, em -> em.setFlushMode(flushMode));
    }

    @Override
    public FlushModeType getFlushMode() {
        return call(false, em -> em.getFlushMode());
    }

    @Override
    public void lock(Object entity, LockModeType lockMode) {
        // Locks are held within a transaction, so both lock forms ask for one.
        run(true, em -> em.lock(entity, lockMode));
    }

    @Override
    public void lock(Object entity, LockModeType lockMode, Map<String, Object> properties) {
        run(true, em -> em.lock(entity, lockMode, properties));
    }

    @Override
    public void refresh(Object entity) {
        // Every refresh form asks for a transaction, whether or not a lock mode is given.
        run(true, em -> em.refresh(entity));
    }

    @Override
    public void refresh(Object entity, Map<String, Object> properties) {
        run(true, em -> em.refresh(entity, properties));
    }

    @Override
    public void refresh(Object entity, LockModeType lockMode) {
        run(true, em -> em.refresh(entity, lockMode));
    }

    @Override
    public void refresh(Object entity, LockModeType lockMode, Map<String, Object> properties) {
        run(true, em -> em.refresh(entity, lockMode, properties));
    }

    @Override
    public void clear() {
        // Clearing and detaching only drop managed state, so they need no transaction.
        run(false, em -> em.clear());
    }

    @Override
    public void detach(Object entity) {
        run(false, em -> em.detach(entity));
    }

    @Override
    public boolean contains(Object entity) {
        return call(false, em -> em.contains(entity));
    }

    @Override
    public LockModeType getLockMode(Object entity) {
        // Unlike contains, this read asks for a transaction.
        return call(true, em -> em.getLockMode(entity));
    }

    @Override
    public void setProperty(String name, Object value) {
        run(false, em -> em.setProperty(name, value));
    }

    @Override
    public Map<String, Object> getProperties() {
        return call(false, em -> em.getProperties());
    }

    @Override
    public Query createQuery(String qlString) {
        // Query factories ask for no transaction; the query object is returned after release has
        // run. TransactionScopedEntityManager overrides most of them to keep an
        // outside-transaction manager open for the query.
        return call(false, em -> em.createQuery(qlString));
    }

    @Override
    public <T> TypedQuery<T> createQuery(CriteriaQuery<T> criteriaQuery) {
        return call(false, em -> em.createQuery(criteriaQuery));
    }

    @Override
    public Query createQuery(CriteriaUpdate updateQuery) {
        return call(false, em -> em.createQuery(updateQuery));
    }

    @Override
    public Query createQuery(CriteriaDelete deleteQuery) {
        return call(false, em -> em.createQuery(deleteQuery));
    }

    @Override
    public <T> TypedQuery<T> createQuery(String qlString, Class<T> resultClass) {
        return call(false, em -> em.createQuery(qlString, resultClass));
    }

    @Override
    public Query createNamedQuery(String name) {
        return call(false, em -> em.createNamedQuery(name));
    }

    @Override
    public <T> TypedQuery<T> createNamedQuery(String name, Class<T> resultClass) {
        return call(false, em -> em.createNamedQuery(name, resultClass));
    }

    @Override
    public Query createNativeQuery(String sqlString) {
        return call(false, em -> em.createNativeQuery(sqlString));
    }

    @Override
    public Query createNativeQuery(String sqlString, Class resultClass) {
        return call(false, em -> em.createNativeQuery(sqlString, resultClass));
    }

    @Override
    public Query createNativeQuery(String sqlString, String resultSetMapping) {
        return call(false, em -> em.createNativeQuery(sqlString, resultSetMapping));
    }

    @Override
    public StoredProcedureQuery createNamedStoredProcedureQuery(String name) {
        return call(false, em -> em.createNamedStoredProcedureQuery(name));
    }

    @Override
    public StoredProcedureQuery createStoredProcedureQuery(String procedureName) {
        return call(false, em -> em.createStoredProcedureQuery(procedureName));
    }

    @Override
    public StoredProcedureQuery createStoredProcedureQuery(String procedureName, Class... resultClasses) {
        return call(false, em -> em.createStoredProcedureQuery(procedureName, resultClasses));
    }

    @Override
    public StoredProcedureQuery createStoredProcedureQuery(String procedureName, String... resultSetMappings) {
        return call(false, em -> em.createStoredProcedureQuery(procedureName, resultSetMappings));
    }

    @Override
    public void joinTransaction() {
        // Joining is only possible with a transaction present.
        run(true, em -> em.joinTransaction());
    }

    @Override
    public boolean isJoinedToTransaction() {
        return call(false, em -> em.isJoinedToTransaction());
    }

    @Override
    public <T> T unwrap(Class<T> cls) {
        // The wrapper is tested first, so unwrap(EntityManager.class) returns this wrapper, not
        // the provider's manager; other classes go to the acquired manager.
        return call(false, em -> cls.isInstance(this) ? cls.cast(this) : em.unwrap(cls));
    }

    @Override
    public Object getDelegate() {
        return call(false, em -> em.getDelegate());
    }

    @Override
    public EntityTransaction getTransaction() {
        // Inherited by ApplicationManagedEntityManager; the two container-managed subclasses
        // override it to throw.
        return call(false, em -> em.getTransaction());
    }

    @Override
    public EntityManagerFactory getEntityManagerFactory() {
        return call(false, em -> em.getEntityManagerFactory());
    }

    @Override
    public CriteriaBuilder getCriteriaBuilder() {
        return call(false, em -> em.getCriteriaBuilder());
    }

    @Override
    public Metamodel getMetamodel() {
        return call(false, em -> em.getMetamodel());
    }

    @Override
    public <T> EntityGraph<T> createEntityGraph(Class<T> rootType) {
        return call(false, em -> em.createEntityGraph(rootType));
    }

    @Override
    public EntityGraph<?> createEntityGraph(String graphName) {
        return call(false, em -> em.createEntityGraph(graphName));
    }

    @Override
    public EntityGraph<?> getEntityGraph(String graphName) {
        return call(false, em -> em.getEntityGraph(graphName));
    }

    @Override
    public <T> List<EntityGraph<? super T>> getEntityGraphs(Class<T> entityClass) {
        return call(false, em -> em.getEntityGraphs(entityClass));
    }
}
