/*
 * Represents a named group whose membership is read from the database through
 * RDBMSAuthorizationProviderImpl on each call rather than held in memory. addMember and
 * removeMember return false and change nothing.
 */
package com.fensalor.security;

import java.security.Principal;
import java.security.acl.Group;
import java.util.Enumeration;

public class RDBMSGroupImpl extends PrincipalImpl implements Group{

    private static final long serialVersionUID = 1L;
    private RDBMSAuthorizationProviderImpl provider;

    public RDBMSGroupImpl(String name) {
        super(name);
    }

    public RDBMSGroupImpl(String name ,RDBMSAuthorizationProviderImpl provider){
        this(name);
        this.provider = provider;
    }

    public boolean addMember(Principal user) {
        return false;
    }

    public boolean isMember(Principal member) {
        // Asks the provider afresh on every call, so the answer follows the current database
        // contents.
        return provider.isMember(name,member);
    }

    public Enumeration<? extends Principal> members() {
        return provider.members(name);
    }

    public boolean removeMember(Principal user) {
        return false;
    }


}
