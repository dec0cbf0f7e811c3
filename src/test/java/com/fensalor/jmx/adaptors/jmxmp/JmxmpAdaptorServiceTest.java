/*
 * Tests the JMXMP connector served on the shared Muxer port. A test server is started once for the
 * class, and most tests open a JMX connection with SASL/PLAIN credentials. The connection comes
 * either from a connector whose message connection is a MuxSocket tagged "jmxmp", or from a
 * connector looked up through IIOP naming. Two tests skip the network: one drives the mux protocol
 * handler's socket hand-off through a shared monitor and holder, and the other runs the PLAIN SASL
 * client and server factories against each other. The only state the tests share is the static
 * port.
 */
package com.fensalor.jmx.adaptors.jmxmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensalor.jmx.AdaptorTestServer;
import com.fensalor.jmx.remote.jmxmp.mux.JmxmpMuxProtocolHandler;
import com.fensalor.jmx.remote.jmxmp.mux.ObjectHolder;
import com.fensalor.jmx.remote.jmxmp.auth.plain.client.PlainSaslClientFactory;
import com.fensalor.jmx.remote.jmxmp.auth.plain.server.PlainSaslServerFactory;
import com.fensalor.net.MuxSocket;
import com.fensalor.server.J2EEServer;
import com.sun.jmx.remote.socket.SocketConnection;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A JMX client on the "jmxmp" protocol of the Muxer port, logging in with SASL/PLAIN.
 */
public class JmxmpAdaptorServiceTest {
    /**
     * Muxer port returned by AdaptorTestServer.start; every connection and naming URL here targets
     * it.
     */
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        port = AdaptorTestServer.start();
    }

    @AfterClass
    public static void stopServer() {
        AdaptorTestServer.stop();
    }

    /**
     * Logs in with the SASL/PLAIN profile, passing the credentials as a two-element {user,
     * password} array. The message-connection entry supplies a SocketConnection over a MuxSocket,
     * so the JMXMP traffic runs on the Muxer port under the protocol name "jmxmp". The caller must
     * close the returned connector.
     */
    private static JMXConnector connect(String user, String password) throws Exception {
        Map<String, Object> env = new HashMap<String, Object>();
        env.put("jmx.remote.profiles", "SASL/PLAIN");
        env.put(JMXConnector.CREDENTIALS, new String[] { user, password });
        env.put("jmx.remote.message.connection",
            new SocketConnection(new MuxSocket("127.0.0.1", port, "jmxmp")));
        return JMXConnectorFactory.connect(new JMXServiceURL("jmxmp", "127.0.0.1", port), env);
    }

    @Test
    public void adminReadsServerStateAndMuxerPort() throws Exception {
        JMXConnector c = connect("admin", "admin");
        try {
            MBeanServerConnection mbsc = c.getMBeanServerConnection();
            // The Muxer MBean reports the same port the client dialled, which shows the connection
            // went through that Muxer.
            assertEquals(4, mbsc.getAttribute(J2EEServer.OBJECT_NAME, "State"));
            assertEquals(port, mbsc.getAttribute(AdaptorTestServer.MUXER, "Port"));
        } finally {
            c.close();
        }
    }

    @Test
    public void connectorLookedUpInNamingReadsServerState() throws Exception {
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.fensalor.naming.jndi.CNContextFactory");
        env.put(Context.PROVIDER_URL, "iiop://127.0.0.1:" + port);
        // The connector bound under this name arrives unconnected, so the credentials are supplied
        // afterwards through connect(Map).
        JMXConnector c = (JMXConnector) new InitialContext(env).lookup(JmxmpConnectorConstants.CONNECTOR_JNDI_NAME);
        c.connect(Collections.singletonMap(JMXConnector.CREDENTIALS, new String[] { "admin", "admin" }));
        try {
            assertEquals(4, c.getMBeanServerConnection().getAttribute(J2EEServer.OBJECT_NAME, "State"));
        } finally {
            c.close();
        }
    }

    @Test
    public void wrongPasswordAndUnknownUserAreRefused() throws Exception {
        // Covers a known user with a wrong password and an unknown user. connect must throw
        // SecurityException; close and fail run only if the login wrongly succeeds.
        for (String[] login : new String[][] { { "admin", "wrong" }, { "nobody", "admin" } }) {
            try {
                connect(login[0], login[1]).close();
                fail(login[0] + " logged in");
            } catch (SecurityException expected) {
            }
        }
    }

    @Test
    public void nonAdminIsDeniedByTheAccessChecker() throws Exception {
        // connect sits outside the try, so a refused login would fail the test. The
        // SecurityException must come from the attribute read, after a successful login.
        JMXConnector c = connect("bob", "Bob12345");
        try {
            c.getMBeanServerConnection().getAttribute(J2EEServer.OBJECT_NAME, "State");
            fail("a non-admin user read an attribute");
        } catch (SecurityException expected) {
        } finally {
            c.close();
        }
    }

    @Test
    public void secondConnectionWaitsUntilAcceptTakesTheFirst() throws Exception {
        // The handler and this test share the monitor and the holder. The first handleConnection
        // stores its socket and returns on this thread. The second runs on another thread and, as
        // the assertions show, does not replace the socket until the holder is emptied under the
        // monitor.
        Object monitor = new Object();
        ObjectHolder<Socket> holder = new ObjectHolder<Socket>();
        JmxmpMuxProtocolHandler handler = new JmxmpMuxProtocolHandler(monitor, holder);
        Socket first = new Socket(), second = new Socket();
        handler.handleConnection("jmxmp", first);
        Thread t = new Thread(() -> {
            try {
                handler.handleConnection("jmxmp", second);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        });
        t.start();
        // Gives the second handler up to 500 ms to reach its wait. The holder must still hold the
        // first socket afterwards.
        t.join(500);
        assertSame(first, holder.get());
        // The holder must be cleared and notifyAll called while holding the monitor; notifyAll
        // without the lock throws IllegalMonitorStateException.
        synchronized (monitor) { // as accept() does when it takes a socket
            holder.set(null);
            monitor.notifyAll();
        }
        // Bounds the wait for the woken handler to store the second socket.
        t.join(5000);
        assertSame(second, holder.get());
    }

    @Test
    public void plainClientAndServerFactoriesTalk() throws Exception {
        // Assumes the factory passes a NameCallback first and a PasswordCallback second; any other
        // order throws ClassCastException here.
        CallbackHandler cbh = new CallbackHandler() {
            public void handle(Callback[] callbacks) {
                ((NameCallback) callbacks[0]).setName("bob");
                ((PasswordCallback) callbacks[1]).setPassword("Bob12345".toCharArray());
            }
        };
        SaslClient client = new PlainSaslClientFactory().createSaslClient(
            new String[] { "PLAIN" }, null, "jmxmp", "localhost", null, cbh);
        SaslServer server = new PlainSaslServerFactory().createSaslServer(
            "PLAIN", "jmxmp", "localhost", null, null);
        // PLAIN sends everything in the initial response. The client's answer to an empty
        // challenge completes the exchange in one round, so the server returns null and no further
        // challenge.
        assertTrue(client.hasInitialResponse());
        assertNull(server.evaluateResponse(client.evaluateChallenge(new byte[0])));
        assertTrue(server.isComplete());
        // The client gave no authorization ID, so the server reports the authenticated name.
        assertEquals("bob", server.getAuthorizationID());

        // A fresh server is needed because the first one has already completed.
        server = new PlainSaslServerFactory().createSaslServer("PLAIN", "jmxmp", "localhost", null, null);
        try {
            // Hand-built PLAIN message: an empty authorization ID, NUL, the user name, NUL, the
            // password. A failed check leaves the server incomplete.
            server.evaluateResponse("\0bob\0wrong".getBytes("UTF-8"));
            fail("wrong password accepted");
        } catch (SaslException expected) {
            assertFalse(server.isComplete());
        }
    }
}
