package com.fensalor.corba;

import com.fensalor.logging.Logger;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;

/**
 * Holds the ORBs of this JVM: the server ORB once ORBService has started it,
 * and one client ORB per server address.
 */
public class ORBManager
{
    private static final String SECURITY_INITIALIZER = "com.fensalor.security.SecurityInitializer";

    /**
     * The initializers every ORB made here gets. They are named, not linked, so an initializer
     * whose class is not on the class path is left out.
     */
    private static final String[] INITIALIZERS = {
        SECURITY_INITIALIZER,
        "com.fensalor.transaction.ots.OTSInitializer",
        "com.fensalor.corba.cluster.ClusterInitializer",
    };

    /**
     * Each initializer becomes a property named by this prefix plus its class name, with an empty
     * value; the key alone registers it.
     */
    private static final String INITIALIZER_PREFIX =
        "org.omg.PortableInterceptor.ORBInitializerClass.";

    /** The RMI-IIOP util delegate installed by its getInstance(). */
    private static final String UTIL_CLASS = "com.fensalor.corba.rmi.Util";

    /** The OTS transaction current that OTSInitializer registers. */
    private static final String CURRENT_CLASS = "com.fensalor.transaction.ots.TransactionCurrent";

    private static Logger log = Logger.getLogger("ORB");

    private static ServerORB serverORB;
    /**
     * Keyed by host + ":" + port, so the default ORB sits under "null:-1". Read and written only
     * under the class lock.
     */
    private static Map<String, ORB> clientORBs = new HashMap<String, ORB>();
    /**
     * Touched only from createProperties, which runs inside the synchronized getORB(host, port)
     * and createServerORB, so the class lock guards it.
     */
    private static boolean utilInstalled;

    /**
     * Returns the server ORB when it runs, else the default client ORB.
     */
    public static ORB getORB()
    {
        ORB orb = getServerORB();
        // (null, -1) asks for the default client ORB.
        return orb != null ? orb : getORB(null, -1);
    }

    /**
     * Returns the client ORB for the first address of a URL such as
     * iiop://host:port/name; null gives the default ORB.
     */
    public static ORB getORB(String url)
    {
        String host = null;
        int port = -1;
        if (url != null) {
            int i = url.indexOf("//");
            String addr = i == -1 ? url : url.substring(i + 2);
            addr = addr.split("[/,]")[0];
            // An address may start with a GIOP version, as in 1.2@host:port.
            addr = addr.substring(addr.indexOf('@') + 1);
            int colon = addr.lastIndexOf(':');
            if (colon != -1) {
                // A port that is not a number throws NumberFormatException.
                port = Integer.parseInt(addr.substring(colon + 1));
                addr = addr.substring(0, colon);
            }
            if (addr.length() > 0) {
                host = addr;
            }
        }
        return getORB(host, port);
    }

    /**
     * Returns the client ORB whose initial references come from host and
     * port; (null, -1) is the default ORB. One ORB is made per address.
     */
    public static synchronized ORB getORB(String host, int port)
    {
        String key = host + ":" + port;
        ORB orb = clientORBs.get(key);
        if (orb == null) {
            Properties props = createProperties();
            if (host != null) {
                props.put("org.omg.CORBA.ORBInitialHost", host);
            }
            // A port of 0 or below sets no initial port, so the ORB's default applies.
            if (port > 0) {
                props.put("org.omg.CORBA.ORBInitialPort", String.valueOf(port));
            }
            orb = ORBFactory.getInstance().createORB(new String[0], props);
            // Bound before the ORB is cached, so a binding failure throws INTERNAL and nothing is
            // cached.
            bindSecurityController(orb, props);
            clientORBs.put(key, orb);
        }
        return orb;
    }

    /**
     * Returns the server ORB, or null until ORBService has started it.
     */
    public static synchronized ORB getServerORB()
    {
        return serverORB == null ? null : serverORB.getORB();
    }

    static synchronized ServerORB createServerORB(String host, int port)
    {
        Properties props = createProperties();
        // Not cached in clientORBs; getServerORB returns it until destroyServerORB clears it.
        serverORB = ORBFactory.getInstance().createServerORB(new String[0], props, host, port);
        bindSecurityController(serverORB.getORB(), props);
        return serverORB;
    }

    /**
     * Binds the security controller that SecurityInitializer registered to its ORB: it
     * resolves the SecurityService and creates the CSIv2 contexts through it. Used by name,
     * like the initializer; only when the initializer is installed, since resolving a name
     * the ORB lacks asks the remote bootstrap.
     */
    private static void bindSecurityController(ORB orb, Properties props)
    {
        if (!props.containsKey(INITIALIZER_PREFIX + SECURITY_INITIALIZER)) {
            return;
        }
        try {
            Object sc = orb.resolve_initial_references("SecurityController");
            // A missing orb(ORB) method or a failure inside it becomes INTERNAL.
            sc.getClass().getMethod("orb", ORB.class).invoke(sc, orb);
        } catch (Exception ex) {
            INTERNAL e = new INTERNAL("Cannot bind the security controller to its ORB");
            e.initCause(ex);
            throw e;
        }
    }

    static void destroyServerORB()
    {
        ORB orb;
        synchronized (ORBManager.class) {
            if (serverORB == null) {
                return;
            }
            orb = serverORB.getORB();
            // Cleared under the lock, so getORB() falls back to a client ORB while the server ORB
            // is being destroyed.
            serverORB = null;
        }
        // Outside the lock: destroying waits for running requests, which may ask for the ORB.
        orb.destroy();
    }

    /**
     * Returns the transaction current (com.fensalor.transaction.ots.TransactionCurrent)
     * registered by the OTS initializer of the given ORB, bound to that ORB; null if the ORB has
     * none. Like the initializer, the class is used by name, so the ORB does not depend on the
     * transaction service.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getTransactionCurrent(ORB orb)
    {
        // OTSInitializer falls back to the second name when the first is taken by another party.
        for (String name : new String[] { "TransactionCurrent", "xTransactionCurrent" }) {
            try {
                Object current = orb.resolve_initial_references(name);
                // An object of another class under this name is skipped, not bound.
                if (!current.getClass().getName().equals(CURRENT_CLASS)) {
                    continue;
                }
                Method getter = current.getClass().getMethod("orb");
                // Binds only a current that has no ORB yet; one already bound keeps its ORB.
                if (getter.invoke(current) == null) {
                    current.getClass().getMethod("orb", ORB.class).invoke(current, orb);
                }
                return (T)current;
            } catch (InvalidName ex) {
                // try the next name
            } catch (ReflectiveOperationException ex) {
                INTERNAL e = new INTERNAL("Cannot bind the transaction current to its ORB");
                e.initCause(ex);
                throw e;
            }
        }
        // Neither name resolved to a TransactionCurrent.
        return null;
    }

    private static Properties createProperties()
    {
        installUtil();
        Properties props = new Properties();
        for (String name : INITIALIZERS) {
            try {
                // false checks that the class exists without initializing it; the ORB loads it
                // when it reads the property.
                Class.forName(name, false, ORBManager.class.getClassLoader());
                props.put(INITIALIZER_PREFIX + name, "");
            } catch (ClassNotFoundException ex) {
                log.debug("ORB initializer not available: " + name);
            }
        }
        return props;
    }

    /**
     * Installs the RMI-IIOP util delegate once, before the first ORB is made. On JDK 17 it needs
     * --add-opens java.base/java.lang=ALL-UNNAMED and java.base/java.lang.reflect=ALL-UNNAMED.
     */
    private static void installUtil()
    {
        if (utilInstalled) {
            return;
        }
        // Set before the attempt, so a failed install is not retried.
        utilInstalled = true;
        try {
            Class.forName(UTIL_CLASS).getMethod("getInstance").invoke(null);
        } catch (ClassNotFoundException ex) {
            log.debug("RMI-IIOP util delegate not available: " + ex);
        } catch (Exception ex) {
            log.warning("Cannot install the RMI-IIOP util delegate", ex);
        }
    }
}
