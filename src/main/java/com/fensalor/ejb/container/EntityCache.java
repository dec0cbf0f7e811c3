/*
 * Keeps entity contexts in a chained hash table keyed by primary key, owning container and
 * optional transaction, and mirrors every add and remove into an LRU list. recycle passivates the
 * contexts beyond maxSize, then drops soft-referenced components that the garbage collector has
 * cleared. A second map holds soft references to EntityComponent objects by ObjectKey; it is
 * guarded by locking the map itself, while the hash table and LRU list are guarded by the cache's
 * own monitor.
 */
package com.fensalor.ejb.container;

import com.fensalor.util.Utils;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.transaction.Transaction;

/**
 * 缓存entity实例，使用hashtable管理缓存。
 */
public final class EntityCache {
    private int maxSize;
    private LRUList lru = new LRUList();
    private EntityContextImpl[] table;
    private int size;
    private int threshold;
    private static final int INITIAL_CAPACITY = 101;
    private static final float LOAD_FACTOR = 0.75f;
    //持有EJB实例的soft reference，只持有EJB，但不持有EJB的context
    private Map<ObjectKey, SoftRef> activeComponents = Utils.newMap();
    /**
     * Cleared SoftRef objects are enqueued here, and removeStaleComponents polls it to drop their
     * map entries.
     */
    private ReferenceQueue refQueue = new ReferenceQueue();

    public EntityCache(int maxSize) {
        this.maxSize = maxSize;
        this.table = new EntityContextImpl[INITIAL_CAPACITY];
        // With 101 slots the threshold is (int)75.75 = 75 entries.
        this.threshold = (int)(INITIAL_CAPACITY * LOAD_FACTOR);
    }

    public int size() {
        return size;
    }

    //在hashtable中获得key，若该key和事务匹配，则返回EntityContextImpl实例
    public synchronized EntityContextImpl get(Object key, Transaction tx, Container c) {
        // The transaction's hash is folded in, so the same key can sit in the table once per
        // transaction; for example key hash 10 and tx hash 3 give 10 ^ 3 = 9, bucket 9 % 101 = 9.
        int hash = key.hashCode();
        if(tx != null)
            hash ^= tx.hashCode(); //如果有事务，则将事务的hashcode和key进行异或

        EntityContextImpl[] tab = table;
        // Masking with Integer.MAX_VALUE clears the sign bit, so a negative hash still yields an
        // index in 0..length-1.
        int index = (hash & Integer.MAX_VALUE) % tab.length;
        for(EntityContextImpl e = tab[index]; e != null; e = e.hash_next) {
            // A lookup with a null tx matches only entries added with a null tx; a non-null tx
            // matches the identical or an equal transaction, and the container must be the same
            // instance.
            if((e.hash_code == hash) && (e.container == c) && (e.key.equals(key)) &&
                ((e.hash_tx == tx) || (tx != null && tx.equals(e.hash_tx)))) {
                return e;
            }
        }
        return null;
    }

    public synchronized void add(EntityContextImpl ctx, Transaction tx) {
        assert get(ctx.key, tx, ctx.container) == null;

        // Growth happens before insertion: with 75 entries already present, the next add grows the
        // table to 203 slots with threshold 152.
        if(size >= threshold) {
            rehash();
        }

        int hash = ctx.key.hashCode();
        if(tx != null)
            hash ^= tx.hashCode();

        EntityContextImpl[] tab = table;
        int index = (hash & Integer.MAX_VALUE) % tab.length;
        // Storing the transaction and combined hash on the context lets remove and rehash find its
        // bucket without the key or transaction.
        ctx.hash_tx = tx;
        ctx.hash_code = hash;
        // New entries go at the head of the bucket's chain.
        ctx.hash_next = tab[index];
        tab[index] = ctx;
        size++;
        lru.add(ctx);
    }

    public synchronized boolean remove(EntityContextImpl ctx) {
        EntityContextImpl e;
        EntityContextImpl last = null;
        EntityContextImpl[] tab = table;
        // Relies on the hash_code stored by add; entries are matched by identity, and a context
        // not in the table returns false with the LRU list untouched.
        int index = (ctx.hash_code & Integer.MAX_VALUE) % tab.length;
        for(e = tab[index]; e != null; e = e.hash_next) {
            if(e == ctx) {
                if(last != null) {
                    last.hash_next = e.hash_next;
                } else {
                    tab[index] = e.hash_next;
                }
                size--;
                lru.remove(ctx);
                return true;
            }
            last = e;
        }
        return false;
    }

    public final EntityContextImpl get(Object key, Container c) {
        return get(key, null, c);
    }

    public final void add(EntityContextImpl ctx) {
        add(ctx, null);
    }
    
    public synchronized List<EntityContextImpl> getAll(Container c) {
        List<EntityContextImpl> result = Utils.newList();
        EntityContextImpl[] tab = table;
        // Buckets are scanned from the highest index down, so the result follows bucket order, not
        // insertion order.
        for(int i = tab.length; i-- > 0;) {
            for(EntityContextImpl e = tab[i]; e != null; e = e.hash_next) {
                if(e.container == c) {
                    result.add(e);
                }
            }
        }
        return result;
    }
    
    private void rehash() {
        EntityContextImpl[] oldTable = table;
        int oldCapacity = oldTable.length;
        // Doubling plus one keeps the capacity odd: 101, 203, 407.
        int newCapacity = oldCapacity * 2 + 1;
        EntityContextImpl[] newTable = new EntityContextImpl[newCapacity];
        this.threshold = (int)(newCapacity * LOAD_FACTOR);
        this.table = newTable;

        // Existing nodes are relinked rather than copied, so each chain's order in the new table
        // is reversed.
        for(int i = oldCapacity; --i >= 0;) {
            for(EntityContextImpl old = oldTable[i]; old != null;) {
                EntityContextImpl e = old;
                old = old.hash_next;
                int index = (e.hash_code & Integer.MAX_VALUE) % newCapacity;
                e.hash_next = newTable[index];
                newTable[index] = e;
            }
        }
    }

    public synchronized void updateLru(EntityContextImpl ctx) {
        lru.update(ctx);
    }

    //回收当前缓存中的ejb，并从软引用队列中清除ejb
    public void recycle() {
        // Passivation runs first, then the reference queue is drained.
        passivateEJBs();
        removeStaleComponents();
    }

    //计算要放入休息状态的ejb个数，超过maxsize的部分会被放入休息状态
    private synchronized Context[] getPassivateList() {
        // Only the surplus over maxSize is taken; with 110 entries and maxSize 100 the list holds
        // 10 contexts.
        int count = lru.size() - maxSize;
        if (count <= 0) {
            return null;
        }

        Context[] passivateList = new Context[count];
        Context ctx = lru.getLeast();
        // Starting from getLeast and stepping with getPrevious, the array is filled from its last
        // slot down, so slot count-1 holds the getLeast context.
        for (int i = count; --i>=0;) {
            passivateList[i] = ctx;
            ctx = lru.getPrevious(ctx);
        }
        return passivateList;
    }
    
    //将非活动的EJB实例进行钝化
    private void passivateEJBs() {
        // The cache lock is held only while building the list; passivateEJB is called after it is
        // released.
        Context[] passivateList = getPassivateList();
        if (passivateList == null)
            return;

        for (int i = passivateList.length; --i>=0;) {
            // Every LRU entry is cast to EntityContextImpl and its container to EntityContainer.
            EntityContextImpl ctx = (EntityContextImpl)passivateList[i];
            EntityContainer ec = (EntityContainer)ctx.getContainer();
            ec.passivateEJB(ctx);
        }
    }

    //当把EJB缓存起来时，使用softreferences保存EJB，这种类型的引用只有当没有“强”引用时，才被垃圾回收
    public void addComponent(ObjectKey key, EntityComponent comp) {
        SoftRef ref = new SoftRef(key, comp, refQueue);
        synchronized(activeComponents) {
            // Putting a new reference under an existing key replaces the old one, which may still
            // be enqueued later.
            activeComponents.put(key, ref);
        }
    }
    
    public EntityComponent getComponent(ObjectKey key) {
        SoftRef ref;
        synchronized(activeComponents) {
            ref = activeComponents.get(key);
        }
        if(ref != null) {
            EntityComponent comp = ref.get();
            // A component whose key is null has been destroyed, so it is treated as absent.
            if(comp != null && comp.key != null) {
                return comp;
            }
        }
        //soft reference已被清除或实体已删除
        return null;
    }
    
    private void removeStaleComponents() {
        SoftRef ref;
        while((ref = (SoftRef)refQueue.poll()) != null) {
            synchronized(activeComponents) {
                // The identity check keeps a stale, replaced reference from removing a newer
                // mapping under the same key.
                if(activeComponents.get(ref.key) == ref) {
                    activeComponents.remove(ref.key);
                }
            }
        }
    }
    
    public void removeAllComponents(EntityContainer container) {
        synchronized(activeComponents) {
            for(Iterator<SoftRef> it = activeComponents.values().iterator(); it.hasNext();) {
                SoftRef ref = it.next();
                EntityComponent comp = ref.get();
                // Entries whose referent is already cleared are dropped too, whatever their
                // container.
                if(comp == null || comp.getContainer() == container) {
                    it.remove(); //移除属于该容器或已被回收的ejb实例
                }
            }
        }
    }

    /**
     * Carries the map key because once the reference is cleared and polled, the component is no
     * longer reachable.
     */
    private static class SoftRef extends SoftReference<EntityComponent> {
        public ObjectKey key;

        public SoftRef(ObjectKey key, EntityComponent comp, ReferenceQueue queue) {
            super(comp, queue);
            this.key = key;
        }
    }
}
