/*
 * Represents a named group whose members may be users or nested groups, with membership answered
 * recursively through isMemberRecurse; through isMember, a group named "everyone" in any letter
 * case counts every principal as a member.
 */
package com.fensalor.security;

import com.fensalor.util.Utils;

import java.security.Principal;
import java.security.acl.Group;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class GroupImpl extends PrincipalImpl implements Group {

    private List<Principal> members = Utils.newList();
    
    private static final long serialVersionUID = -4969065465701594047L;

    public GroupImpl(String name) {
        super(name);
    }

    /**
     * Duplicates, by equals, return false before the name check.
     */
    public boolean addMember(Principal user) {
        if (members.contains(user))
            return false;
        // Any principal sharing the group's name is refused, including the group itself.
        if (getName().equals(user.getName()))
            throw new IllegalArgumentException();
        members.add(user);
        return true;
    }

    public boolean removeMember(Principal user) {
        return members.remove(user);
    }

    public boolean isMember(Principal member) {
        if (name.equalsIgnoreCase("everyone"))
            return true;
        if (members.contains(member))
            return true;
        List<Principal> v = Utils.newList();
        return isMemberRecurse(member, v);
    }

    /**
     * v collects the groups already visited so cyclic nesting ends; nested GroupImpl instances
     * share it, other Group types answer through their own isMember, and a nested "everyone" group
     * gets no special case here.
     */
    boolean isMemberRecurse(Principal member, List<Principal> v) {
        v.add(this);
        Enumeration<? extends Principal> e = members();
        while (e.hasMoreElements()) {
            boolean isMember = false;
            Principal p = e.nextElement();
            if (p.equals(member))
                return true;
            if (p instanceof Group && !v.contains(p))
                if (p instanceof GroupImpl)
                    isMember = ((GroupImpl) p).isMemberRecurse(member, v);
                else
                    isMember = ((Group) p).isMember(member);
            if (isMember)
                return true;
        }
        return false;
    }

    public Enumeration<? extends Principal> members() {
        return Collections.enumeration(members);
    }
}
