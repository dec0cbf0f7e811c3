/*
 * Holds one web security constraint: the resources it covers, the allowed roles, the transport
 * guarantee, and whether it came from the deployment descriptor.
 */
package com.fensalor.deploy.runtime;

public class SecurityConstraint {
    private WebResource[] webResources;
    private String[] allowedRoles;
    private String transportGuarantee;
    /**
     * The no-arg constructor leaves this true, and only the boolean constructor can make it false.
     */
    private boolean definedInDD = true;

    public SecurityConstraint() {
        this(true);
    }

    public SecurityConstraint(boolean definedInDD) {
        this.definedInDD = definedInDD;
    }

    public boolean isDefinedInDD() {
        return definedInDD;
    }

    public WebResource[] getWebResources() {
        return webResources;
    }

    public void setWebResources(WebResource[] webResources) {
        this.webResources = webResources;
    }

    public boolean needAuth() {
        // Only a null roles array makes this false, and an empty array still counts as needing
        // auth.
        return allowedRoles != null;
    }

    public String[] getAllowedRoles() {
        return allowedRoles;
    }

    public void setAllowedRoles(String[] allowedRoles) {
        this.allowedRoles = allowedRoles;
    }

    public String getTransportGuarantee() {
        return transportGuarantee;
    }

    public void setTransportGuarantee(String transportGuarantee) {
        this.transportGuarantee = transportGuarantee;
    }
}
