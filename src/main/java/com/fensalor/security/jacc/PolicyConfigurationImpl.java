/*
 * Keeps one JACC policy configuration per context id in a static map and decides permission checks
 * against it. open hands the configuration out in the open state, the add and remove methods fill
 * it while open, commit puts it in service and delete empties it; inServiceConfig is how checks
 * find it. Linked configurations share one set object, guarded by the class lock, through which a
 * configuration without a role mapper borrows that of any linked one. Statement methods and
 * implies lock the instance, so a check never sees a half-applied change.
 */
package com.fensalor.security.jacc;

import com.fensalor.security.RoleMapper;

import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Principal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.jacc.PolicyConfiguration;

/**
 * The JACC policy statements of one policy context: excluded, unchecked and per-role
 * permissions. States follow JACC: open (being filled), in service (used by ServerPolicy) and
 * deleted. Linked contexts share the role mapping of the application they belong to.
 */
final class PolicyConfigurationImpl implements PolicyConfiguration {
    private static final int OPEN = 0;
    private static final int IN_SERVICE = 1;
    private static final int DELETED = 2;

    /**
     * An entry is never taken out of this map; delete only empties the configuration and marks it.
     */
    private static final ConcurrentHashMap<String, PolicyConfigurationImpl> configs =
        new ConcurrentHashMap<String, PolicyConfigurationImpl>();

    private final String contextId;
    private int state = OPEN;
    private Permissions excluded = new Permissions();
    private Permissions unchecked = new Permissions();
    private Map<String, Permissions> roles = new HashMap<String, Permissions>();
    /**
     * Each configuration starts linked only to itself; linked configurations hold the very same
     * set instance, so a change to it is seen by all of them.
     */
    private Set<PolicyConfigurationImpl> links = newLinks();
    /**
     * Package-visible and unsynchronized; null until code outside this class assigns it.
     */
    RoleMapper roleMapper;

    private PolicyConfigurationImpl(String contextId) {
        this.contextId = contextId;
    }

    private Set<PolicyConfigurationImpl> newLinks() {
        Set<PolicyConfigurationImpl> set = new HashSet<PolicyConfigurationImpl>();
        set.add(this);
        return set;
    }

    /**
     * Returns the configuration of the context in the open state, creating it if needed;
     * with remove, its statements and links are dropped first.
     */
    static PolicyConfigurationImpl open(String contextId, boolean remove) {
        PolicyConfigurationImpl pc = configs.get(contextId);
        if (pc == null) {
            PolicyConfigurationImpl created = new PolicyConfigurationImpl(contextId);
            // Two threads may both miss the id; putIfAbsent keeps one object and the loser takes
            // the winner's, so an id has a single configuration. A new one is already open and
            // empty.
            pc = configs.putIfAbsent(contextId, created);
            if (pc == null) {
                return created;
            }
        }
        synchronized (pc) {
            // Reopening a deleted context clears it whatever remove says; a committed one keeps
            // its statements unless remove is true.
            if (remove || pc.state == DELETED) {
                pc.clear();
            }
            pc.state = OPEN;
        }
        return pc;
    }

    static PolicyConfigurationImpl inServiceConfig(String contextId) {
        PolicyConfigurationImpl pc = configs.get(contextId);
        return (pc != null && pc.inService()) ? pc : null;
    }

    private void clear() {
        excluded = new Permissions();
        unchecked = new Permissions();
        roles.clear();
        // Clearing also takes this configuration out of its link group.
        unlink();
    }

    private void unlink() {
        synchronized (PolicyConfigurationImpl.class) {
            // The other members keep the old shared set without this one, and this configuration
            // starts a group of its own.
            links.remove(this);
            links = newLinks();
        }
    }

    private void checkOpen() {
        if (state != OPEN) {
            throw new UnsupportedOperationException(
                "policy context " + contextId + " is not open");
        }
    }

    public String getContextID() {
        return contextId;
    }

    public synchronized void addToRole(String roleName, PermissionCollection permissions) {
        checkOpen();
        Enumeration<Permission> e = permissions.elements();
        while (e.hasMoreElements()) {
            addToRole(roleName, e.nextElement());
        }
    }

    public synchronized void addToRole(String roleName, Permission permission) {
        checkOpen();
        Permissions p = roles.get(roleName);
        if (p == null) {
            p = new Permissions();
            roles.put(roleName, p);
        }
        p.add(permission);
    }

    public synchronized void addToUncheckedPolicy(PermissionCollection permissions) {
        checkOpen();
        add(unchecked, permissions);
    }

    public synchronized void addToUncheckedPolicy(Permission permission) {
        checkOpen();
        unchecked.add(permission);
    }

    public synchronized void addToExcludedPolicy(PermissionCollection permissions) {
        checkOpen();
        add(excluded, permissions);
    }

    public synchronized void addToExcludedPolicy(Permission permission) {
        checkOpen();
        excluded.add(permission);
    }

    private static void add(Permissions to, PermissionCollection from) {
        Enumeration<Permission> e = from.elements();
        while (e.hasMoreElements()) {
            to.add(e.nextElement());
        }
    }

    public synchronized void removeRole(String roleName) {
        checkOpen();
        // "*" drops the permissions of every role at once.
        if ("*".equals(roleName)) {
            roles.clear();
        } else {
            roles.remove(roleName);
        }
    }

    public synchronized void removeUncheckedPolicy() {
        checkOpen();
        unchecked = new Permissions();
    }

    public synchronized void removeExcludedPolicy() {
        checkOpen();
        excluded = new Permissions();
    }

    public void linkConfiguration(PolicyConfiguration link) {
        checkOpen();
        if (!(link instanceof PolicyConfigurationImpl) || link == this) {
            throw new IllegalArgumentException("cannot link " + contextId + " to " + link);
        }
        PolicyConfigurationImpl other = (PolicyConfigurationImpl) link;
        synchronized (PolicyConfigurationImpl.class) {
            // This configuration's set absorbs the other's whole group and every member then
            // points to it: groups {A,B} and {C} linked from A give {A,B,C}, shared by all three.
            Set<PolicyConfigurationImpl> merged = links;
            merged.addAll(other.links);
            for (PolicyConfigurationImpl pc : merged) {
                pc.links = merged;
            }
        }
    }

    public synchronized void delete() {
        clear();
        state = DELETED;
    }

    public synchronized void commit() {
        // Commit works from the open or in-service state; only a deleted context is refused.
        if (state == DELETED) {
            throw new UnsupportedOperationException("policy context " + contextId + " is deleted");
        }
        state = IN_SERVICE;
    }

    public synchronized boolean inService() {
        return state == IN_SERVICE;
    }

    /**
     * Excluded wins over unchecked, unchecked over roles; a role grants the permission when one
     * of the principals is in it by the role mapping of this context or a linked one.
     */
    synchronized boolean implies(Principal[] principals, Permission permission) {
        if (excluded.implies(permission)) {
            return false;
        }
        if (unchecked.implies(permission)) {
            return true;
        }
        RoleMapper mapper = findRoleMapper();
        // Without a mapper or principals no role can grant anything, so only unchecked permissions
        // pass.
        if (mapper == null || principals == null) {
            return false;
        }
        // Roles are tried in map order; the first role that implies the permission and holds any
        // of the principals decides true.
        for (Map.Entry<String, Permissions> e : roles.entrySet()) {
            if (!e.getValue().implies(permission)) {
                continue;
            }
            for (Principal p : principals) {
                if (mapper.isUserInRole(p, e.getKey())) {
                    return true;
                }
            }
        }
        return false;
    }

    private RoleMapper findRoleMapper() {
        // The configuration's own mapper wins; otherwise the first non-null one met in the shared
        // link set, whose iteration order is not defined.
        if (roleMapper != null) {
            return roleMapper;
        }
        synchronized (PolicyConfigurationImpl.class) {
            for (PolicyConfigurationImpl pc : links) {
                if (pc.roleMapper != null) {
                    return pc.roleMapper;
                }
            }
        }
        return null;
    }
}
