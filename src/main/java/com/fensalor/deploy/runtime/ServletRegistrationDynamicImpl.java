/*
 * Implements the servlet API's dynamic registration for one servlet, so that programmatic calls
 * set load-on-startup, run-as role, async support and security on the underlying models. Each
 * mutator shown first calls webContainer.checkContextInitialized. setServletSecurity takes the
 * servlet's URL patterns from the module's servlet mappings and checks them against the module's
 * security constraints with checkUrlPatterns. Only when no pattern clashes with a
 * descriptor-defined constraint does it reuse or create one programmatic constraint for all
 * methods, plus one new constraint for each listed HTTP method. The clashing patterns are
 * returned.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;
import com.fensalor.web.container.WebContainer;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.HttpMethodConstraintElement;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletRegistration;
import javax.servlet.ServletSecurityElement;
import javax.servlet.annotation.ServletSecurity;

public class ServletRegistrationDynamicImpl
    extends ServletRegistrationImpl
    implements ServletRegistration.Dynamic
{
    public ServletRegistrationDynamicImpl(ServletModel servletModel, WebContainer webContainer) {
        super(servletModel, webContainer);
    }

    public void setLoadOnStartup(int loadOnStartup) {
        webContainer.checkContextInitialized();
        servletModel.setLoadOnStartup(loadOnStartup);
    }

    /**
     * A non-empty result means some pattern is already covered by a descriptor-defined constraint;
     * in that case nothing in the module is changed and the caller gets those patterns.
     */
    public Set<String> setServletSecurity(ServletSecurityElement constraint) {
        if (constraint == null) throw new IllegalArgumentException("constraint is null");
        webContainer.checkContextInitialized();

        WebModule webapp = webContainer.getWebModule();
        // One-element array used as an out parameter so checkUrlPatterns can return a matching
        // programmatic constraint to be overwritten.
        SecurityConstraint[] replacedConstraint = new SecurityConstraint[1];
        Set<String> conflict = checkUrlPatterns(replacedConstraint);
        if (conflict.isEmpty()) {
            String[] urlPatterns = getUrlPatterns();
            // No existing programmatic constraint matched, so a new one is built with false and
            // registered on the module before it is filled in.
            if (replacedConstraint[0] == null) {
                SecurityConstraint sc = new SecurityConstraint(false);
                webapp.addSecurityConstraint(sc);
                replacedConstraint[0] = sc;
            }
            { //replace or fill in the security constraint
                SecurityConstraint scAll = replacedConstraint[0];
                WebResource webResource = new WebResource();
                webResource.setName("programWebResource");
                // The general resource names no HTTP methods; methods that get their own
                // constraint are listed below as omissions instead.
                webResource.setHttpMethods(new String[] {});
                webResource.setUrlPatterns(urlPatterns);
                scAll.setWebResources(new WebResource[] {webResource});

                // A non-empty role list is copied; an empty list with DENY sets an empty role
                // array; an empty list with PERMIT leaves whatever roles the constraint already
                // had.
                if (constraint.getRolesAllowed().length > 0)
                    scAll.setAllowedRoles(constraint.getRolesAllowed());
                else if (constraint.getEmptyRoleSemantic() == ServletSecurity.EmptyRoleSemantic.DENY)
                    scAll.setAllowedRoles(new String[] {});

                // The enum constant name, e.g. NONE or CONFIDENTIAL, is stored as a string.
                scAll.setTransportGuarantee(constraint.getTransportGuarantee().name());

                Collection<HttpMethodConstraintElement> httpMethodConstraints
                    = constraint.getHttpMethodConstraints();

                // With no per-method constraints the omission list is set to an empty array.
                if (httpMethodConstraints.size() == 0)
                    webResource.setHttpMethodOmissions(new String[] {});
                else {
                    // For example, constraints for GET and POST add two constraints, each covering
                    // one method on the same URL patterns, and the general resource omits GET and
                    // POST.
                    List<String> tmplist = Utils.newList();
                    for (Iterator<HttpMethodConstraintElement> i = httpMethodConstraints.iterator();
                         i.hasNext();) {
                        HttpMethodConstraintElement mc = i.next();
                        String httpMethod = mc.getMethodName();
                        tmplist.add(httpMethod);
                        // A fresh per-method constraint is added on every call; existing
                        // per-method constraints are not looked up or reused.
                        SecurityConstraint scMethod = new SecurityConstraint(false);
                        webapp.addSecurityConstraint(scMethod);
                        WebResource webResourceMethod = new WebResource();
                        webResourceMethod.setName("programWebResource");
                        webResourceMethod.setUrlPatterns(urlPatterns);
                        webResourceMethod.setHttpMethods(new String[] {httpMethod});
                        scMethod.setWebResources(new WebResource[] {webResourceMethod});

                        if (mc.getRolesAllowed().length > 0)
                            scMethod.setAllowedRoles(mc.getRolesAllowed());
                        else if (mc.getEmptyRoleSemantic() == ServletSecurity.EmptyRoleSemantic.DENY)
                            scMethod.setAllowedRoles(new String[] {});

                        scMethod.setTransportGuarantee(mc.getTransportGuarantee().name());
                    }
                    String[] httpMethods = new String[tmplist.size()];
                    tmplist.toArray(httpMethods);
                    webResource.setHttpMethodOmissions(httpMethods);
                }
            }
        }
        return conflict;
    }

    /**
     * For each servlet pattern, every constraint's web resources are scanned and both sides are
     * normalised with processUrl. A match in a descriptor-defined constraint adds the servlet's
     * original pattern to the result. A match in a programmatic one is kept as the replacement
     * only if none was chosen yet, so the first such constraint in module order wins. The labelled
     * break stops at the first matching resource of a constraint but goes on to the next
     * constraint.
     */
    private Set<String> checkUrlPatterns(SecurityConstraint[] replacedConstraint) {
        WebModule webapp = webContainer.getWebModule();
        String[] urlPatterns = getUrlPatterns();
        String url0, url;
        Set<String> rtn = Utils.newSet();
        for (String pat : urlPatterns) {
            url0 = processUrl(pat);
            for (SecurityConstraint sc : webapp.getSecurityConstraints()) {
                // stop at the first matching web resource of each constraint
                WR:
                for (WebResource wr : sc.getWebResources()) {
                    for (String urlp : wr.getUrlPatterns()) {
                        url = processUrl(urlp);
                        if (url0.equals(url)) {
                            if (sc.isDefinedInDD())
                                rtn.add(pat);  //urlPattern already defined in security constraint.
                            else if (replacedConstraint[0] == null) {
                                replacedConstraint[0] = sc;
                            }
                            break WR;
                        }
                    }
                }
            }
        }
        return rtn;
    }

    /**
     * One pattern per servlet mapping, in the module's order; with no mappings the array is empty
     * and setServletSecurity then writes resources with no patterns.
     */
    private String[] getUrlPatterns() {
        WebModule webapp = webContainer.getWebModule();
        ServletMapping[] mappings = webapp.getServletMappings(getName());
        String[] urlPatterns = new String[mappings.length];
        for (int i = 0; i < mappings.length; ++i) {
            urlPatterns[i] = mappings[i].getUrlPattern();
        }
        return urlPatterns;
    }

    /**
     * Adds a leading "/" unless the pattern starts with "/" or "*", so "foo" and "/foo" compare
     * equal while "*.jsp" is left unchanged.
     */
    private static String processUrl(String url) {
        if (!url.startsWith("/") && !url.startsWith("*"))
            url = "/" + url;
        return url;
    }

    public void setMultipartConfig(MultipartConfigElement multipartConfig) {}

    public void setRunAsRole(String roleName) {
        webContainer.checkContextInitialized();
        servletModel.setRunAsRole(roleName);
    }

    public void setAsyncSupported(boolean isAsyncSupported) {
        webContainer.checkContextInitialized();
        model.setAsyncSupported(isAsyncSupported);
    }
}
