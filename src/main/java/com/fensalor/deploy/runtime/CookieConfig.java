/*
 * Holds the cookie settings of a session configuration as plain properties. Wrapper types keep
 * "not given" apart from false or zero.
 */
package com.fensalor.deploy.runtime;

/**
 * The cookie-config of the session configuration. A null value means the element was not given.
 */
public class CookieConfig {
    private String name;
    private String domain;
    private String path;
    private String comment;
    private Boolean httpOnly;
    private Boolean secure;
    /**
     * Stays null when not given; no default age is filled in here.
     */
    private Integer maxAge;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Boolean getHttpOnly() {
        return httpOnly;
    }

    /**
     * Collapses the three-state value: null and false both give false, and only TRUE gives true.
     * Use getHttpOnly when it matters whether the value was given.
     */
    public boolean isHttpOnly() {
        return httpOnly != null && httpOnly.booleanValue();
    }

    public void setHttpOnly(Boolean httpOnly) {
        this.httpOnly = httpOnly;
    }

    public Boolean getSecure() {
        return secure;
    }

    /**
     * Same mapping as isHttpOnly: a secure value that was not given reads as false.
     */
    public boolean isSecure() {
        return secure != null && secure.booleanValue();
    }

    public void setSecure(Boolean secure) {
        this.secure = secure;
    }

    public Integer getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(Integer maxAge) {
        this.maxAge = maxAge;
    }
}
