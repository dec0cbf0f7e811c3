package com.fensalor.corba;

import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;

/**
 * The server ORB made by an ORBFactory: it listens on the Muxer's port and
 * publishes the server's initial services.
 */
public interface ServerORB
{
    /**
     * The underlying ORB; ORBManager binds the security controller to it and destroys it when the
     * service stops.
     */
    ORB getORB();

    /**
     * Makes obj available under name to resolve_initial_references and,
     * for remote references, to corbaloc URLs and the bootstrap protocol.
     */
    void registerInitialService(String name, org.omg.CORBA.Object obj)
        throws InvalidName;

    String[] getInitialServices();
}
