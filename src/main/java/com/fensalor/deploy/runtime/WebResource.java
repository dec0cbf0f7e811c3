package com.fensalor.deploy.runtime;

/**
 * A web-resource-collection of a security constraint.
 */
public class WebResource {
    /**
     * Null arguments to the setters become this shared empty array, so the getters never return
     * null.
     */
    private static final String[] NONE = new String[0];

    private String name;
    private String[] urlPatterns = NONE;
    private String[] httpMethods = NONE;
    private String[] httpMethodOmissions = NONE;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String[] getUrlPatterns() {
        return urlPatterns;
    }

    public void setUrlPatterns(String[] urlPatterns) {
        this.urlPatterns = (urlPatterns == null) ? NONE : urlPatterns;
    }

    public String[] getHttpMethods() {
        return httpMethods;
    }

    public void setHttpMethods(String[] httpMethods) {
        this.httpMethods = (httpMethods == null) ? NONE : httpMethods;
    }

    public String[] getHttpMethodOmissions() {
        return httpMethodOmissions;
    }

    public void setHttpMethodOmissions(String[] httpMethodOmissions) {
        this.httpMethodOmissions = (httpMethodOmissions == null) ? NONE : httpMethodOmissions;
    }

    /**
     * Returns the listed methods with omission[0] false; otherwise the omitted methods with
     * omission[0] true. No methods and no omissions give an empty list with omission true, which
     * stands for every method.
     */
    public String[] getResultHttpMethods(boolean[] omission) {
        // omission must have at least one element. Listed methods take precedence over omissions
        // when both are set.
        if (httpMethods.length > 0) {
            omission[0] = false;
            return httpMethods;
        }
        omission[0] = true;
        return httpMethodOmissions;
    }
}
