/*
 * Keeps a table from role names to sets of user and group principals and answers role queries
 * against it. Principals are added one at a time but removed a whole role at a time. Group entries
 * are resolved through Security only when queried, so membership is checked at lookup time rather
 * than stored. isCallerInRole takes the current user from Security and passes it to isUserInRole.
 */
package com.fensalor.security;

import com.fensalor.util.Utils;

import java.security.Principal;
import java.security.acl.Group;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;

/**
 * 角色映射表.
 */
public final class RoleMapper {
    /**
     * Each role's set is created on its first mapping.
     */
    private Map<String, Set<Principal>> roleMap = Utils.newMap();

    /**
     * 将用户映射到角色.
     *
     * @param  roleName 角色名
     * @param  user 用户名
     */
    public void addUserMapping(String roleName, String user) {
        addMapping(roleName, new PrincipalImpl(user));
    }

    /**
     * 将用户组映射到角色.
     *
     * @param  roleName 角色名
     * @param  group 用户组名
     */
    public void addGroupMapping(String roleName, String group) {
        addMapping(roleName, new GroupImpl(group));
    }

    /**
     * Reuses the role's existing set, so repeated calls for one role add to a single set.
     */
    private void addMapping(String roleName, Principal principal) {
        Set<Principal> principals = roleMap.get(roleName);
        if (principals == null) {
            principals = Utils.newSet();
            roleMap.put(roleName, principals);
        }
        principals.add(principal);
    }

    /**
     * 移除角色映射.
     *
     * @param roleName 角色名
     */
    public void removeMapping(String roleName) {
        roleMap.remove(roleName);
    }

    /**
     * 清除所有角色映射表.
     */
    public void clear() {
        roleMap.clear();
    }

    /**
     * 返回所有角色名.
     */
    public Set<String> getRoles() {
        // Returns the map's live key view, which reflects later additions and removals.
        return roleMap.keySet();
    }

    /**
     * 返回指定的角色映射到的所有用户和用户组.
     */
    public Set<? extends Principal> getMappedPrincipals(String roleName) {
        Set<Principal> principals = roleMap.get(roleName);
        if (principals == null) {
            // An unknown role yields an immutable empty set instead of null, so callers can
            // iterate without a null check.
            principals = Collections.emptySet();
        }

        return principals;
    }

    /**
     * 查询指定角色映射到的用户名.
     */
    public Principal getMappedPrincipal(String roleName) {
        Set<Principal> principals = roleMap.get(roleName);
        if (principals == null) {
            return null;
        }

        // Entries are tried in the set's iteration order, and the first one that resolves wins.
        // For a group, that is the first member of the group Security finds; otherwise, it is the
        // user Security returns. Exceptions move on to the next entry.
        for (Principal p : principals) {
            try {
                if (p instanceof Group) {
                    Group g = Security.getGroup(p.getName());
                    if (g != null) {
                        Enumeration<? extends Principal> members = g.members();
                        if (members.hasMoreElements()) {
                            return (Principal) members.nextElement();
                        }
                    }
                } else {
                    p = Security.getUser(p.getName());
                    if (p != null) {
                        return p;
                    }
                }
            } catch (Exception ex) {
                /* ignore */ 
            }
        }

        return null;
    }

    /**
     * 测试指定的用户是否在特定角色中.
     */
    public boolean isUserInRole(Principal user, String roleName) {
        // A user matches an entry it equals, or a group entry whose resolved group contains it. A
        // group that is missing or whose lookup throws is skipped, so the check does not fail.
        for (Principal p : getMappedPrincipals(roleName)) {
            if (p instanceof Group) {
                try {
                    Group g = Security.getGroup(p.getName());
                    if (g == null || !g.isMember(user)) {
                        continue;
                    }
                } catch (Exception ex) {
                    continue;
                }
            } else if (!p.equals(user)) {
                continue;
            }

            return true;
        }

        return false;
    }

    /**
     * 根据当前调用者的身份，测试该调用者是否在指定的角色中.
     */
    public boolean isCallerInRole(String roleName) {
        Principal user = Security.getCurrentUser();
        return isUserInRole(user, roleName);
    }
}
