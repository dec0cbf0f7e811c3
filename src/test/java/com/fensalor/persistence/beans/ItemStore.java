/*
 * A stateless bean that the JPA tests use. Its em is injected and bound to the current
 * transaction, and emf lets addThroughFactory create an entity manager of its own for each call.
 */
package com.fensalor.persistence.beans;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceUnit;

/** Container-managed (transaction-scoped) and application-managed entity managers. */
@Stateless
public class ItemStore {
    @PersistenceContext(unitName = "jpatest")
    private EntityManager em;

    @PersistenceUnit(unitName = "jpatest")
    private EntityManagerFactory emf;

    public void add(int id, String name) {
        em.persist(new Item(id, name));
    }

    public String name(int id) {
        Item item = em.find(Item.class, id);
        // find returns null for an id with no row, and so does this method.
        return item == null ? null : item.getName();
    }

    public long count(String name) {
        // A JPQL COUNT yields a Long, so the single result is unboxed to long.
        return (Long) em.createQuery("SELECT COUNT(i) FROM Item i WHERE i.name = :name")
            .setParameter("name", name).getSingleResult();
    }

    /** Persists through an entity manager of the application's own factory, joined to the bean's transaction. */
    public void addThroughFactory(int id, String name) {
        EntityManager own = emf.createEntityManager();
        try {
            // Joining the bean's transaction makes the insert commit together with it.
            own.joinTransaction();
            own.persist(new Item(id, name));
        } finally {
            // Closed even when persist fails; the test's count after the call shows the row was
            // still committed.
            own.close();
        }
    }
}
