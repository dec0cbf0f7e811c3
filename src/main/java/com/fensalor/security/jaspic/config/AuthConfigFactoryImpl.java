/*
 * Keeps JASPIC provider registrations in an insertion-ordered map keyed by an id built from layer
 * and context, plus a list of listeners recorded by lookups. Registering or removing changes the
 * map under the instance lock, then tells matching listeners after the lock is released, so
 * listener code runs without the factory locked.
 */
package com.fensalor.security.jaspic.config;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.message.config.AuthConfigFactory;
import javax.security.auth.message.config.AuthConfigProvider;
import javax.security.auth.message.config.RegistrationListener;

/**
 * The server's JASPIC factory (set by the security service as the authconfigprovider.factory
 * security property). Registrations are kept in memory, one per message layer and application
 * context (null for any); a lookup takes the registration of both, then of the context, then of
 * the layer, then the one for any. A listener given to a lookup is told once, when a registration
 * that covers its layer and context is made or removed.
 */
public class AuthConfigFactoryImpl extends AuthConfigFactory {
    /**
     * Keyed by id(layer, appContext); a later registration for the same pair replaces the earlier
     * one.
     */
    private final Map<String, Registration> registrations = new LinkedHashMap<String, Registration>();
    /** The listeners of lookups, each with the layer and context it asked for. */
    private final List<Object[]> listeners = new ArrayList<Object[]>();

    private static class Registration implements RegistrationContext {
        final String layer, appContext, description;
        final boolean persistent;
        final AuthConfigProvider provider;

        Registration(AuthConfigProvider provider, String layer, String appContext, String description,
                     boolean persistent) {
            this.provider = provider;
            this.layer = layer;
            this.appContext = appContext;
            this.description = description;
            this.persistent = persistent;
        }

        public String getMessageLayer() {
            return layer;
        }

        public String getAppContext() {
            return appContext;
        }

        public String getDescription() {
            return description;
        }

        public boolean isPersistent() {
            return persistent;
        }
    }

    private static String id(String layer, String appContext) {
        // Null means any and is written as *: id("HttpServlet", "/app") is "HttpServlet /app" and
        // id(null, null) is "* *".
        return (layer == null ? "*" : layer) + " " + (appContext == null ? "*" : appContext);
    }

    private static boolean covers(String registered, String asked) {
        // A null registered value matches any asked value, null included; a non-null one matches
        // only an equal string.
        return registered == null || registered.equals(asked);
    }

    public synchronized AuthConfigProvider getConfigProvider(String layer, String appContext,
                                                             RegistrationListener listener) {
        // Each call with a listener adds an entry, even when a provider is found and even if the
        // same one is already recorded.
        if (listener != null)
            listeners.add(new Object[] { listener, layer, appContext });
        // For layer L and context C this tries "L C", "* C", "L *" and "* *", returning the first
        // provider found.
        for (String id : new String[] { id(layer, appContext), id(null, appContext), id(layer, null), id(null, null) }) {
            Registration r = registrations.get(id);
            if (r != null)
                return r.provider;
        }
        return null;
    }

    /** Makes the provider with its (Map, AuthConfigFactory) constructor. */
    public String registerConfigProvider(String className, Map properties, String layer, String appContext,
                                         String description) {
        try {
            Class<?> c = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
            Constructor<?> ctor = c.getConstructor(Map.class, AuthConfigFactory.class);
            // Class-name registrations are marked persistent, though they too are held only in
            // memory.
            return register((AuthConfigProvider) ctor.newInstance(properties, this), layer, appContext,
                            description, true);
        } catch (Exception ex) {
            // Any failure to load, construct or cast the class is rethrown as a SecurityException
            // carrying the cause.
            throw new SecurityException(ex);
        }
    }

    public String registerConfigProvider(AuthConfigProvider provider, String layer, String appContext,
                                         String description) {
        return register(provider, layer, appContext, description, false);
    }

    private String register(AuthConfigProvider provider, String layer, String appContext, String description,
                            boolean persistent) {
        synchronized (this) {
            registrations.put(id(layer, appContext), new Registration(provider, layer, appContext, description,
                                                                      persistent));
        }
        // Called outside the lock, so a listener may call back into the factory.
        notify(layer, appContext);
        return id(layer, appContext);
    }

    public boolean removeRegistration(String id) {
        Registration r;
        synchronized (this) {
            r = registrations.remove(id);
        }
        // An unknown id changes nothing, tells no one and gives false.
        if (r != null)
            notify(r.layer, r.appContext);
        return r != null;
    }

    /** Tells, and drops, the listeners of lookups that the registration of layer and context covers. */
    private void notify(String layer, String appContext) {
        List<Object[]> told = new ArrayList<Object[]>();
        synchronized (this) {
            for (Iterator<Object[]> i = listeners.iterator(); i.hasNext();) {
                Object[] l = i.next();
                // Example: a registration for (null, "/app") tells listeners that asked for
                // ("HttpServlet", "/app") or ("SOAP", "/app"), but not ("HttpServlet", "/other").
                if (covers(layer, (String) l[1]) && covers(appContext, (String) l[2])) {
                    told.add(l);
                    i.remove();
                }
            }
        }
        for (Object[] l : told)
            ((RegistrationListener) l[0]).notify((String) l[1], (String) l[2]);
    }

    public synchronized String[] detachListener(RegistrationListener listener, String layer, String appContext) {
        List<String> ids = new ArrayList<String>();
        for (Iterator<Object[]> i = listeners.iterator(); i.hasNext();) {
            Object[] l = i.next();
            // The listener is matched by identity; a null layer or context given here matches
            // every recorded value.
            if (l[0] == listener && covers(layer, (String) l[1]) && covers(appContext, (String) l[2])) {
                // Ids are built from what the listener asked for, whether or not a registration
                // exists under them.
                ids.add(id((String) l[1], (String) l[2]));
                i.remove();
            }
        }
        return ids.toArray(new String[ids.size()]);
    }

    public synchronized String[] getRegistrationIDs(AuthConfigProvider provider) {
        List<String> ids = new ArrayList<String>();
        for (Map.Entry<String, Registration> e : registrations.entrySet())
            if (provider == null || provider == e.getValue().provider)
                ids.add(e.getKey());
        return ids.toArray(new String[ids.size()]);
    }

    public synchronized RegistrationContext getRegistrationContext(String id) {
        return registrations.get(id);
    }

    /** Registrations live in memory only: nothing to read again. */
    public void refresh() {
    }
}
