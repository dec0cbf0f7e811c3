/*
 * Integration test of JNDIResourceService in a loopback server. startServer copies the shipped
 * jndi_resource.xml into a temporary domain, points the server root there, starts the service and
 * opens a client InitialContext on the server's IIOP port. All tests share that server, its
 * MBeanServer and the context: they add resources through the service MBean's addJndiResource,
 * look them up remotely, and check the resource MBean, findJndiResource, the JndiResources
 * attribute and the config file the service rewrites.
 */
package com.fensalor.bridge.jndi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensalor.corba.rmi.LoopbackServer;
import com.fensalor.server.Config;

import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Session;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.spi.NamingManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JNDIResourceService in a server of ThreadPool, Muxer, ORBService and NameService on loopback,
 * with the shipped config/jndi_resource.xml; resources are looked up by a client initial context
 * through its provider URL and managed through the service's MBean.
 */
public class JNDIResourceServiceTest {
    /**
     * The addJndiResource signature given to MBeanServer.invoke; its order fixes the order of the
     * arguments add passes.
     */
    private static final String[] ADD_SIGNATURE = {
        "java.lang.String", "java.lang.String", "boolean", "java.lang.String",
        "java.lang.String", "java.util.List", "java.util.Properties"};
    private static LoopbackServer server = new LoopbackServer();
    private static MBeanServer mbs;
    private static File domain;
    private static Context ctx;

    @BeforeClass
    public static void startServer() throws Exception {
        // A fresh temporary directory keeps the file the service rewrites apart from the shipped
        // copy under src/main.
        domain = Files.createTempDirectory("jndires").toFile();
        File config = new File(domain, "config");
        config.mkdirs();
        Files.copy(new File("src/main/home/domains/mydomain/config/jndi_resource.xml").toPath(),
                   new File(config, "jndi_resource.xml").toPath());
        // Set before start so the service finds the copied config under the temporary domain.
        Config.setServerRoot(domain.getPath());

        int port = server.start("<SERVICE CLASS=\"com.fensalor.bridge.jndi.JNDIResourceService\">\n"
            + "  <ATTRIBUTE NAME=\"ServicePriority\" VALUE=\"L\"/>\n"
            + "</SERVICE>\n");
        mbs = server.getMBeanServer();

        Hashtable<String, Object> env = new Hashtable<String, Object>();
        // Through CNContextFactory and the IIOP URL, lookups below travel to the server's name
        // service.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.fensalor.naming.jndi.CNContextFactory");
        env.put(Context.PROVIDER_URL, "iiop://localhost:" + port);
        ctx = new InitialContext(env);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static Object add(String jndiName, String type, List<String[]> args, Properties props)
            throws Exception {
        // The true fills the boolean third slot of ADD_SIGNATURE, and the two nulls fill the two
        // String slots after it.
        return mbs.invoke(JNDIResourceService.OBJECT_NAME, "addJndiResource",
            new Object[] {jndiName, type, true, null, null, args, props}, ADD_SIGNATURE);
    }

    /** The JNDICustomResource MBean of a resource. */
    private static ObjectName resourceMBean(String jndiName) throws Exception {
        // The JNDI name goes in unquoted, so this works only for names like sample/rectangle that
        // hold no ObjectName special characters such as ',' or '='.
        return new ObjectName("j2ee:j2eeType=JNDICustomResource,name=" + jndiName + ",J2EEServer=fensalor");
    }

    @Test
    public void configuredResourceIsLookedUpWithItsValues() throws Exception {
        // Rectangle(10, 20, 300, 200) is x 10, y 20, width 300 and height 200, as the shipped file
        // configures it.
        assertEquals(new Rectangle(10, 20, 300, 200), ctx.lookup("sample/rectangle"));
        assertTrue(mbs.isRegistered(resourceMBean("sample/rectangle")));
        @SuppressWarnings("unchecked")
        Map<String, Object> shown = (Map<String, Object>) mbs.invoke(JNDIResourceService.OBJECT_NAME,
            "findJndiResource", new Object[] {"sample/rectangle"}, new String[] {"java.lang.String"});
        assertEquals("java.awt.Rectangle", shown.get("resourceType"));
        // A map keyed by JNDI name; its key set becomes the failure message.
        Map<?, ?> all = (Map<?, ?>) mbs.getAttribute(JNDIResourceService.OBJECT_NAME, "JndiResources");
        assertTrue(all.keySet().toString(), all.containsKey("sample/rectangle"));
    }

    @Test
    public void removedResourceIsUnbound() throws Exception {
        List<String[]> args = new ArrayList<String[]>();
        args.add(new String[] {"java.lang.String", "to be removed"});
        // One String constructor argument, so the resource is new StringBuilder("to be removed").
        add("test/removable", "java.lang.StringBuilder", args, new Properties());
        assertEquals("to be removed", ctx.lookup("test/removable").toString());
        assertTrue(mbs.isRegistered(resourceMBean("test/removable")));
        // Adding saves the resource into the domain's config file, read here as UTF-8 and searched
        // for the name.
        String saved = new String(Files.readAllBytes(new File(domain, "config/jndi_resource.xml").toPath()), "UTF-8");
        assertTrue(saved, saved.contains("test/removable"));

        // Deleting is expected to undo all three effects: the binding, the resource MBean and the
        // entry in the saved file.
        mbs.invoke(JNDIResourceService.OBJECT_NAME, "delJndiResource",
            new Object[] {"test/removable"}, new String[] {"java.lang.String"});
        try {
            ctx.lookup("test/removable");
            fail("still bound");
        } catch (NameNotFoundException expected) {
        }
        assertFalse(mbs.isRegistered(resourceMBean("test/removable")));
        assertNull(mbs.invoke(JNDIResourceService.OBJECT_NAME, "findJndiResource",
            new Object[] {"test/removable"}, new String[] {"java.lang.String"}));
        saved = new String(Files.readAllBytes(new File(domain, "config/jndi_resource.xml").toPath()), "UTF-8");
        assertFalse(saved, saved.contains("test/removable"));
        assertTrue(saved, saved.contains("sample/rectangle"));
        // the rewritten file reads back as the service reads it at start
        List<JNDIResourceConfig> read = JNDICustomResourceFactoryTest.read(new File(domain, "config/jndi_resource.xml"));
        // The first entry read back from the rewritten file must still build the same Rectangle as
        // the shipped config.
        assertEquals(new Rectangle(10, 20, 300, 200), NamingManager.getObjectInstance(
            new JNDICustomResource(read.get(0)).getReference(), null, null, null));
    }

    @Test
    public void mailResourceGivesASession() throws Exception {
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", "mail.example");
        props.setProperty("mail.smtp.port", "2525");
        // No constructor arguments; the properties, including the port as the string "2525",
        // should reach the Session unchanged.
        add("mail/Session", "javax.mail.Session", new ArrayList<String[]>(), props);
        Object obj = ctx.lookup("mail/Session");
        assertNotNull(obj);
        Session session = (Session) obj;
        assertEquals("mail.example", session.getProperty("mail.smtp.host"));
        assertEquals("2525", session.getProperty("mail.smtp.port"));
    }
}
