/*
 * Installs TestInitializer for ORBs created afterwards through the ORBInitializerClass system
 * property, starts a LoopbackServer once for the class, and tests the server ORB from a client ORB
 * in the same JVM. The first test exports a BindingIterator servant as an initial service and
 * resolves it both by the bootstrap protocol and by a corbaloc URL. Meanwhile SocketRecorder keeps
 * the socket that the request hook gives for each next_n call. The second test checks that the
 * transaction current from ORBManager is the OTS TransactionCurrent bound to the server ORB and
 * shared with a client ORB.
 */
package com.fensalor.corba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensalor.corba.rmi.LoopbackServer;
import com.fensalor.net.SocketAdaptor;
import com.fensalor.transaction.ots.TransactionCurrent;

import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CosNaming.Binding;
import org.omg.CosNaming.BindingHolder;
import org.omg.CosNaming.BindingIterator;
import org.omg.CosNaming.BindingIteratorHelper;
import org.omg.CosNaming.BindingIteratorPOA;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.BindingType;
import org.omg.CosNaming.NameComponent;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/**
 * The server ORB of ORBService on the Muxer's port, used from a client ORB
 * over loopback.
 */
public class ORBServiceTest {
    /**
     * Shared by both tests and started once for the class.
     */
    private static LoopbackServer server = new LoopbackServer();
    /**
     * The port start returns, which the clients dial.
     */
    private static int port;
    /** The sockets the request hook gave for the requests the server received. */
    private static List<Socket> sockets = new CopyOnWriteArrayList<Socket>();

    /** Another party's current that takes the standard name "TransactionCurrent" first. */
    public static class TestCurrent extends LocalObject {
        private ORB orb;

        public ORB orb() {
            return orb;
        }

        public void orb(ORB orb) {
            this.orb = orb;
        }
    }

    /** Joins every ORB of the test through the system property. */
    public static class TestInitializer extends LocalObject implements ORBInitializer {
        public void pre_init(ORBInitInfo info) {
            try {
                // Registering first takes the name "TransactionCurrent" before OTS can; a
                // registration failure is rethrown unchecked so ORB initialization fails visibly.
                info.register_initial_reference("TransactionCurrent", new TestCurrent());
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        public void post_init(ORBInitInfo info) {
            try {
                // Added in post_init, so every request the ORB serves passes through the recorder.
                info.add_server_request_interceptor(new SocketRecorder());
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    static class SocketRecorder extends LocalObject implements ServerRequestInterceptor {
        public void receive_request_service_contexts(ServerRequestInfo ri) {
        }
        public void receive_request(ServerRequestInfo ri) {
            // Only next_n is recorded, so the test's two next_n calls give exactly two sockets.
            if (ri.operation().equals("next_n")) {
                sockets.add(RequestInfoHook.getInstance().getSocket(ri));
            }
        }
        public void send_reply(ServerRequestInfo ri) {
        }
        public void send_exception(ServerRequestInfo ri) {
        }
        public void send_other(ServerRequestInfo ri) {
        }
        public String name() {
            return "SocketRecorder";
        }
        public void destroy() {
        }
    }

    /** Answers next_n with how_many made-up bindings. */
    static class Iterator extends BindingIteratorPOA {
        public boolean next_one(BindingHolder b) {
            // Never yields a binding.
            return false;
        }
        public boolean next_n(int howMany, BindingListHolder bl) {
            // For howMany 3, fills n0, n1 and n2 as object bindings; the test checks index 2 is
            // "n2".
            bl.value = new Binding[howMany];
            for (int i = 0; i < howMany; i++) {
                bl.value[i] = new Binding(new NameComponent[] { new NameComponent("n" + i, "") },
                                          BindingType.nobject);
            }
            return true;
        }
        public void destroy() {
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // The class name is part of the property key with an empty value; it must be set before
        // the server ORB is created in start.
        System.setProperty("org.omg.PortableInterceptor.ORBInitializerClass."
            + TestInitializer.class.getName(), "");
        port = server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void initialServicesAnswerThroughTheMuxer() throws Exception {
        ORB server = ORBManager.getServerORB();
        // The no-argument getORB gives the server ORB itself.
        assertSame(server, ORBManager.getORB());
        POA root = POAHelper.narrow(server.resolve_initial_references("RootPOA"));
        org.omg.CORBA.Object ref = root.servant_to_reference(new Iterator());
        ORBService.getInstance().registerInitialService("Iterator", ref);
        try {
            // A second registration under the same name must be rejected with InvalidName.
            ORBService.getInstance().registerInitialService("Iterator", ref);
            fail("registered twice");
        } catch (InvalidName expected) {
        }

        // Looking up by host and port and by an iiop URL with a path give the same cached client
        // ORB.
        ORB client = ORBManager.getORB("127.0.0.1", port);
        assertSame(client, ORBManager.getORB("iiop://127.0.0.1:" + port + "/some/name"));
        // by the bootstrap protocol and by a corbaloc URL, both on the Muxer's port
        BindingIterator it = BindingIteratorHelper.narrow(client.resolve_initial_references("Iterator"));
        BindingListHolder bl = new BindingListHolder();
        assertTrue(it.next_n(3, bl));
        assertEquals("n2", bl.value[2].binding_name[0].id);
        it = BindingIteratorHelper.narrow(
            client.string_to_object("corbaloc:iiop:1.2@127.0.0.1:" + port + "/Iterator"));
        // Resolving through the corbaloc URL reaches the same servant; bl is reused for the reply.
        assertTrue(it.next_n(1, bl));

        // the request hook gives the Muxer's socket of each request
        assertEquals(2, sockets.size());
        // Each recorded socket is the server's SocketAdaptor on the shared port, not a separate
        // ORB listener.
        for (Socket s : sockets) {
            assertTrue(String.valueOf(s), s instanceof SocketAdaptor);
            assertEquals(port, s.getLocalPort());
        }
    }

    @Test
    public void transactionCurrentIsBoundToItsORB() throws Exception {
        ORB server = ORBManager.getServerORB();
        // the OTS current, under the name OTSInitializer fell back to, bound to its ORB
        Object current = ORBManager.getTransactionCurrent(server);
        // The current's string form is the assertion message, so a failure shows what was bound
        // instead.
        assertTrue(String.valueOf(current), current instanceof TransactionCurrent);
        assertSame(server, ((TransactionCurrent) current).orb());
        // a client ORB of the same JVM shares it
        assertSame(current, ORBManager.getTransactionCurrent(ORBManager.getORB("127.0.0.1", port)));
    }
}
