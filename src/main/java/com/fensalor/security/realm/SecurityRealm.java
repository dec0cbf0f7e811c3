package com.fensalor.security.realm;

import com.fensalor.logging.Logger;
import com.fensalor.management.J2EEManagedObject;
import com.fensalor.security.Security;
import com.fensalor.security.SecurityService;
import com.fensalor.security.config.RealmConfig;
import com.fensalor.server.J2EEServer;

import java.security.Principal;
import java.security.acl.Group;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One realm of security.xml: its authentication and authorization providers, made from the
 * class names of the realm config when the realm starts. A started realm is found by name
 * through {@link #getRealm(String)}.
 */
public class SecurityRealm extends J2EEManagedObject implements SecurityRealmMBean {

    /**
     * Holds the started realms of all instances by name. Starting a realm under a name already
     * present replaces that entry.
     */
    private static final Map<String, SecurityRealm> realms =
        new ConcurrentHashMap<String, SecurityRealm>();

    private final RealmConfig config;
    private final Logger log;
    private volatile AuthenticationProvider authentication;
    private volatile AuthorizationProvider authorization;

    public SecurityRealm(SecurityService service, RealmConfig config) {
        super("SecurityRealm", config.getRealmName(), J2EEServer.OBJECT_NAME);
        this.config = config;
        this.log = service.getLogger();
    }

    /**
     * Returns the started realm of that name; a null name means the default realm.
     */
    public static SecurityRealm getRealm(String realmName) {
        // ConcurrentHashMap rejects null keys, so with no default realm this returns null instead.
        if (realmName == null) {
            realmName = Security.getDefaultRealm();
            if (realmName == null) {
                return null;
            }
        }
        return realms.get(realmName);
    }

    public String getRealmName() {
        return config.getRealmName();
    }

    /**
     * Creates and initializes both providers, then makes the realm known by name. A realm
     * already started is left as it is.
     */
    public synchronized void start() throws Exception {
        // authentication is set only after both inits succeed, so it marks a finished start; after
        // a failed start, start can run again.
        if (authentication != null) {
            return;
        }
        String realmName = getRealmName();
        AuthenticationProvider an = (AuthenticationProvider)
            newProvider(config.getAuthenticationProvider());
        AuthorizationProvider az = (AuthorizationProvider)
            newProvider(config.getAuthorizationProvider());
        // Authentication init runs first. If authorization init then throws InitialException, the
        // authentication provider is destroyed before the exception is rethrown.
        an.init(realmName, config);
        try {
            az.init(realmName, config);
        } catch (InitialException ex) {
            an.destroy();
            throw ex;
        }
        // Both providers are set before the realm goes into realms, so a realm found by getRealm
        // has them.
        authentication = an;
        authorization = az;
        realms.put(realmName, this);
        log.info("Security realm " + realmName + " (" + config.getProviderType() + ") started");
    }

    private static Object newProvider(String className) throws Exception {
        Class<?> c;
        try {
            // Tries this class's loader first, then the thread's context class loader. With no
            // context loader, the first failure is rethrown.
            c = Class.forName(className);
        } catch (ClassNotFoundException ex) {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) {
                throw ex;
            }
            c = Class.forName(className, true, cl);
        }
        // Needs a no-arg constructor. The cast in start throws ClassCastException when the class
        // lacks the provider interface.
        return c.getDeclaredConstructor().newInstance();
    }

    /**
     * Returns the user record of the realm's store, or null if the user is unknown.
     */
    public Object findUser(String userId) {
        // Valid only after start; before it, authentication is null.
        return authentication.findUser(userId);
    }

    /**
     * Returns the user's principal when the credential matches, else null.
     */
    public Principal authenticate(String user, Object credential) {
        return authentication.authenticate(user, credential);
    }

    public Group getGroup(String name) {
        return authorization.getGroup(name);
    }
}
