/*
 * Extends ClassLoaderInfo with an application name, a context root and two links: a parent typed
 * as the base ClassLoaderInfo and a child typed as this subclass, so instances can form a chain.
 * Each accessor stores or returns its value unchecked, null included.
 */
package com.fensalor.util;

public class WebClassLoaderInfo extends ClassLoaderInfo {

    private String appName;
    private String contextRoot;
    private ClassLoaderInfo parent;
    private WebClassLoaderInfo child;

    public String getContextRoot() {
        return this.contextRoot;
    }

    public void setContextRoot(String contextRoot) {
        this.contextRoot = contextRoot;
    }

    public ClassLoaderInfo getParent() {
        return this.parent;
    }

    public void setParent(ClassLoaderInfo parent) {
        this.parent = parent;
    }

    public WebClassLoaderInfo getChild() {
        return this.child;
    }

    public void setChild(WebClassLoaderInfo child) {
        this.child = child;
    }

    public String getAppName() {
        return this.appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
