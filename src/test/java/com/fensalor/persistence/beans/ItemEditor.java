package com.fensalor.persistence.beans;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;

/** An extended persistence context: the loaded item stays managed between calls. */
@Stateful
public class ItemEditor {
    /**
     * EXTENDED: the context lives as long as this stateful bean, so the item found in load stays
     * managed across calls.
     */
    @PersistenceContext(unitName = "jpatest", type = PersistenceContextType.EXTENDED)
    private EntityManager em;
    private Item item;

    public void load(int id) {
        item = em.find(Item.class, id);
    }

    /** Changes the item outside a transaction; says whether it is still managed. */
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public boolean rename(String name) {
        // If load found no row, item is null and this throws NullPointerException.
        item.setName(name);
        return em.contains(item);
    }

    /** The next transaction writes the change made in rename. */
    @Remove
    public void save() {
    }
}
