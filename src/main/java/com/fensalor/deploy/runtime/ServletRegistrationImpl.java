/*
 * Implements ServletRegistration over a ServletModel, adding URL mappings both to the web
 * container and to the module's servlet mappings. addMapping is all-or-nothing: if any pattern is
 * already mapped to a different servlet, nothing is added and those patterns are returned.
 * Otherwise the container gets every pattern and the module gets only the patterns it does not yet
 * have.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;
import com.fensalor.web.container.WebContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletRegistration;

public class ServletRegistrationImpl extends RegistrationImpl implements ServletRegistration {
    protected ServletModel servletModel;

    public ServletRegistrationImpl(ServletModel servletModel, WebContainer webContainer) {
        super(servletModel, webContainer);
        this.servletModel = servletModel;
    }

    /**
     * Null or empty input throws IllegalArgumentException, but only after the context check has
     * passed.
     */
    public Set<String> addMapping(String... urlPatterns) {
        webContainer.checkContextInitialized();
        if (urlPatterns == null || urlPatterns.length == 0) {
            throw new IllegalArgumentException("urlPatterns is null or empty");
        }
        Set<String> alreadyMapped = Utils.newSet();
        for (String pattern : urlPatterns) {
            if (webContainer.alreadyMappedToDifferentServlet(getName(), pattern)) {
                alreadyMapped.add(pattern);
            }
        }
        if (alreadyMapped.isEmpty()) {
            webContainer.addServletMapping(getName(), false, urlPatterns);
            // add new urlPatterns to the servlet mappings of the module
            ServletMapping[] sm = servletModel.getModule().getServletMappings(getName());
            // A mutable copy is used so patterns added earlier in this call are also skipped, e.g.
            // addMapping("/a", "/a") adds "/a" to the module once.
            List<ServletMapping> smList = new ArrayList<ServletMapping>(Arrays.asList(sm));
            for (String pat : urlPatterns) {
                if (!containsMapping(smList, pat)) {
                    smList.add(new ServletMapping(getName(),pat));
                    servletModel.getModule().addServletMapping(getName(), pat);
                }
            }
        }
        return alreadyMapped;
    }

    /**
     * Exact string comparison with no normalisation, so "a" and "/a" count as different patterns.
     */
    private static boolean containsMapping(List<ServletMapping> mappingList, String urlPattern) {
        for (ServletMapping map : mappingList) {
            if (urlPattern.equals(map.getUrlPattern())) {
                return true;
            }
        }
        return false;
    }

    public Collection<String> getMappings() {
        return webContainer.getServletMappings(getName());
    }

    public String getRunAsRole() {
        return servletModel.getRunAsRole();
    }
}
