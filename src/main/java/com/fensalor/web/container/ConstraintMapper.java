package com.fensalor.web.container;

import com.fensalor.deploy.runtime.SecurityConstraint;
import com.fensalor.deploy.runtime.ServletModel;
import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.deploy.runtime.WebResource;
import com.fensalor.security.Role;
import com.fensalor.security.Security;
import com.fensalor.util.SimpleCache;

import java.security.AccessController;
import java.security.CodeSource;
import java.security.Permission;
import java.security.Permissions;
import java.security.Policy;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.security.jacc.PolicyConfiguration;
import javax.security.jacc.PolicyConfigurationFactory;
import javax.security.jacc.PolicyContext;
import javax.security.jacc.PolicyContextException;
import javax.security.jacc.WebResourcePermission;
import javax.security.jacc.WebRoleRefPermission;
import javax.security.jacc.WebUserDataPermission;
import javax.servlet.http.HttpServletRequest;

/**
 * Builds the JACC policy for one web module from its security constraints and role references, and
 * answers permission checks against that policy.
 */
public final class ConstraintMapper {
    private WebContainer container;
    private Policy policy;
    private String contextId;
    private PolicyConfiguration pc;

    /**
     * Creates the mapper without filling any contents.
     * 
     * @param container
     *            the owner web container.
     */
    ConstraintMapper(WebContainer container) {
        this.container = container;
        policy = Policy.getPolicy();

        /* compute the contextId used for JACC self permissions */
        WebModule webapp = container.getWebModule();
        String appId = webapp.getApplication().getName();
        String moduleId = webapp.getContextRoot();
        // The context id is application name and context root joined by "#", e.g. "shop#/store";
        // every check switches the PolicyContext to this id.
        contextId = appId + "#" + moduleId;
    }

    /**
     * Getting permissions from deployment runtime information when application
     * starts.
     * 
     * @throws PolicyContextException
     * @throws ClassNotFoundException
     */
    public void populate() throws PolicyContextException, ClassNotFoundException {
        PolicyConfigurationFactory factory = PolicyConfigurationFactory
                .getPolicyConfigurationFactory();
        // Passing true removes any existing configuration for this id, so a restart starts from an
        // empty policy.
        pc = factory.getPolicyConfiguration(contextId, true);
        pc.linkConfiguration(container.getWebModule().getApplication()
                .getPolicyConfiguration());

        convertConstraints(pc);
        convertRoleReferences(pc);
        // Commit must come last; until then the policy provider does not use the added
        // permissions.
        pc.commit();
    }

    /**
     * Delete the PolicyConfiguration created from deployment descriptor.
     */
    public void destroy() {
        if (pc != null) {
            try {
                // Failures on delete are ignored so shutdown continues; pc is cleared either way
                // so a second call does nothing.
                pc.delete();
            } catch (Exception ex) {
            }
            pc = null;
        }
    }

    /**
     * Convert deployment descriptor which contains security constraints into
     * Permissions and put them to PolicyConfiguration.
     */
    private void convertConstraints(PolicyConfiguration pc)
            throws PolicyContextException {
        Map<String, URLPattern> patternMap=parseConstraints();
        
        Permissions excluded = new Permissions();
        Permissions unchecked = new Permissions();
        Map<String, Permissions> roleMap = new HashMap<String, Permissions>();

        for (URLPattern pat : patternMap.values()) {
            // Patterns marked irrelevant add no permissions at all.
            if (pat.irrelevant)
                continue;
            String name = pat.patternSpec.toString();

            // handle excluded methods
            String actions = pat.getExcludedActions();
            if (actions != null) {
                // Excluded methods get both a resource and a user-data permission, so neither
                // check can grant them.
                excluded.add(new WebResourcePermission(name, actions));
                excluded.add(new WebUserDataPermission(name, actions));
            }

            // handle transport types and unchecked methods
            pat.fillPermissionsForTransport(unchecked);
            actions = pat.getUncheckedActions();
            if (actions != null) {
                unchecked.add(new WebResourcePermission(name, actions));
            }

            // handle role methods
            for (Map.Entry<String, String> e : pat.getRoleActions().entrySet()) {
                String role = e.getKey();
                actions = e.getValue();
                Permissions p = roleMap.get(role);
                if (p == null) {
                    p = new Permissions();
                    roleMap.put(role, p);
                }
                p.add(new WebResourcePermission(name, actions));
            }
        }

        pc.addToExcludedPolicy(excluded);
        pc.addToUncheckedPolicy(unchecked);
        // Each role gets one Permissions collection holding all its patterns, added in a single
        // call.
        for (String role : roleMap.keySet()) {
            pc.addToRole(role, roleMap.get(role));
        }
    }

    private Map<String, URLPattern> parseConstraints() {
        WebModule webapp = container.getWebModule();

        Map<String, URLPattern> patternMap = new HashMap<String, URLPattern>();
        // The "/" pattern is always present, even with no constraints, so unmatched requests still
        // get a permission entry.
        patternMap.put("/", new URLPattern("/")); // always include the default pattern

        for (SecurityConstraint sc : webapp.getSecurityConstraints()) {
            for (WebResource wr : sc.getWebResources()) {
                for (String url : wr.getUrlPatterns()) {
                    // construct a full path security constraint for simplicity
                    if (url.startsWith("/") == false && url.startsWith("*") == false)
                        url = "/" + url;

                    URLPattern pat = patternMap.get(url);
                    if (pat == null) {
                        pat = new URLPattern(url);
                        patternMap.put(url, pat);
                    }

                    // One-element array used as an out parameter for the omission flag returned
                    // alongside the method list.
                    boolean[] omission = new boolean[1];
                    String[] resultHttpMethods = wr.getResultHttpMethods(omission);

                    // determine role permissions
                    String[] roles = sc.getAllowedRoles();
                    if (sc.needAuth()) {
                        // An auth constraint with no roles excludes its methods for everyone.
                        if (roles == null || roles.length == 0) {
                            pat.addExcludedMethods(resultHttpMethods, omission[0]);
                        } else {
                            pat.addRoleForMethods(webapp.getSecurityRoles(),
                                    roles, resultHttpMethods, omission[0]);
                        }
                    }

                    // determine transport guarantee
                    String guarantee = sc.getTransportGuarantee();
                    pat.setTransportTypeForMethods(guarantee, resultHttpMethods,
                            omission[0]);
                }
            }
        }

        // handle URLPattern containment
        for (String url : patternMap.keySet()) {
            URLPattern pat = patternMap.get(url);
            for (String otherUrl : patternMap.keySet()) {
                if (url.equals(otherUrl))
                    continue;
                int otherUrlType = patternMap.get(otherUrl).patternType;
                switch (pat.patternType) {
                case URLPattern.PREFIX:
                    // Patterns of type 1 or 0 matched by this one are qualifiers.
                    if (otherUrlType != URLPattern.PREFIX && otherUrlType != URLPattern.EXACT
                            || !URLPattern.matches(url, otherUrl))
                        continue;
                    pat.addQualifier(otherUrl);
                    break;
                case URLPattern.EXTENSION:
                    // Every pattern of type 1, and patterns of type 0 matched
                    // by this one, are qualifiers.
                    if (otherUrlType != URLPattern.PREFIX
                            && (otherUrlType != URLPattern.EXACT || !URLPattern.matches(url, otherUrl)))
                        continue;
                    pat.addQualifier(otherUrl);
                    break;
                case URLPattern.DEFAULT:
                    // Any pattern not of type 3 is a qualifier.
                    if (otherUrlType != URLPattern.DEFAULT)
                        pat.addQualifier(otherUrl);
                    break;
                default:
                    break;
                }
            }
        }
        return patternMap;
    }

    /**
     * Create the JACC policy for 'role-references'.<br>
     * For every servlet, each security-role-ref is added as a
     * WebRoleRefPermission(servlet name, role name) to the linked role, and
     * every security role not named by a security-role-ref of that servlet is
     * added as a WebRoleRefPermission(servlet name, role name) to that role.
     * Finally every security role is added as a
     * WebRoleRefPermission("", role name) to that role.
     * 
     * @throws PolicyContextException
     */
    private void convertRoleReferences(PolicyConfiguration pc)
            throws PolicyContextException {
        WebModule webapp = container.getWebModule();

        for (ServletModel servlet : webapp.getServletList()) {
            String servletName = servlet.getName();
            for (String roleName : servlet.getRoleReferences().keySet()) {
                String roleLink = servlet.getRoleLink(roleName);
                WebRoleRefPermission perm = new WebRoleRefPermission(
                        servletName, roleName);
                pc.addToRole(roleLink, perm);
            }
            for (Role role : webapp.getSecurityRoles()) {
                String roleName = role.getName();
                if (servlet.getRoleReferences().containsKey(roleName))
                    continue;
                WebRoleRefPermission perm = new WebRoleRefPermission(
                        servletName, roleName);
                pc.addToRole(roleName, perm);
            }
        }
        
        // Add JACC support for unspecified servlet-name reference.
        for (Role role : webapp.getSecurityRoles()) {
            String roleName = role.getName();
            WebRoleRefPermission perm = new WebRoleRefPermission("", roleName);
            pc.addToRole(roleName, perm);
        }
    }

    /**
     * 判断当前请求的userdata是否合法.
     */
    public boolean checkUserDataPermission(HttpServletRequest req) {
        WebUserDataPermission perm = new WebUserDataPermission(req);
        return checkPermission(perm, null);
    }

    /**
     * 判断当前请求的Resource是否合法.
     */
    public boolean checkResourcePermission(HttpServletRequest req) {
        WebResourcePermission perm = new WebResourcePermission(req);
        Principal principal = Security.getCurrentUser();
        return checkPermission(perm, principal);
    }

    /**
     * 判断当前缩写的RoleRef是否合法.
     */
    public boolean checkRoleRefPermission(String servletName, String role,
            Principal principal) {
        // A null servlet name maps to "", which matches the permissions added for every role
        // without a servlet name.
        if (servletName == null)
            servletName = "";
        WebRoleRefPermission perm = new WebRoleRefPermission(servletName, role);
        return checkPermission(perm, principal);
    }

    /**
     * Use the JACC Policy to check whether the given principal can be allowed
     * the permission.
     * 
     * @param perm
     *            the permission to be checked.
     * @param principal
     *            the principal object, can be null.
     * @return true if the permission is allowed.
     */
    private boolean checkPermission(Permission perm, Principal principal) {
        // Any failure, including errors from the policy, is treated as denial.
        boolean result;
        String oldContextId = null;
        try {
            // 初始化ProtectionDomain
            ProtectionDomain domain = getCachedProtectionDomain(principal);
            // 将PolicyContext里面的contextId替换成当前Web模块的contextId
            oldContextId = setPolicyContext(contextId);
            // 调用policy判断permission是否合法
            result = policy.implies(domain, perm);
        } catch (Throwable ex) {
            result = false;
        }
        // 重新将contextId还原
        setPolicyContext(oldContextId);
        return result;
    }

    // 缓存一些重复的PD
    private SimpleCache<Principal, ProtectionDomain> protectionDomainCache = SimpleCache
            .make(500);
    /**
     * A single code source with no location and no certificates is shared by every domain, so only
     * the principal varies.
     */
    private static CodeSource codesource = new CodeSource(null, (Certificate[]) null);

    private ProtectionDomain getCachedProtectionDomain(Principal principal) {
        // A null principal is also a cache key, so anonymous checks reuse one domain.
        ProtectionDomain domain = protectionDomainCache.get(principal);

        if (domain == null) {
            if (principal == null) {
                // No principal is assigned
                domain = new ProtectionDomain(codesource, null);
            } else {
                // only one principal
                Principal[] principals = new Principal[1];
                principals[0] = principal;

                // create the ProtectionDomain
                domain = new ProtectionDomain(codesource, null, null, principals);
            }

            protectionDomainCache.put(principal, domain);
        }

        return domain;
    }

    private static String setPolicyContext(final String newContextId) {
        String oldContextId = PolicyContext.getContextID();
        // With a security manager, the context switch runs privileged so callers without the
        // permission to set it can still be checked.
        if (System.getSecurityManager() == null) {
            PolicyContext.setContextID(newContextId);
        } else {
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    PolicyContext.setContextID(newContextId);
                    return null;
                }
            });
        }
        return oldContextId;
    }
}
