package com.fensalor.security.realm;

import com.fensalor.security.config.RealmConfig;

import java.security.Principal;

/**
 * Checks the users of one realm. Implementations are named in security.xml and made by
 * SecurityRealm with their no-arg constructor.
 */
public interface AuthenticationProvider {
    /**
     * Called once by SecurityRealm.start before the provider is used; a throw aborts the start.
     */
    void init(String realmName, RealmConfig config) throws InitialException;

    /**
     * Returns the principal of the user when the credential matches, else null.
     */
    Principal authenticate(Object user, Object credential);

    Principal authenticate(Object user, Object credential, byte[] random);

    /**
     * Returns the user record (a User for the stores that keep passwords), or null if unknown.
     */
    Object findUser(String userId);

    /**
     * Called by SecurityRealm.start when the authorization provider's init throws
     * InitialException.
     */
    void destroy();
}
