/*
 * Starts a LoopbackServer, gets the RMI-IIOP tie for an EJBObjectFactoryImpl, connects the tie to
 * the server ORB, and narrows its IOR from a client ORB to the packaged stub class. The server ORB
 * is given no container named "nosuch", so createEJBObject must come back across the wire as a
 * RemoteException about a missing stateful container.
 */
package com.fensalor.corba.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensalor.corba.ORBManager;
import com.fensalor.ejb.container.EJBManager;
import com.fensalor.ejb.container.EJBObjectFactory;
import com.fensalor.ejb.container.EJBObjectFactoryImpl;
import com.fensalor.ejb.container._EJBObjectFactory_Stub;

import java.rmi.RemoteException;

import javax.rmi.PortableRemoteObject;
import javax.rmi.CORBA.Tie;

import org.junit.Test;
import org.omg.CORBA.ORB;

/**
 * The factory EJBManager exports gets a generated tie, which answers the packaged stub.
 */
public class EJBObjectFactoryTieTest {

    @Test
    public void packagedStubCallsGeneratedTie() throws Exception {
        LoopbackServer server = new LoopbackServer();
        int port = server.start();
        try {
            EJBObjectFactoryImpl factory = new EJBObjectFactoryImpl(new EJBManager(null));
            // The class name check shows the generated tie is used rather than some other one.
            Tie tie = javax.rmi.CORBA.Util.getTie(factory);
            assertEquals("com.fensalor.ejb.container._EJBObjectFactoryImpl_Tie", tie.getClass().getName());
            ORB orb = ORBManager.getServerORB();
            // Connecting the tie to the server ORB is what lets thisObject yield a reference that
            // can be stringified.
            tie.orb(orb);
            String ior = orb.object_to_string(tie.thisObject());

            EJBObjectFactory stub = (EJBObjectFactory)PortableRemoteObject.narrow(
                ORBManager.getORB("127.0.0.1", port).string_to_object(ior), EJBObjectFactory.class);
            assertEquals(_EJBObjectFactory_Stub.class, stub.getClass());
            try {
                stub.createEJBObject("nosuch");
                fail("created an object for no container");
            } catch (RemoteException ex) {
                // The server-side failure reaches the caller as a RemoteException whose message
                // keeps the original text.
                assertTrue(ex.getMessage(), ex.getMessage().contains("Not a stateful container"));
            }
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop();
        }
    }
}
