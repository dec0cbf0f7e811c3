/*
 * Exposes a CookieConfig through the servlet SessionCookieConfig interface, passing every getter
 * and setter through to it. Each setter first calls the container's checkContextInitialized and
 * only then writes, while getters read without that call. getMaxAge turns an unset (null) max age
 * into -1.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.web.container.WebContainer;

import javax.servlet.SessionCookieConfig;

public class SessionCookieConfigImpl
    implements SessionCookieConfig
{
    /**
     * Held by reference, so writes through this wrapper change the same object the constructor was
     * given.
     */
    private CookieConfig cookieConfig;
    private WebContainer context;

    public SessionCookieConfigImpl(CookieConfig cookieConfig,
                                   WebContainer context) {
        this.cookieConfig = cookieConfig;
        this.context = context;
    }

    @Override
    public void setName(String name) {
        // Runs before the write, so if the check throws, the stored name is left unchanged.
        context.checkContextInitialized();
        cookieConfig.setName(name);
    }

    @Override
    public String getName() {
        return cookieConfig.getName();
    }

    @Override
    public void setDomain(String domain) {
        context.checkContextInitialized();
        cookieConfig.setDomain(domain);
    }

    @Override
    public String getDomain() {
        return cookieConfig.getDomain();
    }

    @Override
    public void setPath(String path) {
        context.checkContextInitialized();
        cookieConfig.setPath(path);
    }

    @Override
    public String getPath() {
        return cookieConfig.getPath();
    }

    @Override
    public void setComment(String comment) {
        context.checkContextInitialized();
        cookieConfig.setComment(comment);
    }

    @Override
    public String getComment() {
        return cookieConfig.getComment();
    }

    @Override
    public void setHttpOnly(boolean httpOnly) {
        context.checkContextInitialized();
        cookieConfig.setHttpOnly(httpOnly);
    }

    @Override
    public boolean isHttpOnly() {
        return cookieConfig.isHttpOnly();
    }

    @Override
    public void setSecure(boolean secure) {
        context.checkContextInitialized();
        cookieConfig.setSecure(secure);
    }

    @Override
    public boolean isSecure() {
        return cookieConfig.isSecure();
    }

    @Override
    public void setMaxAge(int maxAge) {
        context.checkContextInitialized();
        cookieConfig.setMaxAge(maxAge);
    }

    @Override
    public int getMaxAge() {
        // CookieConfig returns a possibly null Integer here, and returning it directly would throw
        // NullPointerException on unboxing, so an unset value is reported as -1.
        if (cookieConfig.getMaxAge() == null) {
            return -1;
        }
        return cookieConfig.getMaxAge();
    }
}
