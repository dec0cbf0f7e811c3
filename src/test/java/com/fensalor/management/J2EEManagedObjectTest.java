/*
 * Checks how J2EEManagedObject names itself when registered with a null name, and when init and
 * destroy run around registration. Thing records each init and destroy call along with whether the
 * MBean server had it registered at that moment. It can also add an OID key to its own name and
 * can be told to fail init. Children are linked to parents by ObjectName, and a listener on the
 * MBean server collects attribute change notifications.
 */
package com.fensalor.management;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.management.AttributeChangeNotification;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.junit.Test;

public class J2EEManagedObjectTest {

    public interface ThingMBean extends J2EEManagedObjectMBean {
    }

    public static class Thing extends J2EEManagedObject implements ThingMBean {
        /**
         * Each entry reads init or destroy, followed by whether the object was registered when it
         * ran.
         */
        List<String> calls = new ArrayList<String>();
        String oid;
        boolean failInit;

        public Thing(String type, String name, ObjectName parent) {
            super(type, name, parent);
        }

        @SuppressWarnings({"rawtypes", "unchecked"})
        public Hashtable addObjectNameProperty(Hashtable table) {
            if (oid != null)
                table.put("OID", oid);
            return table;
        }

        protected void init() throws Exception {
            calls.add("init " + getMBeanServer().isRegistered(objectName()));
            // Throwing here must abort registration, as the failing JDBCResource below shows.
            if (failInit)
                throw new Exception("refused");
        }

        protected void destroy() {
            calls.add("destroy " + getMBeanServer().isRegistered(objectName()));
        }
    }

    @Test
    public void registrationNamesTheObjectAndRunsInitAndDestroy() throws Exception {
        MBeanServer mbs = MBeanServerFactory.newMBeanServer();
        ObjectName server = new ObjectName("j2ee:j2eeType=J2EEServer,name=server1");
        Thing app = new Thing("J2EEApplication", "shop", server);
        app.oid = "1.2";
        // Before registration the object holds no MBean server.
        assertNull(app.getMBeanServer());

        // A null name lets the object choose its own name during registration.
        mbs.registerMBean(app, null);
        assertSame(mbs, app.getMBeanServer());
        // ObjectName equality ignores key order, so this checks only the key set: the type and
        // name, the parent's J2EEServer key, and the OID.
        assertEquals(new ObjectName("j2ee:j2eeType=J2EEApplication,name=shop,J2EEServer=server1,OID=1.2"),
                     app.objectName());
        // The ObjectName attribute is the name's string form, while Parent is the ObjectName given
        // to the constructor.
        assertEquals(app.objectName().toString(), mbs.getAttribute(app.objectName(), "ObjectName"));
        assertEquals(server, mbs.getAttribute(app.objectName(), "Parent"));

        // the child takes the parent's keys (not its OID); a null name reads "<null>"
        Thing module = new Thing("WebModule", null, app.objectName());
        mbs.registerMBean(module, null);
        // Compared as a string, so the key order is fixed too: type, name, then the parent's keys
        // without its OID.
        assertEquals("j2ee:j2eeType=WebModule,name=<null>,J2EEApplication=shop,J2EEServer=server1",
                     module.getObjectName());
        assertArrayEquals(new ObjectName[] { module.objectName() },
                          app.findObjectNames("j2ee", "j2eeType=WebModule"));
        // findNames matches on key pairs and returns name strings, so J2EEServer=server1 with
        // OID=1.2 finds only the application.
        assertArrayEquals(new String[] { app.getObjectName() }, module.findNames("J2EEServer=server1,OID=1.2"));

        mbs.unregisterMBean(module.objectName());
        // init sees false and destroy sees true, so both run while the object is outside the
        // server or still in it, never after unregistration.
        assertEquals("[init false, destroy true]", module.calls.toString());

        // Because bad's init throws, registration must fail with MBeanRegistrationException that
        // wraps it, leaving no registration and no MBean server behind.
        Thing bad = new Thing("JDBCResource", "ds", server);
        bad.failInit = true;
        try {
            mbs.registerMBean(bad, null);
            fail("registered although init failed");
        } catch (MBeanRegistrationException expected) {
            assertEquals("refused", expected.getCause().getMessage());
        }
        assertFalse(mbs.isRegistered(bad.objectName()));
        assertNull(bad.getMBeanServer());
    }

    @Test
    public void attributeChangesAreSentToListeners() throws Exception {
        MBeanServer mbs = MBeanServerFactory.newMBeanServer();
        // A null parent is accepted.
        Thing thing = new Thing("JDBCDriver", "org.h2.Driver", null);
        mbs.registerMBean(thing, null);
        final List<Notification> got = new ArrayList<Notification>();
        mbs.addNotificationListener(thing.objectName(), new NotificationListener() {
            public void handleNotification(Notification n, Object handback) {
                got.add(n);
            }
        }, null, null);

        // Old and new values are passed as objects and arrive unchanged; the second call shows
        // null is accepted as a new value.
        thing.sendAttributeChangeNotification("MaxSize", "int", 5, 8);
        thing.sendAttributeChangeNotification("Enabled", "java.lang.Boolean", Boolean.FALSE, null);

        assertEquals(2, got.size());
        AttributeChangeNotification n = (AttributeChangeNotification) got.get(0);
        assertEquals(AttributeChangeNotification.ATTRIBUTE_CHANGE, n.getType());
        assertEquals("MaxSize", n.getAttributeName());
        assertEquals(5, n.getOldValue());
        assertEquals(8, n.getNewValue());
        // Each notification gets a larger sequence number than the one before it.
        assertTrue(got.get(1).getSequenceNumber() > n.getSequenceNumber());
    }
}
