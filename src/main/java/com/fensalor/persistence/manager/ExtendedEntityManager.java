package com.fensalor.persistence.manager;

import com.fensalor.invocation.InvocationContext;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceContextType;
import javax.transaction.Transaction;

/**
 * Container-managed entity manager with an extended persistence context, made once for a stateful
 * session bean instance: it keeps one handle for the bean's life. The handle is registered with
 * the bean, so it joins each transaction the bean works in, and it is closed when the bean's
 * resources are closed.
 */
public class ExtendedEntityManager extends EntityManagerWrapper {
    /**
     * Created once in the constructor and never replaced; acquire hands out this same object for
     * every call.
     */
    private EntityManager handle;

    public ExtendedEntityManager(ManagedEntityManagerFactory factory) {
        handle = factory.createContainerEntityManager(PersistenceContextType.EXTENDED);
        // The container enlists the bean's registered resources in each transaction it starts or
        // joins for a business method; this one then joins the context to that transaction.
        InvocationContext.registerResource(new EntityManagerResource(handle) {
            @Override
            public boolean isTransactional() {
                return true;
            }

            @Override
            public boolean enlist(Transaction tx) {
                // Joins the extended context to the transaction being started or joined, so
                // changes made in it commit or roll back with that transaction.
                handle.joinTransaction();
                return true;
            }
        });
    }

    @Override
    EntityManager acquire(boolean txRequired) {
        // txRequired is ignored, so changing calls work with or without a transaction. The base
        // release leaves the handle open.
        return handle;
    }

    @Override
    public EntityTransaction getTransaction() {
        throw new IllegalStateException("A container-managed entity manager has no EntityTransaction.");
    }

    @Override
    public boolean isOpen() {
        return handle.isOpen();
    }

    @Override
    public void close() {
        // The application never closes it; it closes along with the bean's resources.
        throw new IllegalStateException("Cannot close a container-managed entity manager.");
    }
}
