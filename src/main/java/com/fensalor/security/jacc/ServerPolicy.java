/*
 * Serves as the JVM-wide Policy: JACC permission checks go to the in-service configuration of the
 * current policy context, and every other check, permission lookup and refresh goes to the Policy
 * that was active when it was constructed.
 */
package com.fensalor.security.jacc;

import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.ProtectionDomain;

import javax.security.jacc.PolicyContext;

/**
 * The server's Policy: JACC permissions are decided by the in-service configuration of the
 * current policy context; everything else by the Policy that was in place before.
 */
public class ServerPolicy extends Policy {
    private final Policy base;

    public ServerPolicy() {
        Policy p = Policy.getPolicy();
        // If the current Policy is already a ServerPolicy its base is taken, so constructing
        // another never stacks two of them.
        base = (p instanceof ServerPolicy) ? ((ServerPolicy) p).base : p;
    }

    public boolean implies(ProtectionDomain domain, Permission permission) {
        if (permission.getClass().getName().startsWith("javax.security.jacc.")) {
            String contextId = PolicyContext.getContextID();
            PolicyConfigurationImpl pc = (contextId == null) ? null
                : PolicyConfigurationImpl.inServiceConfig(contextId);
            // With no context id, or no configuration in service for it, even a JACC permission is
            // decided by the base policy.
            if (pc != null) {
                return pc.implies(domain.getPrincipals(), permission);
            }
        }
        return base.implies(domain, permission);
    }

    public PermissionCollection getPermissions(ProtectionDomain domain) {
        return base.getPermissions(domain);
    }

    public PermissionCollection getPermissions(CodeSource codesource) {
        return base.getPermissions(codesource);
    }

    public void refresh() {
        base.refresh();
    }
}
