/*
 * One DistributedState per category is created on demand and shared, and the service registers
 * itself with the cluster manager as RPC handler and state transfer handler under SERVICE_NAME.
 * Each mutation goes out through invokeCluster naming an underscore method and a fixed parameter
 * type array, and receiving members resolve that method on this class by reflection. Categories
 * are created on demand on both sides, so a change for a category a node has not seen creates its
 * map there.
 */
package com.fensalor.cluster.impl;

import com.fensalor.cluster.spi.CallMode;
import com.fensalor.cluster.spi.ClusterException;
import com.fensalor.cluster.spi.StateTransferHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Keeps the named DistributedState maps of this node. A change is first sent to the other members,
 * which apply it through the underscore methods, and then applied here; a joining node receives
 * every map through state transfer.
 */
class DistributedStateService implements StateTransferHandler {
    static final String SERVICE_NAME = "DistributedState";

    /**
     * Parameter types sent with each call so the receiver can find the public underscore method by
     * name and exact types; they must match those signatures.
     */
    private static final Class[] PUT_TYPES = {String.class, Object.class, Object.class};
    private static final Class[] PUTALL_TYPES = {String.class, Map.class};
    private static final Class[] REMOVE_TYPES = {String.class, Object.class};
    private static final Class[] CLEAR_TYPES = {String.class};

    private ClusterManagerImpl cmgr;
    private ConcurrentMap<String, DistributedState> states = new ConcurrentHashMap<String, DistributedState>();

    DistributedStateService(ClusterManagerImpl cmgr) {
        this.cmgr = cmgr;
        cmgr.registerRPCHandler(SERVICE_NAME, this);
        cmgr.registerStateTransferHandler(SERVICE_NAME, this);
    }

    /**
     * If the map already exists with another call mode, the mode requested last wins for that
     * category.
     */
    Map getDistributedState(String category, CallMode mode) {
        DistributedState state = getState(category, mode);
        if (state.getCallMode() != mode) {
            state.setCallMode(mode);
        }
        return state;
    }

    /**
     * putIfAbsent settles a race between two threads creating the same category: the loser drops
     * its map and uses the winner's, so each category has one DistributedState.
     */
    private DistributedState getState(String category, CallMode mode) {
        DistributedState state = states.get(category);
        if (state == null) {
            DistributedState created = new DistributedState(this, category, mode);
            state = states.putIfAbsent(category, created);
            if (state == null) {
                state = created;
            }
        }
        return state;
    }

    <K, V> void put(String category, K key, V value, CallMode mode) throws ClusterException {
        cmgr.invokeCluster(SERVICE_NAME, "_put", new Object[]{category, key, value}, PUT_TYPES, mode, true);
    }

    void putAll(String category, Map m, CallMode mode) throws ClusterException {
        // The map is copied into a HashMap so the sent argument is a serializable snapshot
        // unaffected by later changes to m.
        cmgr.invokeCluster(SERVICE_NAME, "_putAll", new Object[]{category, new HashMap(m)}, PUTALL_TYPES, mode, true);
    }

    void remove(String category, Object key, CallMode mode) throws ClusterException {
        cmgr.invokeCluster(SERVICE_NAME, "_remove", new Object[]{category, key}, REMOVE_TYPES, mode, true);
    }

    void clear(String category, CallMode mode) throws ClusterException {
        cmgr.invokeCluster(SERVICE_NAME, "_clear", new Object[]{category}, CLEAR_TYPES, mode, true);
    }

    /**
     * Called by remote members; a category this node has not seen yet is created with SYNCHRONOUS
     * mode.
     */
    public void _put(String category, Object key, Object value) {
        getState(category, CallMode.SYNCHRONOUS)._put(key, value);
    }

    public void _putAll(String category, Map m) {
        getState(category, CallMode.SYNCHRONOUS)._putAll(m);
    }

    public void _remove(String category, Object key) {
        getState(category, CallMode.SYNCHRONOUS)._remove(key);
    }

    public void _clear(String category) {
        getState(category, CallMode.SYNCHRONOUS)._clear();
    }

    /**
     * Each category is copied into a plain HashMap before serialization, so the bytes carry only
     * the entries, which must themselves be serializable; on failure null is sent, which the
     * receiver ignores.
     */
    public byte[] getCurrentState() {
        HashMap<String, HashMap> copy = new HashMap<String, HashMap>();
        for (Map.Entry<String, DistributedState> e : states.entrySet()) {
            copy.put(e.getKey(), new HashMap(e.getValue()));
        }
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bout);
            out.writeObject(copy);
            out.close();
            return bout.toByteArray();
        } catch (Exception ex) {
            cmgr.log.error("cannot write distributed state", ex);
            return null;
        }
    }

    /**
     * A null state, from a member that failed to write its own, is ignored; each received category
     * is handed to _putAll, which creates it locally if needed, and a read failure is logged,
     * keeping whatever was merged before it.
     */
    public void setCurrentState(byte[] state) {
        if (state == null) {
            return;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(state));
            Map<String, Map> copy = (Map<String, Map>) in.readObject();
            for (Map.Entry<String, Map> e : copy.entrySet()) {
                _putAll(e.getKey(), e.getValue());
            }
        } catch (Exception ex) {
            cmgr.log.error("cannot read distributed state", ex);
        }
    }
}
