/*
 * Drives the RMI adaptor as a JMX client against the embedded server that AdaptorTestServer starts
 * once for the class. Each test gets a connector from naming, connects with a user and password
 * array under JMXConnector.CREDENTIALS, and closes it in finally. Together the tests cover reading
 * attributes, receiving notifications and a lookup through a default InitialContext with no
 * environment. They also cover a wrong password being refused and a user outside the
 * administrators group being stopped by the access checker.
 */
package com.fensalor.jmx.adaptors.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensalor.jmx.AdaptorTestServer;
import com.fensalor.server.J2EEServer;

import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerDelegate;
import javax.management.MBeanServerNotification;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A JMX client as the deployment manager is one: it looks up the RMI connector at
 * jmx/rmi/RMIConnector over IIOP and connects with a user name and password.
 */
public class RMIAdaptorServiceTest {
    /**
     * The Muxer port returned by start, used in the provider URL and compared with the Muxer's
     * Port attribute.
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

    private static JMXConnector connect(String user, String password) throws Exception {
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.fensalor.naming.jndi.CNContextFactory");
        env.put(Context.PROVIDER_URL, "iiop://127.0.0.1:" + port);
        // The connector itself is bound in naming, and it is connected only by the connect call
        // below.
        JMXConnector connector = (JMXConnector) new InitialContext(env).lookup(JNDINames.CONNECTOR_JNDI_NAME);
        Hashtable<String, Object> jmxenv = new Hashtable<String, Object>();
        // The credentials are a String array of user, then password; connect performs the login
        // with them.
        jmxenv.put(JMXConnector.CREDENTIALS, new String[] { user, password });
        connector.connect(jmxenv);
        return connector;
    }

    @Test
    public void adminReadsServerStateAndMuxerPort() throws Exception {
        JMXConnector c = connect("admin", "admin");
        try {
            MBeanServerConnection mbsc = c.getMBeanServerConnection();
            // The attribute arrives boxed, so it must equal Integer 4, and the Port must equal the
            // Integer port.
            assertEquals(4, mbsc.getAttribute(J2EEServer.OBJECT_NAME, "State"));
            assertEquals(port, mbsc.getAttribute(AdaptorTestServer.MUXER, "Port"));
            // A connection id starting with iiop: shows the connection went over IIOP.
            assertTrue(c.getConnectionId().startsWith("iiop:"));
        } finally {
            c.close();
        }
    }

    @Test
    public void adminGetsNotifications() throws Exception {
        JMXConnector c = connect("admin", "admin");
        try {
            MBeanServerConnection mbsc = c.getMBeanServerConnection();
            // Capacity 10 bounds the buffered notifications; add throws IllegalStateException if
            // more arrive before they are taken.
            final BlockingQueue<Notification> received = new ArrayBlockingQueue<Notification>(10);
            // The MBeanServerDelegate sends a notification for each MBean registration and
            // unregistration.
            mbsc.addNotificationListener(MBeanServerDelegate.DELEGATE_NAME, new NotificationListener() {
                public void handleNotification(Notification n, Object handback) {
                    received.add(n);
                }
            }, null, null);
            ObjectName timer = new ObjectName("test:type=Timer");
            // Creating and then removing the Timer makes the delegate emit notifications, and
            // whichever arrives first must carry the timer's name.
            mbsc.createMBean("javax.management.timer.Timer", timer);
            mbsc.unregisterMBean(timer);
            // poll waits up to 10 seconds and returns null if nothing came, and the getMBeanName
            // call then fails.
            Notification n = received.poll(10, TimeUnit.SECONDS);
            assertEquals(timer, ((MBeanServerNotification) n).getMBeanName());
        } finally {
            c.close();
        }
    }

    @Test
    public void inTheServerAsMEJBLooksItUp() throws Exception {
        // A default InitialContext with no environment, as code running in the server JVM uses.
        JMXConnector c = (JMXConnector) new InitialContext().lookup(JNDINames.CONNECTOR_JNDI_NAME);
        c.connect(java.util.Collections.singletonMap(JMXConnector.CREDENTIALS, new String[] { "admin", "admin" }));
        try {
            assertEquals(4, c.getMBeanServerConnection().getAttribute(J2EEServer.OBJECT_NAME, "State"));
        } finally {
            c.close();
        }
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        try {
            // connect must throw SecurityException before close is reached; the empty catch means
            // the refusal itself is the pass.
            connect("admin", "wrong").close();
            fail("wrong password accepted");
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void nonAdminIsDeniedByTheAccessChecker() throws Exception {
        JMXConnector c = connect("bob", "Bob12345");
        try {
            MBeanServerConnection mbsc = c.getMBeanServerConnection();
            // queries are not checked
            assertTrue(mbsc.queryNames(J2EEServer.OBJECT_NAME, null).contains(J2EEServer.OBJECT_NAME));
            try {
                mbsc.getAttribute(J2EEServer.OBJECT_NAME, "State");
                fail("a non-admin user read an attribute");
            } catch (SecurityException expected) {
                // The access checker's message must be exactly "Access denied".
                assertEquals("Access denied", expected.getMessage());
            }
        } finally {
            c.close();
        }
    }
}
