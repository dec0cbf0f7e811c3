package com.fensalor.cluster.impl;

import com.fensalor.cluster.spi.CallMode;
import com.fensalor.cluster.spi.ClusterException;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Map used for sharing data in the cluster. When you put a <code>K/V</code> into this state,
 * it is visible by other servers in the cluster.
 */
class DistributedState<K, V> extends ConcurrentHashMap<K, V> {
	private transient DistributedStateService service;
    private transient String category;

    private transient CallMode mode;

    DistributedState(DistributedStateService service, String category, CallMode mode) {
        this.service = service;
        this.category = category;
        this.mode = mode;
    }

    CallMode getCallMode() {
        return mode;
    }

    void setCallMode(CallMode mode) {
        this.mode = mode;
    }

    /**
     * Propagates the put through the service, then applies it locally.
     */
    @Override
    public V put(K key, V value) {
        try {
            // The service call comes first, so a ClusterException leaves the local map unchanged.
            // The failure is rethrown unchecked because Map.put declares no checked exceptions.
            service.put(category, key, value, mode);
        } catch (ClusterException ex) {
            throw new RuntimeException("put failed", ex);
        }
        return super.put(key, value);
    }

    /**
     * Applies the entry to the local map only, without going through the service. The same holds
     * for _putAll, _remove and _clear.
     */
    void _put(K key, V value) {
    	super.put(key, value);
    }

    /**
     * Propagates the putAll through the service, then applies it locally.
     */
    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        try {
            service.putAll(category, m, mode);
        } catch (ClusterException ex) {
            throw new RuntimeException("putAll failed", ex);
        }
        super.putAll(m);
    }

    void _putAll(Map<? extends K, ? extends V> m) {
    	super.putAll(m);
    }

    /**
     * Propagates the remove through the service, then applies it locally.
     */
    @Override
    public V remove(Object key) {
        try {
            service.remove(category, key, mode);
        } catch (ClusterException ex) {
            throw new RuntimeException("remove failed", ex);
        }
        return super.remove(key);
    }

    void _remove(Object key) {
    	super.remove(key);
    }

    /**
     * Propagates the clear through the service, then applies it locally.
     */
    @Override
    public void clear() {
        try {
            service.clear(category, mode);
        } catch (ClusterException ex) {
            throw new RuntimeException("clear failed", ex);
        }
        super.clear();
    }

    void _clear() {
    	super.clear();
    }

    @Override
    public Collection<V> values() {
    	// The view is read-only because removing through the live view would change the local map
    	// without going through the service.
    	return Collections.unmodifiableCollection(super.values());
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
    	// This view is read-only for the same reason as values().
    	return Collections.unmodifiableSet(super.entrySet());
    }
}
