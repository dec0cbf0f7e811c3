package com.fensalor.security;

import java.security.Principal;

/**
 * This class represents the notion of a group that has all authenticated users
 * as members.
 *
 */

public class Everyone extends GroupImpl {

    public Everyone(String name) {
        super(name);
    }

    /**
     * Membership is implicit, so adding reports success without storing anything.
     */
    public boolean addMember(Principal user) {
        return true;
    }

    public boolean removeMember(Principal user) {
        throw new Error("Cannot remove members from this group");
    }

    /**
     * Every principal is a member, whether or not it was added.
     */
    public boolean isMember(Principal member) {
        return true;
    }

}
