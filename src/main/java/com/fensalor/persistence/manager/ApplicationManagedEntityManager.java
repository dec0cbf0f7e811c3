package com.fensalor.persistence.manager;

import java.util.Map;

import javax.persistence.EntityManager;

/**
 * Entity manager that an application makes from an injected EntityManagerFactory and closes
 * itself; it is the provider's own entity manager, made with the given properties.
 */
public class ApplicationManagedEntityManager extends EntityManagerWrapper {
    private EntityManager manager;

    public ApplicationManagedEntityManager(ManagedEntityManagerFactory factory, Map map) {
        manager = factory.createApplicationEntityManager(map);
    }

    @Override
    EntityManager acquire(boolean txRequired) {
        // The same manager serves every call whatever txRequired says, and the base release leaves
        // it open; only close ends it.
        return manager;
    }

    @Override
    public boolean isOpen() {
        return manager.isOpen();
    }

    @Override
    public void close() {
        manager.close();
    }
}
