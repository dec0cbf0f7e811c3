package com.fensalor.persistence.manager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceContextType;
import javax.persistence.PersistenceException;
import javax.persistence.Query;
import javax.persistence.TransactionRequiredException;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaQuery;
import javax.transaction.Status;
import javax.transaction.SystemException;

/**
 * Container-managed entity manager whose persistence context lives as long as the JTA
 * transaction. Inside a transaction every call takes a handle from the connection manager, which
 * binds one pooled provider entity manager to the transaction and shares it with every component
 * that works in it; the handle is closed after the call and the provider entity manager is let go
 * when the transaction completes. Outside a transaction reads run on a fresh application entity
 * manager, closed after the call (queries: after they are executed), and calls that change the
 * persistence context fail.
 */
public class TransactionScopedEntityManager extends EntityManagerWrapper {
    private ManagedEntityManagerFactory factory;

    public TransactionScopedEntityManager(ManagedEntityManagerFactory factory) {
        this.factory = factory;
    }

    private boolean isTransactionActive() {
        try {
            int status = factory.getTransactionManager().getStatus();
            return status == Status.STATUS_ACTIVE || status == Status.STATUS_MARKED_ROLLBACK;
        } catch (SystemException ex) {
            throw new PersistenceException(ex);
        }
    }

    @Override
    EntityManager acquire(boolean txRequired) {
        if (isTransactionActive())
            return factory.createContainerEntityManager(PersistenceContextType.TRANSACTION);
        if (txRequired)
            throw new TransactionRequiredException("No transaction is active.");
        return factory.createApplicationEntityManager(null);
    }

    @Override
    void release(EntityManager em) {
        em.close();
    }

    @Override
    public Query createQuery(String qlString) {
        if (isTransactionActive())
            return super.createQuery(qlString);
        return detached(em -> DetachedQuery.createQuery(factory, em, em.createQuery(qlString), qlString));
    }

    @Override
    public Query createNamedQuery(String name) {
        if (isTransactionActive())
            return super.createNamedQuery(name);
        return detached(em -> DetachedQuery.createNamedQuery(factory, em, em.createNamedQuery(name), name));
    }

    @Override
    public Query createNativeQuery(String sqlString) {
        if (isTransactionActive())
            return super.createNativeQuery(sqlString);
        return detached(em -> DetachedQuery.createNativeQuery(factory, em, em.createNativeQuery(sqlString), sqlString));
    }

    @Override
    public Query createNativeQuery(String sqlString, Class resultClass) {
        if (isTransactionActive())
            return super.createNativeQuery(sqlString, resultClass);
        return detached(em -> DetachedQuery.createNativeQuery(factory, em,
            em.createNativeQuery(sqlString, resultClass), sqlString, resultClass));
    }

    @Override
    public Query createNativeQuery(String sqlString, String resultSetMapping) {
        if (isTransactionActive())
            return super.createNativeQuery(sqlString, resultSetMapping);
        return detached(em -> DetachedQuery.createNativeQuery(factory, em,
            em.createNativeQuery(sqlString, resultSetMapping), sqlString, resultSetMapping));
    }

    @Override
    public <T> TypedQuery<T> createQuery(String qlString, Class<T> resultClass) {
        if (isTransactionActive())
            return super.createQuery(qlString, resultClass);
        return detachedTyped(em -> em.createQuery(qlString, resultClass));
    }

    @Override
    public <T> TypedQuery<T> createNamedQuery(String name, Class<T> resultClass) {
        if (isTransactionActive())
            return super.createNamedQuery(name, resultClass);
        return detachedTyped(em -> em.createNamedQuery(name, resultClass));
    }

    @Override
    public <T> TypedQuery<T> createQuery(CriteriaQuery<T> criteriaQuery) {
        if (isTransactionActive())
            return super.createQuery(criteriaQuery);
        return detachedTyped(em -> em.createQuery(criteriaQuery));
    }

    /** The new entity manager is closed here only when the query cannot be made. */
    private <R> R detached(Function<EntityManager, R> op) {
        EntityManager em = factory.createApplicationEntityManager(null);
        try {
            return op.apply(em);
        } catch (RuntimeException ex) {
            em.close();
            throw ex;
        }
    }

    /**
     * Typed queries are detached through a proxy: each execution closes the entity manager, and the
     * next execution or setter call rebuilds the query on a new one and replays the setter calls
     * made so far. Other calls go to the last built query.
     */
    @SuppressWarnings("unchecked")
    private <T> TypedQuery<T> detachedTyped(Function<EntityManager, TypedQuery<T>> create) {
        Function<EntityManager, Object[]> build = em -> new Object[] {em, create.apply(em)};
        Object[][] current = {detached(build)};
        List<Object[]> setters = new ArrayList<Object[]>();
        return (TypedQuery<T>) Proxy.newProxyInstance(TypedQuery.class.getClassLoader(),
            new Class<?>[] {TypedQuery.class}, (proxy, method, args) -> {
                boolean setter = method.getName().startsWith("set");
                boolean execute = method.getName().matches("getResultList|getSingleResult|executeUpdate");
                try {
                    if (current[0][0] == null && (setter || execute)) {
                        current[0] = detached(build);
                        for (Object[] call : setters)
                            ((Method) call[0]).invoke(current[0][1], (Object[]) call[1]);
                    }
                    Object result = method.invoke(current[0][1], args);
                    if (!setter)
                        return result;
                    setters.add(new Object[] {method, args});
                    return proxy;
                } catch (InvocationTargetException ex) {
                    throw ex.getCause();
                } finally {
                    if (execute && current[0][0] != null) {
                        ((EntityManager) current[0][0]).close();
                        current[0][0] = null;
                    }
                }
            });
    }

    @Override
    public boolean isJoinedToTransaction() {
        return isTransactionActive();
    }

    @Override
    public EntityTransaction getTransaction() {
        throw new IllegalStateException("A container-managed entity manager has no EntityTransaction.");
    }

    @Override
    public boolean isOpen() {
        return true;
    }

    @Override
    public void close() {
        throw new IllegalStateException("Cannot close a container-managed entity manager.");
    }
}
