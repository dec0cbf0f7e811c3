/*
 * Each test builds one URLPattern, adds role, exclusion or transport constraints for some methods,
 * and reads back the actions as strings: a method list such as GET, its complement written !GET,
 * or null for every method. The last two tests set the omission flag, where the array names the
 * methods that are left out.
 */
package com.fensalor.web.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fensalor.security.Role;

import java.security.Permissions;
import java.util.Map;

import javax.security.jacc.WebUserDataPermission;

import org.junit.Test;

/**
 * The per-method constraint rules (MethodInfo) as URLPattern turns them into JACC actions.
 */
public class URLPatternTest {
    /**
     * The application's roles; the role name * in a constraint stands for each of them, as
     * rolesForAllMethodsAndStarRole checks.
     */
    private static final Role[] ROLES = { new Role("admin"), new Role("user") };

    @Test
    public void rolesOnOneMethodLeaveTheOthersUnchecked() {
        URLPattern p = new URLPattern("/admin/*");
        p.addRoleForMethods(ROLES, new String[] { "admin" }, new String[] { "GET" }, false);
        // Only GET is constrained, so every other method stays open to all, and the unchecked
        // actions are the complement !GET.
        assertEquals("!GET", p.getUncheckedActions());
        Map<String, String> roles = p.getRoleActions();
        assertEquals(1, roles.size());
        assertEquals("GET", roles.get("admin"));
        // No method is excluded, which shows as null rather than an empty string.
        assertNull(p.getExcludedActions());
    }

    @Test
    public void rolesForAllMethodsAndStarRole() {
        URLPattern p = new URLPattern("/a");
        // A null method array means the constraint covers every method.
        p.addRoleForMethods(ROLES, new String[] { "*" }, (String[]) null, false);
        // With every method constrained, nothing is left unchecked.
        assertNull(p.getUncheckedActions());
        Map<String, String> roles = p.getRoleActions();
        assertTrue(roles.containsKey("admin") && roles.containsKey("user"));
        assertNull(roles.get("admin")); // every method
    }

    @Test
    public void excludedMethodIsNeitherUncheckedNorGranted() {
        URLPattern p = new URLPattern("/a");
        p.addExcludedMethods(new String[] { "DELETE" }, false);
        // An excluded method is barred from everyone, so it drops out of the unchecked set and
        // gets no role grant.
        assertEquals("DELETE", p.getExcludedActions());
        assertEquals("!DELETE", p.getUncheckedActions());
        assertTrue(p.getRoleActions().isEmpty());
    }

    @Test
    public void confidentialTransportForOneMethod() {
        URLPattern p = new URLPattern("/x");
        p.setTransportTypeForMethods("CONFIDENTIAL", new String[] { "POST" }, false);
        Permissions perms = new Permissions();
        p.fillPermissionsForTransport(perms);
        // Only POST needs a confidential connection: GET is still granted over an unprotected one
        // (NONE), and POST only over a confidential one.
        assertTrue(perms.implies(new WebUserDataPermission("/x", "GET:NONE")));
        assertFalse(perms.implies(new WebUserDataPermission("/x", "POST:NONE")));
        assertTrue(perms.implies(new WebUserDataPermission("/x", "POST:CONFIDENTIAL")));
    }

    @Test
    public void noTransportGuaranteeAllowsAnyTransport() {
        URLPattern p = new URLPattern("/");
        Permissions perms = new Permissions();
        p.fillPermissionsForTransport(perms);
        // With no constraint at all, every method is granted over an unprotected connection; GET
        // and PUT stand for any method.
        assertTrue(perms.implies(new WebUserDataPermission("/", "GET:NONE")));
        assertTrue(perms.implies(new WebUserDataPermission("/", "PUT:NONE")));
    }

    @Test
    public void omittedMethodGetsTheConstraintOfTheOthers() {
        URLPattern p = new URLPattern("/o/*");
        // http-method-omission GET: every other method needs role user
        p.addRoleForMethods(ROLES, new String[] { "user" }, new String[] { "GET" }, true);
        // With the omission flag set, the array lists the methods left out, so GET is the only
        // unchecked method.
        assertEquals("GET", p.getUncheckedActions());
        Map<String, String> roles = p.getRoleActions();
        assertTrue(roles.containsKey("user"));
        assertNull(roles.get("user")); // granted for all methods; GET is unchecked anyway
    }

    @Test
    public void roleOfTheOtherMethodsIsNotGrantedTheListedOne() {
        URLPattern p = new URLPattern("/r/*");
        // GET needs role user; every other method needs role admin
        p.addRoleForMethods(ROLES, new String[] { "user" }, new String[] { "GET" }, false);
        // This call covers every method but GET, so admin's actions are the complement !GET and
        // are not merged with user's GET.
        p.addRoleForMethods(ROLES, new String[] { "admin" }, new String[] { "GET" }, true);
        Map<String, String> roles = p.getRoleActions();
        assertEquals("GET", roles.get("user"));
        assertEquals("!GET", roles.get("admin"));
    }
}
