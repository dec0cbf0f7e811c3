/*
 * Provides a live Set view of one source bean's collection-valued cmr-field, exposing the related
 * sink beans as EJBLocalObjects. Its contents load lazily from the persistence manager by foreign
 * key on the first size or iteration call. Until then, adds and removes are recorded in the added
 * and removed sets and replayed onto the loaded cache. When the source role is single, changes go
 * through setCmrValue on the sink's field; otherwise they write join rows and mirror the change
 * into the sink's own CMRSet if it exists. Every public operation requires an active transaction,
 * and modifying ones fail on read-only sets.
 */
package com.fensalor.ejb.persistence;

import com.fensalor.deploy.runtime.EJBRelationRole;
import com.fensalor.ejb.container.Component;
import com.fensalor.ejb.container.EJBLocalObjectImpl;
import com.fensalor.ejb.container.EntityContainer;
import com.fensalor.util.Utils;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import javax.ejb.EJBException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.TransactionManager;

/**
 * Maintains the collection of entity beans for the collection valued cmr-fields.
 */
public final class CMRSet extends AbstractSet {

    private EJBRelationRole sourceRole;
    private Component source;
    private Object sourceKey;

    private EJBRelationRole sinkRole;
    private CMRField sinkField;
    private Class sinkType;

    /**
     * True when the relation has join info; membership then lives in join rows, otherwise in the
     * sink's foreign key.
     */
    private boolean needJoins;
    private boolean readonly;

    private PersistenceManagerSupport pm;
    private TransactionManager tm;

    private Set<EntityWrapper> cache;
    /**
     * Wrappers compare by primary key, and addCache and removeCache keep these two sets disjoint.
     */
    private Set<EntityWrapper> added, removed; // added and removed collect the modifications made before the cache is populated

    CMRSet(EJBRelationRole role, Component comp) {
        this.sourceRole = role;
        this.source = comp;
        // The source key is captured once here and used in every lookup and join.
        this.sourceKey = source.getKey();

        this.sinkRole = sourceRole.getSink();
        this.sinkField = sinkRole.getCMRField();
        this.needJoins = sourceRole.getRelation().getJoinInfo() != null;

        EntityContainer sinkCont = (EntityContainer) sinkRole.getSourceEJB().getContainer();
        this.sinkType = sinkCont.getEJBLocalObjectClass();
        this.pm = (PersistenceManagerSupport) sinkCont.getPersistenceManager();
        this.tm = sinkCont.getTransactionManager();

        this.cache = null;
        this.added = Utils.newSet();
        this.removed = Utils.newSet();
    }

    void setReadOnly() {
        this.readonly = true;
    }

    void checkState(boolean modify) {
        try {
            // Without a transaction every operation, reads included, fails with
            // IllegalStateException; a SystemException from the manager is wrapped.
            if (tm.getStatus() == Status.STATUS_NO_TRANSACTION) {
                throw new IllegalStateException("Attempt to access a collection " +
                "valued cmr-field outside the scope of a transaction context.");
            }
        } catch (SystemException ex) {
            throw new EJBException(ex);
        }
        if (modify && readonly) {
            throw new UnsupportedOperationException("Cannot modify a readonly entity " +
            "bean's collection valued cmr-field.");
        }
    }

    private void populateCache() {
        // The set returned by the persistence manager becomes the cache itself and is mutated in
        // place. Add X then remove X before loading leaves added empty and removed holding X, so X
        // is dropped from the loaded set.
        this.cache = pm.findAllByForeignKey(sinkRole, sourceKey);
        for (EntityWrapper wrap : added) {
            cache.add(wrap);
        }
        added.clear();
        for (EntityWrapper wrap : removed) {
            cache.remove(wrap);
        }
        removed.clear();
    }

    // --- update operations ---

    @Override
    public boolean add(Object obj) {
        checkState(true);
        if (! sinkType.isInstance(obj)) {
            throw new IllegalArgumentException("Wrong argument type for collection add");
        }
        Component sink = ((EJBLocalObjectImpl) obj).getComponent();
        if (sink.isRemoved()) {
            throw new IllegalArgumentException("The entity bean has been removed");
        }
        // With a single source role, membership is the sink's reference back to the source, so
        // adding sets that reference and returns the persistence manager's answer.
        if (sourceRole.isOne()) {
            // 1:1 and M:1, source role returns collection with at most one value
            return pm.setCmrValue(sink, sinkField, source, false);
        }
        // A sink already present returns false, as the Set contract requires.
        if (! containsComponent(sink)) {
            return doAdd(sink);
        }
        return false;
    }

    boolean doAdd(Component sink) { // pre-condition: M:N relation && sink != null && !containsComponent(sink)
        if (needJoins) {
            // Adds the join for both sides of this M:N cmr-field
            pm.addJoin(sinkRole, sink.getKey(), sourceRole, sourceKey);
            // The sink's own set may not exist yet; then only the join row is written.
            CMRSet sinkSet = pm.getInternalCmrSet(sink, sinkField);
            if (sinkSet != null) {
                sinkSet.addCache(source);
            }
        }
        return addCache(sink);
    }

    private boolean addCache(Component sink) {
        EntityWrapper wrap = new EntityWrapper(sink);
        if (cache == null) { // Not yet fetched from database
            // Before loading, adding cancels any pending removal of the same key.
            removed.remove(wrap);
            return added.add(wrap);
        } else { // Fetched from database
            return cache.add(wrap);
        }
    }

    @Override
    public boolean remove(Object obj) {
        checkState(true);
        if (! sinkType.isInstance(obj)) {
            throw new IllegalArgumentException("Wrong argument type for collection remove");
        }
        Component sink = ((EJBLocalObjectImpl) obj).getComponent();
        if (sink.isRemoved()) {
            throw new IllegalArgumentException("The entity bean has been removed");
        }
        if (sourceRole.isOne()) {
            // 1:1 and M:1, source role returns collection with at most one value
            if (! containsComponent(sink)) {
                return false;
            }
            return pm.setCmrValue(sink, sinkField, null, true);
        }
        if (containsComponent(sink)) {
            return doRemove(sink);
        }
        return false;
    }

    void removeComponent(Component sink) {
        // Used by the iterators after their entry is already gone from the cache, so unlike
        // doRemove it does not touch this set's cache again.
        if (sourceRole.isOne()) {
            // 1:1 and M:1, source role returns collection with at most one value
            pm.setCmrValue(sink, sinkField, null, true);
        } else { // M:N
            assert needJoins;
            pm.removeJoin(sinkRole, sink.getKey(), sourceRole, sourceKey);
            CMRSet sinkSet = pm.getInternalCmrSet(sink, sinkField);
            if (sinkSet != null) {
                sinkSet.removeCache(source);
            }
        }
    }

    boolean doRemove(Component sink) {
        if (needJoins) {
            // Removes the join for both sides of this M:N cmr-field
            pm.removeJoin(sinkRole, sink.getKey(), sourceRole, sourceKey);
            CMRSet sinkSet = pm.getInternalCmrSet(sink, sinkField);
            if (sinkSet != null) {
                sinkSet.removeCache(source);
            }
        }
        return removeCache(sink);
    }

    private boolean removeCache(Component sink) {
        EntityWrapper wrap = new EntityWrapper(sink);
        // Before loading, removing cancels any pending add and records the removal for replay.
        if (cache == null) {
            added.remove(wrap);
            return removed.add(wrap);
        } else {
            return cache.remove(wrap);
        }
    }

    // --- query operations

    @Override
    public int size() {
        checkState(false);
        // Counting forces the full load from the database.
        if (cache == null) populateCache();
        return cache.size();
    }

    @Override
    public boolean contains(Object obj) {
        checkState(false);
        if (! sinkType.isInstance(obj)) {
            // an object of the wrong type is simply not contained
            return false;
        }
        Component sink = ((EJBLocalObjectImpl) obj).getComponent();
        return containsComponent(sink);
    }

    boolean containsComponent(Component sink) {
        // Before loading, membership is answered without a full fetch, either by comparing the
        // sink's foreign key with the source key or by asking for a join row.
        if (cache != null) {
            return cache.contains(new EntityWrapper(sink));
        } else {
            if (! needJoins) {
                return sourceKey.equals(pm.getForeignKey(sink, sinkField));
            } else {
                return pm.hasJoin(sinkRole, sink.getKey(), sourceRole, sourceKey);
            }
        }
    }

    @Override
    public boolean containsAll(Collection c) {
        checkState(false);
        for (Iterator it = c.iterator(); it.hasNext();) {
            if (! this.contains(it.next())) return false;
        }
        return true;
    }

    @Override
    public boolean addAll(Collection c) {
        checkState(true);
        if (c instanceof CMRSet) { // copy first, the adds may modify the given set
            c = new ArrayList(c);
        }

        boolean modified = false;
        for (Iterator it = c.iterator(); it.hasNext();) {
            // The non-short-circuit |= makes sure every element is added even after one returns
            // true.
            modified |= this.add(it.next());
        }
        return modified;
    }

    @Override
    public boolean removeAll(Collection c) {
        checkState(true);
        if (c instanceof CMRSet) {
            c = new ArrayList(c);
        }

        boolean modified = false;
        for (Iterator it = c.iterator(); it.hasNext();) {
            modified |= this.remove(it.next());
        }
        return modified;
    }

    @Override
    public boolean retainAll(Collection c) {
        checkState(true);
        if (c instanceof CMRSet) {
            c = new ArrayList(c);
        }

        boolean modified = false;
        // Removal goes through the iterator, so each dropped member is unlinked via
        // removeComponent.
        for (Iterator it = this.iterator(); it.hasNext();) {
            if (! c.contains(it.next())) {
                it.remove();
                modified = true;
            }
        }

        return modified;
    }

    @Override
    public void clear() {
        checkState(true);
        // Each removal goes through the iterator, which unlinks the member in storage as well as
        // in the cache.
        for (Iterator it = this.iterator(); it.hasNext();) {
            it.next();
            it.remove();
        }
    }

    @Override
    public Iterator iterator() {
        checkState(false);
        if (cache == null) populateCache();
        return new EJBLocalObjectIterator(cache.iterator());
    }

    Iterator<Component> components() {
        // Internal access with no transaction or read-only check, unlike iterator.
        if (cache == null) populateCache();
        return new ComponentIterator(cache.iterator());
    }


    private class ComponentIterator implements Iterator<Component> {
        private Iterator<EntityWrapper> iter;
        private Component comp;

        ComponentIterator(Iterator<EntityWrapper> iter) {
            this.iter = iter;
        }

        public boolean hasNext() { // not necessary to check the state here
            return iter.hasNext();
        }

        public Component next() {
            EntityWrapper wrap = iter.next();
            // The persistence manager turns the stored wrapper back into a live component.
            comp = pm.getComponent(wrap);
            return comp;
        }

        public void remove() {
            iter.remove();
            removeComponent(comp);
        }
    }


    private class EJBLocalObjectIterator implements Iterator {
        private Iterator<EntityWrapper> iter;
        private Component comp;

        EJBLocalObjectIterator(Iterator<EntityWrapper> iter) {
            this.iter = iter;
        }

        public boolean hasNext() {
            checkState(false);
            return iter.hasNext();
        }

        public Object next() {
            checkState(false);
            EntityWrapper wrap = iter.next();
            comp = pm.getComponent(wrap);
            return comp.getEJBLocalObject();
        }

        public void remove() {
            // The modify check here makes read-only sets reject removal through the iterator too.
            checkState(true);
            iter.remove();
            removeComponent(comp);
        }
    }
}
