package com.fensalor.xml.ws;

import com.fensalor.deploy.runtime.WebModule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The web service endpoints implemented by session beans, by service name, and the web module
 * (the "public_html" module) that hosts them over HTTP.
 */
public class WebServiceEjbRegistry {
    /**
     * One instance per loader of this class; every EJB module registers here and the HTTP side
     * looks endpoints up here.
     */
    private static final WebServiceEjbRegistry registry = new WebServiceEjbRegistry();

    /**
     * ConcurrentHashMap takes no null keys or values, so a null service name or endpoint class
     * throws on register.
     */
    private final Map<String, Class<?>> endpoints = new ConcurrentHashMap<String, Class<?>>();
    /**
     * Volatile so a module set on one thread is seen by request threads without a lock.
     */
    private volatile WebModule webModule;

    private WebServiceEjbRegistry() {
    }

    public static WebServiceEjbRegistry getRegistry() {
        return registry;
    }

    public void setWebModule(WebModule webModule) {
        this.webModule = webModule;
    }

    public WebModule getWebModule() {
        return webModule;
    }

    /**
     * Registers an EJB endpoint; a later one under the same service name replaces the earlier.
     */
    public void register(String serviceName, Class<?> endpoint) {
        endpoints.put(serviceName, endpoint);
    }

    public Class<?> getEndpoint(String serviceName) {
        return endpoints.get(serviceName);
    }

}
