/*
 * Wraps a JPA query so that each run happens on its own short-lived entity manager, which is
 * closed as soon as the run ends. Every setter applies its value to the current delegate query at
 * once and also records it as a replayable QueryParameter. getDelegate builds a delegate lazily
 * from the stored query kind and string on a new entity manager from the factory, then replays
 * every recorded setting onto it. getResultList and getSingleResult call cleanup after running, so
 * settings may still be changed between runs, and the next use rebuilds the query with all
 * settings applied. Reading query state back is not offered.
 */
package com.fensalor.persistence.manager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;
import javax.persistence.Parameter;
import javax.persistence.Query;
import javax.persistence.TemporalType;
import javax.persistence.TransactionRequiredException;

public class DetachedQuery implements Query {
    /**
     * Query that setters and result calls act on; null until first needed and again after every
     * cleanup.
     */
    private Query delegate;
    private ManagedEntityManagerFactory emf;
    /**
     * Entity manager that owns the delegate; cleanup closes it and clears this field.
     */
    private EntityManager em;
    private QueryType queryType;
    private String queryString;
    private Class resultClass;
    private String resultSetMapping;
    /**
     * Every setter call in call order; never cleared, so all earlier settings survive each cleanup
     * and are replayed onto each new delegate.
     */
    private List<QueryParameter> parameters = new ArrayList<QueryParameter>();

    private enum QueryType {
        EJBQL, NAMED, NATIVE
    }

    /**
     * One recorded setter call that can be applied again to any Query, including one built later
     * on a different entity manager.
     */
    private static abstract class QueryParameter {
        public abstract void apply(Query q);
    }

    /**
     * The given query becomes the first delegate; if it is null, one is built from ejbqlString on
     * first use.
     */
    public static Query createQuery(ManagedEntityManagerFactory emf, EntityManager em, Query query, String ejbqlString) {
        return new DetachedQuery(emf, em, query, QueryType.EJBQL, ejbqlString, null, null);
    }

    public static Query createNamedQuery(ManagedEntityManagerFactory emf, EntityManager em, Query query, String name) {
        return new DetachedQuery(emf, em, query, QueryType.NAMED, name, null, null);
    }

    public static Query createNativeQuery(ManagedEntityManagerFactory emf, EntityManager em, Query query,
            String sqlString) {
        return new DetachedQuery(emf, em, query, QueryType.NATIVE, sqlString, null, null);
    }

    public static Query createNativeQuery(ManagedEntityManagerFactory emf, EntityManager em, Query query,
            String sqlString, Class resultClass) {
        return new DetachedQuery(emf, em, query, QueryType.NATIVE, sqlString, resultClass, null);
    }

    public static Query createNativeQuery(ManagedEntityManagerFactory emf, EntityManager em, Query query,
            String sqlString, String resultSetMapping) {
        return new DetachedQuery(emf, em, query, QueryType.NATIVE, sqlString, null, resultSetMapping);
    }

    /**
     * Only the factory methods above reach this constructor, and each passes at most one of
     * resultClass and resultSetMapping.
     */
    private DetachedQuery(ManagedEntityManagerFactory emf, EntityManager em, Query query, QueryType queryType,
            String queryString, Class resultClass, String resultSetMapping) {
        this.emf = emf;
        this.em = em;
        this.delegate = query;
        this.queryType = queryType;
        this.queryString = queryString;
        this.resultClass = resultClass;
        this.resultSetMapping = resultSetMapping;
    }

    @Override
    public List getResultList() {
        try {
            // cleanup sits in finally, so the entity manager is closed whether the query returns
            // or throws, and the next call starts on a fresh one.
            return getDelegate().getResultList();
        } finally {
            cleanup();
        }
    }

    @Override
    public Object getSingleResult() {
        try {
            return getDelegate().getSingleResult();
        } finally {
            cleanup();
        }
    }

    /**
     * Any held entity manager is closed, and then the call always throws; no update is run through
     * this wrapper.
     */
    public int executeUpdate() {
        cleanup();
        throw new TransactionRequiredException("Transaction required to execute update query.");
    }

    @Override
    public Query setMaxResults(final int maxResults) {
        // Applied before it is recorded: if it were recorded first, a delegate built here by
        // getDelegate would get this setting from the replay and then again from the direct call.
        getDelegate().setMaxResults(maxResults);
        // Recorded even though it was already applied, so that it still holds after cleanup
        // discards this delegate.
        addQueryParameter(new QueryParameter() {
            @Override
            public void apply(Query q) {
                q.setMaxResults(maxResults);
            }
        });
        return this;
    }

    @Override
    public Query setFirstResult(final int startPosition) {
        getDelegate().setFirstResult(startPosition);
        addQueryParameter(new QueryParameter() {
            @Override
            public void apply(Query q) {
                q.setFirstResult(startPosition);
            }
        });
        return this;
    }

    @Override
    public Query setHint(final String name, final Object value) {
        getDelegate().setHint(name, value);
        addQueryParameter(new QueryParameter() {
            @Override
            public void apply(Query q) {
                q.setHint(name, value);
            }
        });
        return this;
    }

    @Override
    public Query setParameter(final String name, final Object value) {
        getDelegate().setParameter(name, value);
        addQueryParameter(new QueryParameter() {
            @Override
            public void apply(Query q) {
                q.setParameter(name, value);
            }
        });
        return this;
    }

    @Override
    public Query setParameter(final String name, final Date value, final TemporalType temporalType) {
        getDelegate().setParameter(name, value, temporalType);
        addQueryParameter(new QueryParameter() {
            @Override
            public void apply(Query q) {
                q.setParameter(name, value, temporalType);
            }
        });
        return this;
    }

    @Override
    public Query setParameter(final String name, final Calendar value, final TemporalType temporalType) {
        getDelegate().setParameter(name, value, temporalType);
        addQueryParameter(new QueryParameter() {
            @Override
            public void apply(Query q) {
                q.setParameter(name, value, temporalType);
            }
        });
        return this;
    }

    @Override
    public Query setParameter(final int position, final Object value) {
        getDelegate().setParameter(position, value);
        addQueryParameter(new QueryParameter() {
            @Override
            public void apply(Query q) {
                q.setParameter(position, value);
            }
        });
        return this;
    }

    @Override
    public Query setParameter(final int position, final Date value, final TemporalType temporalType) {
        getDelegate().setParameter(position, value, temporalType);
        addQueryParameter(new QueryParameter() {
            @Override
            public void apply(Query q) {
                q.setParameter(position, value, temporalType);
            }
        });
        return this;
    }

    @Override
    public Query setParameter(final int position, final Calendar value, final TemporalType temporalType) {
        getDelegate().setParameter(position, value, temporalType);
        addQueryParameter(new QueryParameter() {
            @Override
            public void apply(Query q) {
                q.setParameter(position, value, temporalType);
            }
        });
        return this;
    }

    @Override
    public Query setFlushMode(final FlushModeType flushMode) {
        getDelegate().setFlushMode(flushMode);
        addQueryParameter(new QueryParameter() {
            @Override
            public void apply(Query q) {
                q.setFlushMode(flushMode);
            }
        });
        return this;
    }

    private Query getDelegate() {
        if (delegate == null) {
            // The entity manager comes from the factory, which is passed null; any entity manager
            // held here is replaced.
            em = emf.createApplicationEntityManager(null);
            switch (queryType) {
                case EJBQL:
                    delegate = em.createQuery(queryString);
                    break;
                case NAMED:
                    delegate = em.createNamedQuery(queryString);
                    break;
                case NATIVE:
                    // resultClass is checked before resultSetMapping; a native query with neither
                    // gets the plain overload.
                    if (resultClass != null)
                        delegate = em.createNativeQuery(queryString, resultClass);
                    else if (resultSetMapping != null)
                        delegate = em.createNativeQuery(queryString, resultSetMapping);
                    else
                        delegate = em.createNativeQuery(queryString);
                    break;
            }
            // Replayed in recorded order, so a later call wins: setMaxResults(10) followed by
            // setMaxResults(20) leaves the new delegate with 20.
            for (QueryParameter param : parameters) {
                param.apply(delegate);
            }
        }
        return delegate;
    }

    private void cleanup() {
        // The delegate belongs to the entity manager closed below, so it is dropped here to force
        // getDelegate to rebuild it.
        delegate = null;
        if (em != null) {
            em.close();
            em = null;
        }
    }

    private void addQueryParameter(QueryParameter parameter) {
        parameters.add(parameter);
    }

    /**
     * From here to the end of the class every method throws UnsupportedOperationException,
     * including the setters that take Parameter objects and setLockMode.
     */
    @Override
    public int getFirstResult() {
        throw new UnsupportedOperationException();
    }

    @Override
    public FlushModeType getFlushMode() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, Object> getHints() {
        throw new UnsupportedOperationException();
    }

    @Override
    public LockModeType getLockMode() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getMaxResults() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Parameter<?> getParameter(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Parameter<?> getParameter(int position) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> Parameter<T> getParameter(String name, Class<T> type) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> Parameter<T> getParameter(int position, Class<T> type) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T getParameterValue(Parameter<T> param) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object getParameterValue(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object getParameterValue(int position) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<Parameter<?>> getParameters() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isBound(Parameter<?> param) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Query setLockMode(LockModeType lockMode) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> Query setParameter(Parameter<T> param, T value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Query setParameter(Parameter<Calendar> param, Calendar value, TemporalType temporalType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Query setParameter(Parameter<Date> param, Date value, TemporalType temporalType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T unwrap(Class<T> cls) {
        throw new UnsupportedOperationException();
    }
}
