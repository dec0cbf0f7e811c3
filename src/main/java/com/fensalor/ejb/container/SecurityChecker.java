/*
 * Turns a bean's method permissions and role references into a JACC policy configuration, then
 * answers access checks against the installed Policy. Both conversion methods fill one lazily
 * created configuration that commit publishes and destroy deletes. At call time each check wraps
 * the principal in a cached ProtectionDomain and asks the policy under this checker's context ID.
 */
package com.fensalor.ejb.container;

import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.security.Role;
import com.fensalor.util.SimpleCache;

import java.security.AccessController;
import java.security.CodeSource;
import java.security.Permission;
import java.security.Policy;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;

import javax.security.jacc.EJBRoleRefPermission;
import javax.security.jacc.PolicyConfiguration;
import javax.security.jacc.PolicyConfigurationFactory;
import javax.security.jacc.PolicyContext;
import javax.security.jacc.PolicyContextException;

public final class SecurityChecker {

    private Container container;
    private Policy policy;
    private String contextId;
    private String ejbName;
    private PolicyConfiguration pc;

    SecurityChecker(Container container, String contextId) {
        this.container = container;
        policy = Policy.getPolicy();
        this.contextId = contextId;
        ejbName = container.getEJBModel().getName();
    }

    private PolicyConfiguration getPolicyConfiguration()
        throws PolicyContextException
    {
        if (pc == null) {
            try {
                PolicyConfigurationFactory factory =
                    PolicyConfigurationFactory.getPolicyConfigurationFactory();
                // Passing true asks the factory to remove any existing policy statements for this
                // context ID, so the configuration starts empty.
                pc = factory.getPolicyConfiguration(contextId, true);
                // Linking with the application's configuration makes both share one
                // principal-to-role mapping.
                pc.linkConfiguration(container.getApplication().getPolicyConfiguration());
            } catch (ClassNotFoundException ex) {
                throw new RuntimeException("Unable to initialize policy configuration");
            }
        }
        return pc;
    }

    public void convertMethodPermissions(MethodDesc[] methods)
        throws PolicyContextException
    {
        PolicyConfiguration pc = getPolicyConfiguration();
        for (MethodDesc md : methods) {
            Permission perm = md.getEJBMethodPermission(ejbName);
            // Order matters: an empty roles array means excluded, null means unchecked, and only a
            // non-null, non-empty array is granted role by role.
            if (md.isUncallable()) {
                pc.addToExcludedPolicy(perm);
            } else if (md.isUnchecked()) {
                pc.addToUncheckedPolicy(perm);
            } else {
                for (String role : md.getAllowedRoles()) {
                    pc.addToRole(role, perm);
                }
            }

        }
    }

    public void convertRoleRefPermissions()
        throws PolicyContextException
    {
        PolicyConfiguration pc = getPolicyConfiguration();
        EJBModel ejb = container.getEJBModel();
        // Each declared role reference is granted to the role it links to, so a check for the
        // reference name passes for callers in the linked role.
        for (String roleName : ejb.getRoleReferences().keySet()) {
            String roleLink = ejb.getRoleLink(roleName);
            Permission perm = new EJBRoleRefPermission(ejbName,roleName);
            pc.addToRole(roleLink, perm);
        }
        // Every module security role is also granted a role-ref permission under its own name, so
        // plain role names work without a declared reference.
        for (Role role : ejb.getModule().getSecurityRoles()) {
            String roleName = role.getName();
            Permission perm = new EJBRoleRefPermission(ejbName,roleName);
            pc.addToRole(roleName, perm);
        }
    }

    public void commit() throws PolicyContextException {
        if (pc != null) {
            // Does nothing if neither conversion method ran, since pc is only created on demand.
            pc.commit();
        }
    }

    public void destroy() {
        if (pc != null) {
            try {
                pc.delete();
            } catch (Exception ex) {}
        }
    }

    public boolean checkMethodPermission(EJBInvocation inv) {
        // MethodDesc caches its permission after the first call, so ejbName only matters on the
        // first check.
        Permission perm = inv.method.getEJBMethodPermission(ejbName);
        Principal caller = inv.getCallerPrincipal();
        return checkPermission(perm, caller);
    }

    public boolean checkRoleRefPermission(String role, Principal principal) {
        Permission perm = new EJBRoleRefPermission(ejbName,role);
        return checkPermission(perm, principal);
    }

    private boolean checkPermission(final Permission perm, final Principal principal) {
        boolean result = false;
        String oldContextId = null;
        try{
            final ProtectionDomain domain = getCachedProtectionDomain(principal);
            oldContextId = setPolicyContext(contextId);
            result = policy.implies(domain, perm);
        }catch(Throwable t){
            // Any failure, including a policy error, denies access instead of propagating.
            result = false;
        }finally{
            // Restores the previous context ID even when the check fails, so the thread keeps its
            // own context.
            setPolicyContext(oldContextId);
        }
        return result;
    }

    private SimpleCache<Principal, ProtectionDomain> protectionDomainCache = SimpleCache.make(500);
    private static CodeSource codesource;

    static {
        codesource = new CodeSource(null, (Certificate[])null);
    }

    private ProtectionDomain getCachedProtectionDomain(Principal principal){
        ProtectionDomain domain = protectionDomainCache.get(principal);
        if(domain == null){
            Principal[] principals = new Principal[1];
            principals[0] = principal;
            // The domain has a code source with no location or certificates and no static
            // permissions, so only the policy decides.
            domain = new ProtectionDomain(codesource, null, null, principals);
            protectionDomainCache.put(principal, domain);
        }
        return domain;
    }

    private static String setPolicyContext(final String newContextId) {
        String oldContextId = PolicyContext.getContextID();
        if (System.getSecurityManager() == null) {
            PolicyContext.setContextID(newContextId);
        } else {
            // Under a security manager the context change runs privileged, so the caller's stack
            // needs no permission to set it.
            AccessController.doPrivileged(
                new PrivilegedAction() {
                    public Object run() {
                        PolicyContext.setContextID(newContextId);
                        return null;
                    }
                }
            );
        }
        return oldContextId;
    }
}
