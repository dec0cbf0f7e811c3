/*
 * Exposes a ManagedEntityManagerFactory as a standard EntityManagerFactory. Container code chooses
 * a transaction-scoped or an extended entity manager by context type, while application code gets
 * ApplicationManagedEntityManager instances. close always refuses; only the package-private
 * destroy releases the backing factory.
 */
package com.fensalor.persistence.manager;

import java.util.Map;

import javax.persistence.Cache;
import javax.persistence.EntityGraph;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceContextType;
import javax.persistence.PersistenceException;
import javax.persistence.PersistenceUnitUtil;
import javax.persistence.Query;
import javax.persistence.SynchronizationType;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.metamodel.Metamodel;

public class EntityManagerFactoryImpl implements EntityManagerFactory {
    private ManagedEntityManagerFactory managedFactory;

    public EntityManagerFactoryImpl(ManagedEntityManagerFactory managedFactory) {
        this.managedFactory = managedFactory;
    }

    /**
     * The map is not used. A null type counts as TRANSACTION, and every other value gets an
     * extended manager.
     */
    public EntityManager createContainerEntityManager(PersistenceContextType type, Map map) {
        if (type == null || type == PersistenceContextType.TRANSACTION)
            return new TransactionScopedEntityManager(managedFactory);
        else
            return new ExtendedEntityManager(managedFactory);
    }

    @Override
    public EntityManager createEntityManager() {
        // The cast picks the Map overload, because a bare null would match both the Map and the
        // SynchronizationType overloads.
        return createEntityManager((Map) null);
    }

    @Override
    public EntityManager createEntityManager(Map map) {
        return new ApplicationManagedEntityManager(managedFactory, map);
    }

    @Override
    public boolean isOpen() {
        return true;
    }

    @Override
    public void close() {
        throw new IllegalStateException("Cannot close a container managed entity manager factory.");
    }

    void destroy() {
        // Clearing the field after destroying it makes a second call do nothing.
        if (managedFactory != null) {
            managedFactory.destroy();
            managedFactory = null;
        }
    }

    @Override
    public Cache getCache() {
        throw new UnsupportedOperationException();
    }

    @Override
    public CriteriaBuilder getCriteriaBuilder() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Metamodel getMetamodel() {
        throw new UnsupportedOperationException();
    }

    @Override
    public PersistenceUnitUtil getPersistenceUnitUtil() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, Object> getProperties() {
        throw new UnsupportedOperationException();
    }

    /** Only synchronized application-managed entity managers are offered. */
    @Override
    public EntityManager createEntityManager(SynchronizationType type) {
        return createEntityManager(type, null);
    }

    @Override
    public EntityManager createEntityManager(SynchronizationType type, Map map) {
        // A null type also fails this test and throws.
        if (type != SynchronizationType.SYNCHRONIZED)
            throw new UnsupportedOperationException();
        return createEntityManager(map);
    }

    @Override
    public void addNamedQuery(String name, Query query) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T unwrap(Class<T> cls) {
        // Unwraps only to a type this object already is, such as EntityManagerFactory or
        // EntityManagerFactoryImpl; any other class throws PersistenceException.
        if (cls.isInstance(this))
            return cls.cast(this);
        throw new PersistenceException("Cannot unwrap to " + cls.getName());
    }

    @Override
    public <T> void addNamedEntityGraph(String graphName, EntityGraph<T> entityGraph) {
        throw new UnsupportedOperationException();
    }
}
