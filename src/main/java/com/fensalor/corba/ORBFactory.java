package com.fensalor.corba;

import com.fensalor.corba.cluster.SessionStateTransfer;
import com.fensalor.corba.cluster.ViewTransfer;

import java.util.Properties;

import javax.rmi.CORBA.UtilDelegate;

import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.ORB;

/**
 * Creates ORBs through the plugin written for the ORB on the class path.
 */
public abstract class ORBFactory
{
    /** The plugin for the ORB of openjdk-orb (com.sun.corba.se). */
    private static final String ORB15_PLUGIN =
        "com.fensalor.corba.plugin.sun.orb15.ORBFactoryImpl";

    /**
     * Set only under the class lock by getInstance, then returned for every later call.
     */
    private static ORBFactory instance;

    public static synchronized ORBFactory getInstance()
    {
        // A failed attempt leaves instance null, so the next call tries again and throws
        // INITIALIZE again.
        if (instance == null) {
            try {
                // The plugin is loaded by name so that this class does not depend on the ORB
                // internals the plugin uses.
                Class.forName("com.sun.corba.se.impl.orb.ORBImpl");
                instance = (ORBFactory)Class.forName(ORB15_PLUGIN).newInstance();
            } catch (Exception ex) {
                // Any failure, including a missing Sun ORB class or plugin class, becomes
                // INITIALIZE with the cause attached.
                INITIALIZE e = new INITIALIZE("No ORB plugin for this ORB");
                e.initCause(ex);
                throw e;
            }
        }
        return instance;
    }

    /**
     * Creates a client ORB.
     */
    public abstract ORB createORB(String[] args, Properties props);

    /**
     * Creates the server ORB, taking its connections from the Muxer at
     * host and port.
     */
    public abstract ServerORB createServerORB(String[] args, Properties props,
                                              String host, int port);

    public abstract UtilDelegate getUtilDelegate();

    public abstract RequestInfoHook getRequestInfoHook();

    public abstract ViewTransfer getViewTransfer();

    public abstract SessionStateTransfer getSessionStateTransfer();
}
