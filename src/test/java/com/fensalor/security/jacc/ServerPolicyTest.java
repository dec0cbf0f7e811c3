/*
 * Checks the JACC policy's decisions for a web module. A role mapping is committed in an
 * application context, and a module context is linked to it and given excluded, unchecked and role
 * statements. implies is then asked, under the module's context ID, for principals built from user
 * names. Decisions are checked before the module commits, after it commits, after it is reopened
 * and committed empty, and with no context ID set.
 */
package com.fensalor.security.jacc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensalor.security.PrincipalImpl;
import com.fensalor.security.RoleMapper;

import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Permission;
import java.security.Principal;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;

import javax.security.jacc.PolicyContext;
import javax.security.jacc.WebResourcePermission;

import org.junit.Test;

/**
 * JACC decisions as the web container asks for them: an application context holding the role
 * mapping, a module context linked to it.
 */
public class ServerPolicyTest {
    /**
     * One policy instance is shared by every test in the class; what it grants here depends on the
     * committed configurations and the current PolicyContext ID.
     */
    private static final ServerPolicy policy = new ServerPolicy();

    /**
     * Builds a domain whose code source has no location and no certificates, with one principal
     * for user, or no principals when user is null, which stands for an unauthenticated caller.
     */
    private static boolean implies(String user, Permission perm) {
        Principal[] principals = (user == null) ? null : new Principal[] { new PrincipalImpl(user) };
        return policy.implies(new ProtectionDomain(new CodeSource(null, (Certificate[]) null),
            null, null, principals), perm);
    }

    @Test
    public void rolesUncheckedAndExcluded() throws Exception {
        RoleMapper mapper = new RoleMapper();
        mapper.addUserMapping("manager", "alice");
        PolicyConfigurationImpl app = PolicyConfigurationImpl.open("shop", true);
        // The role mapper sits on the application configuration only, so alice can hold "manager"
        // in the module only through the link made below.
        app.roleMapper = mapper;
        app.commit();

        PolicyConfigurationImpl web = PolicyConfigurationImpl.open("shop#/store", true);
        web.linkConfiguration(app);
        web.addToExcludedPolicy(new WebResourcePermission("/admin/secret", (String) null));
        web.addToUncheckedPolicy(new WebResourcePermission("/public/*", (String) null));
        web.addToRole("manager", new WebResourcePermission("/admin/*", "GET"));
        Permission adminGet = new WebResourcePermission("/admin/x", "GET");

        PolicyContext.setContextID("shop#/store");
        try {
            // Statements added but not yet committed must grant nothing.
            assertFalse("used before commit", implies("alice", adminGet));
            web.commit();
            assertTrue(implies("alice", adminGet));
            assertFalse(implies("bob", adminGet));
            // The role statement covers GET only, so POST on the same path is denied.
            assertFalse(implies("alice", new WebResourcePermission("/admin/x", "POST")));
            assertFalse(implies("alice", new WebResourcePermission("/admin/secret", "GET")));
            // An unchecked statement is granted even with no principal at all.
            assertTrue(implies(null, new WebResourcePermission("/public/a", "GET")));
            assertFalse(implies("alice", new AllPermission()));
            try {
                web.addToRole("manager", adminGet);
                fail("changed while in service");
            } catch (UnsupportedOperationException expected) {
            }
            // reopening with remove drops the statements and links
            PolicyConfigurationImpl.open("shop#/store", true).commit();
            assertFalse(implies("alice", adminGet));
        } finally {
            PolicyContext.setContextID(null);
        }
        // With the context ID cleared, the request that was granted inside the context is denied.
        assertFalse(implies("alice", adminGet));
    }
}
