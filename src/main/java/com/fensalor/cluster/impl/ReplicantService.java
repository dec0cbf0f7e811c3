/*
 * For each service name a ReplicantManagerImpl maps each published name to the objects servers
 * published under it, keyed by server name. Local changes update this node first, then go
 * synchronously to the other members, which apply them through _add and _remove. Server names come
 * from the JGroups UUID registry with the address string as fallback, and list order, master
 * choice and departure clean-up all key on that name. viewAccepted drops entries of servers that
 * left; setCurrentState loads a joiner's copy, skipping its own and departed servers.
 */
package com.fensalor.cluster.impl;

import com.fensalor.cluster.spi.CallMode;
import com.fensalor.cluster.spi.ClusterException;
import com.fensalor.cluster.spi.MembershipListener;
import com.fensalor.cluster.spi.ReplicantListener;
import com.fensalor.cluster.spi.ReplicantManager;
import com.fensalor.cluster.spi.StateTransferHandler;
import com.fensalor.org.jgroups.Address;
import com.fensalor.org.jgroups.View;
import com.fensalor.org.jgroups.util.UUID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps, per service name, the objects each server publishes under a name. A server's entries are
 * sent to the other members when added or removed, handed to joining nodes by state transfer and
 * dropped when the server leaves the view.
 */
class ReplicantService implements StateTransferHandler, MembershipListener {
    static final String SERVICE_NAME = "ReplicantService";

    /**
     * Parameter types of _add and _remove, which receiving members find by name and these exact
     * types.
     */
    private static final Class[] ADD_TYPES = {String.class, Object.class, String.class, Object.class};
    private static final Class[] REMOVE_TYPES = {String.class, Object.class, String.class};

    private ClusterManagerImpl cmgr;
    /**
     * One manager per service name, created on first use by either a local caller or an incoming
     * call.
     */
    private ConcurrentMap<String, ReplicantManagerImpl> managers = new ConcurrentHashMap<String, ReplicantManagerImpl>();

    ReplicantService(ClusterManagerImpl cmgr) {
        this.cmgr = cmgr;
        cmgr.registerRPCHandler(SERVICE_NAME, this);
        cmgr.registerStateTransferHandler(SERVICE_NAME, this);
        cmgr.registerMembershipListener(this);
    }

    ReplicantManager getReplicantManager(String serviceName) {
        return getManager(serviceName);
    }

    /**
     * putIfAbsent settles concurrent creation so every caller for a service name gets the same
     * manager and the same listeners.
     */
    private ReplicantManagerImpl getManager(String serviceName) {
        ReplicantManagerImpl mgr = managers.get(serviceName);
        if (mgr == null) {
            ReplicantManagerImpl created = new ReplicantManagerImpl(serviceName);
            mgr = managers.putIfAbsent(serviceName, created);
            if (mgr == null) {
                mgr = created;
            }
        }
        return mgr;
    }

    /**
     * Undoes each registration made by the constructor; the managers and their entries stay in
     * memory.
     */
    void destroy() {
        cmgr.unregisterRPCHandler(SERVICE_NAME, this);
        cmgr.unregisterStateTransferHandler(SERVICE_NAME, this);
        cmgr.unregisterMembershipListener(this);
    }

    /**
     * UUID.get gives the logical name registered for the address; when none is registered the
     * address's string form is used.
     */
    private static String nodeName(Address address) {
        String name = UUID.get(address);
        return name != null ? name : String.valueOf(address);
    }

    private String localName() {
        return nodeName(cmgr.getLocalAddress());
    }

    /** Server names in view order; null when there is no view yet. */
    private List<String> memberNames() {
        // Before this node has joined there is no view, and callers treat null as membership
        // unknown.
        View view = cmgr.getView();
        if (view == null) {
            return null;
        }
        List<String> names = new ArrayList<String>();
        for (Address a : view.getMembers()) {
            names.add(nodeName(a));
        }
        return names;
    }

    public void _add(String service, Object name, String server, Object replicant) {
        getManager(service).put(name, server, replicant);
    }

    public void _remove(String service, Object name, String server) {
        getManager(service).delete(name, server);
    }

    /**
     * Both view arguments are ignored and membership is read from the cluster manager. Entries of
     * servers missing from the view are deleted, which also notifies listeners. Example: the view
     * A,B,C becomes A,C, so every replicant of B is removed and replicantRemoved fires with local
     * false on A and on C.
     */
    public void viewAccepted(View oldView, View newView) {
        List<String> alive = memberNames();
        if (alive == null) {
            return;
        }
        for (ReplicantManagerImpl mgr : managers.values()) {
            for (Map.Entry<Object, Map<String, Object>> e : mgr.replicants.entrySet()) {
                for (String server : e.getValue().keySet()) {
                    if (!alive.contains(server)) {
                        mgr.delete(e.getKey(), server);
                    }
                }
            }
        }
    }

    /**
     * Copies the nested maps, service name to published name to server to object, into plain
     * HashMaps for serialization; the published objects must be serializable, and any failure is
     * logged and returns null.
     */
    public byte[] getCurrentState() {
        HashMap<String, HashMap<Object, HashMap<String, Object>>> copy =
            new HashMap<String, HashMap<Object, HashMap<String, Object>>>();
        for (ReplicantManagerImpl mgr : managers.values()) {
            HashMap<Object, HashMap<String, Object>> names = new HashMap<Object, HashMap<String, Object>>();
            for (Map.Entry<Object, Map<String, Object>> e : mgr.replicants.entrySet()) {
                names.put(e.getKey(), new HashMap<String, Object>(e.getValue()));
            }
            copy.put(mgr.serviceName, names);
        }
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bout);
            out.writeObject(copy);
            out.close();
            return bout.toByteArray();
        } catch (Exception ex) {
            cmgr.log.error("cannot write replicants", ex);
            return null;
        }
    }

    public void setCurrentState(byte[] state) {
        if (state == null) {
            return;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(state));
            Map<String, Map<Object, Map<String, Object>>> copy =
                (Map<String, Map<Object, Map<String, Object>>>) in.readObject();
            // Entries under this node's own name are skipped so only this node sets them, and
            // servers not in the current view are skipped as departed; with no view yet every
            // other server's entries are accepted.
            String local = localName();
            List<String> alive = memberNames();
            for (Map.Entry<String, Map<Object, Map<String, Object>>> s : copy.entrySet()) {
                for (Map.Entry<Object, Map<String, Object>> n : s.getValue().entrySet()) {
                    for (Map.Entry<String, Object> r : n.getValue().entrySet()) {
                        String server = r.getKey();
                        if (!server.equals(local) && (alive == null || alive.contains(server))) {
                            // Goes through _add, so listeners hear each received replicant with
                            // local false.
                            _add(s.getKey(), n.getKey(), server, r.getValue());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            cmgr.log.error("cannot read replicants", ex);
        }
    }

    class ReplicantManagerImpl implements ReplicantManager<Object, Object> {
        final String serviceName;
        /**
         * Published name to a map from server name to that server's replicant; read directly by
         * the outer class for view changes and state transfer.
         */
        final ConcurrentMap<Object, Map<String, Object>> replicants = new ConcurrentHashMap<Object, Map<String, Object>>();
        /**
         * A copy-on-write list lets listeners be added or removed while a notification loop runs.
         */
        private CopyOnWriteArrayList<ReplicantListener> listeners = new CopyOnWriteArrayList<ReplicantListener>();

        ReplicantManagerImpl(String serviceName) {
            this.serviceName = serviceName;
        }

        /**
         * putIfAbsent keeps one server map per name under concurrent puts; a second put for the
         * same name and server replaces the earlier object and still notifies listeners as an add.
         */
        void put(Object name, String server, Object replicant) {
            Map<String, Object> servers = replicants.get(name);
            if (servers == null) {
                Map<String, Object> created = new ConcurrentHashMap<String, Object>();
                servers = replicants.putIfAbsent(name, created);
                if (servers == null) {
                    servers = created;
                }
            }
            servers.put(server, replicant);
            boolean local = server.equals(localName());
            for (ReplicantListener l : listeners) {
                l.replicantAdded(name, server, replicant, local);
            }
        }

        /**
         * Listeners hear only real removals: a name or server with no entry returns silently, and
         * the server map stays in replicants even when it becomes empty.
         */
        void delete(Object name, String server) {
            Map<String, Object> servers = replicants.get(name);
            Object replicant = servers == null ? null : servers.remove(server);
            if (replicant == null) {
                return;
            }
            boolean local = server.equals(localName());
            for (ReplicantListener l : listeners) {
                l.replicantRemoved(name, server, replicant, local);
            }
        }

        public void registerReplicantListener(ReplicantListener l) {
            listeners.addIfAbsent(l);
        }

        public void unregisterReplicantListener(ReplicantListener l) {
            listeners.remove(l);
        }

        /**
         * The local copy and listeners are updated before the synchronous broadcast, so if
         * invokeCluster throws ClusterException this node already holds the replicant.
         */
        public void addReplicant(Object name, Object obj) throws ClusterException {
            String local = localName();
            put(name, local, obj);
            cmgr.invokeCluster(SERVICE_NAME, "_add", new Object[]{serviceName, name, local, obj},
                               ADD_TYPES, CallMode.SYNCHRONOUS, true);
        }

        public void removeReplicant(Object name) throws ClusterException {
            // Same order as addReplicant: removed here and announced to listeners, then sent to
            // the other members.
            String local = localName();
            delete(name, local);
            cmgr.invokeCluster(SERVICE_NAME, "_remove", new Object[]{serviceName, name, local},
                               REMOVE_TYPES, CallMode.SYNCHRONOUS, true);
        }

        /**
         * Reads this node's own entry directly, whether or not a view exists.
         */
        public Object getLocalReplicant(Object name) {
            Map<String, Object> servers = replicants.get(name);
            return servers == null ? null : servers.get(localName());
        }

        /** The replicants in the order of their servers in the current view. */
        private List<Object> list(Object name) {
            // Example: view order C,A,B with entries from A and B gives A's object then B's;
            // servers not in the view are left out, and with no view the list is empty.
            List<Object> result = new ArrayList<Object>();
            Map<String, Object> servers = replicants.get(name);
            List<String> members = memberNames();
            if (servers != null && members != null) {
                for (String server : members) {
                    Object r = servers.get(server);
                    if (r != null) {
                        result.add(r);
                    }
                }
            }
            return result;
        }

        public Object[] getReplicants(Object name) {
            return list(name).toArray();
        }

        public <T> T[] getReplicants(Object name, T[] array) {
            return list(name).toArray(array);
        }

        /**
         * Counts only servers in the current view, so entries left by departed servers are not
         * counted.
         */
        public int getReplicantCount(Object name) {
            return list(name).size();
        }

        /**
         * The master is the first server in view order that has an entry for the name, and this
         * node is master only if that server is itself; for example view B,A,C with entries from A
         * and C makes A master. No view or no entry gives false.
         */
        public boolean isMasterReplica(Object name) {
            Map<String, Object> servers = replicants.get(name);
            List<String> members = memberNames();
            if (servers == null || members == null) {
                return false;
            }
            for (String server : members) {
                if (servers.containsKey(server)) {
                    return server.equals(localName());
                }
            }
            return false;
        }
    }
}
