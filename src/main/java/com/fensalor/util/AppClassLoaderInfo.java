/*
 * Class-loader description for one application, adding its name and the web-module loader
 * descriptions beneath it, keyed by context root.
 */
package com.fensalor.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppClassLoaderInfo extends ClassLoaderInfo {
    private String appName;

    private ConcurrentHashMap<String, WebClassLoaderInfo> webModuleChildren = new ConcurrentHashMap<String, WebClassLoaderInfo>();

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Map<String, WebClassLoaderInfo> getWebModuleChildren() {
        return webModuleChildren;
    }

    /**
     * putIfAbsent keeps the first child for a context root; a null context root throws
     * NullPointerException, as ConcurrentHashMap rejects null keys.
     */
    public void addWebModuleChild(WebClassLoaderInfo child) {
        webModuleChildren.putIfAbsent(child.getContextRoot(), child);
    }

    public WebClassLoaderInfo getWebModuleChild(String contextRoot) {
        return webModuleChildren.get(contextRoot);
    }
}
