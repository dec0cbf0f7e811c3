/*
 * Supplies a realm's groups by name, set up through init with the realm's name and config, and
 * released through destroy.
 */
package com.fensalor.security.realm;

import com.fensalor.security.config.RealmConfig;

import java.security.acl.Group;

/**
 * Supplies the groups of one realm.
 */
public interface AuthorizationProvider {
    void init(String realmName, RealmConfig config) throws InitialException;

    Group getGroup(String name);

    void destroy();
}
