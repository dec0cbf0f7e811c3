/*
 * Adapts an entity manager to the invocation Resource interface. It takes no part in transactions,
 * and every enlist, delist or release call reports false.
 */
package com.fensalor.persistence.manager;

import com.fensalor.invocation.Resource;

import javax.persistence.EntityManager;
import javax.transaction.Transaction;

class EntityManagerResource implements Resource {
    private EntityManager manager;

    EntityManagerResource(EntityManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean isTransactional() {
        return false;
    }

    @Override
    public boolean enlist(Transaction tx) {
        return false;
    }

    @Override
    public boolean delist(Transaction tx, int flags) {
        return false;
    }

    @Override
    public boolean release() {
        return false;
    }

    @Override
    public void close() {
        try {
            // Any exception thrown while closing is swallowed, so close never throws.
            manager.close();
        } catch (Exception ex) {
            // ignore
        }
    }
}
