/*
 * Tests JNDICustomResourceFactory by turning resource configs into objects through
 * NamingManager.getObjectInstance on each resource's Reference. The configs are either read from
 * the shipped jndi_resource.xml the way the service reads them, or built in code. The cases cover
 * constructor arguments with properties, singleton caching and its removal, a simple type set by
 * its value property, an unloadable type, and a JavaMail resource.
 */
package com.fensalor.bridge.jndi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.fensalor.deploy.runtime.JavaMailResource;
import com.fensalor.xml.parser.Resolver;
import com.fensalor.xml.reader.XmlReader;

import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.naming.Reference;
import javax.naming.spi.NamingManager;

import org.junit.Test;

/**
 * The resources of the shipped config/jndi_resource.xml made into objects the way a lookup
 * makes them: through the reference of the bound resource and its factory.
 */
public class JNDICustomResourceFactoryTest {

    /** Reads a config file as JNDIResourceService does. */
    static List<JNDIResourceConfig> read(File file) throws Exception {
        Resolver resolver = new Resolver();
        // Maps the DTD's public identifier to the copy bundled beside JNDIResourceService, so the
        // DOCTYPE resolves from the classpath.
        resolver.registerCatalogEntry("-//Fensalor//DTD Fensalor JNDIResource Bridge Configuration 1.0//EN",
            "com/fensalor/bridge/jndi/jndiResource_1_0.dtd", JNDIResourceService.class.getClassLoader());
        List<JNDIResourceConfig> list = new ArrayList<JNDIResourceConfig>();
        XmlReader in = XmlReader.open(file, resolver);
        // Each pass of the loop consumes one resource element through loadFromPropertiesFile, and
        // the loop stops at the first element that is not a resource; finally closes the reader
        // even when an element fails to parse.
        try {
            in.takeStart("resources");
            while (in.atStart("resource")) {
                JNDIResourceConfig config = new JNDIResourceConfig();
                config.loadFromPropertiesFile(in);
                list.add(config);
            }
        } finally {
            in.close();
        }
        return list;
    }

    private static Object make(JNDIResourceConfig config) throws Exception {
        // NamingManager picks the factory named in the reference, so this goes through the same
        // factory a lookup would, with no name, context or environment.
        return NamingManager.getObjectInstance(new JNDICustomResource(config).getReference(), null, null, null);
    }

    @Test
    public void shippedResourceIsBuiltFromItsArgsAndProperties() throws Exception {
        List<JNDIResourceConfig> configs = read(new File("src/main/home/domains/mydomain/config/jndi_resource.xml"));
        // The shipped file holds exactly one resource.
        assertEquals(1, configs.size());
        JNDIResourceConfig config = configs.get(0);
        assertEquals("sample/rectangle", config.getJndiName());
        // width and height by the constructor, x and y into the fields
        assertEquals(new Rectangle(10, 20, 300, 200), make(config));
    }

    @Test
    public void singletonIsCachedUntilRemoved() throws Exception {
        JNDIResourceConfig config = new JNDIResourceConfig();
        config.setJndiName("test/singleton");
        config.setResourceType("java.lang.StringBuilder");
        // Constructor arguments come as pairs of type and value: one String argument here, so the
        // object is new StringBuilder("abc").
        config.setConstructProperties(new String[] {"java.lang.String", "abc"});
        Object first = make(config);
        assertEquals("abc", first.toString());
        // The test expects a new config to be a singleton, so the second make returns the cached
        // object; removeObject drops the cache entry for that name, and the next make builds a new
        // one.
        assertSame(first, make(config));
        JNDICustomResourceFactory.removeObject("test/singleton");
        assertNotSame(first, make(config));

        // A new JNDI name keeps the prototype case clear of the cached test/singleton entry.
        config.setJndiName("test/prototype");
        config.setSingleton(false);
        assertNotSame(make(config), make(config));
    }

    @Test
    public void simpleTypesTakeTheValueProperty() throws Exception {
        JNDIResourceConfig config = new JNDIResourceConfig();
        config.setJndiName("test/number");
        config.setResourceType("java.lang.Integer");
        // With no constructor arguments the value comes from the value property: "42" gives
        // Integer 42, which equals the boxed literal.
        config.setBridgeProperty("value", "42");
        assertEquals(42, make(config));
    }

    @Test
    public void unloadableTypeGivesNull() throws Exception {
        JNDIResourceConfig config = new JNDIResourceConfig();
        config.setJndiName("test/missing");
        config.setResourceType("no.such.Type");
        Reference ref = new JNDICustomResource(config).getReference();
        // Called on the factory directly, so the assertion sees the factory's own result for a
        // class that does not load.
        assertNull(new JNDICustomResourceFactory().getObjectInstance(ref, null, null, null));
    }

    @Test
    public void mailResourceGivesASessionWithItsProperties() throws Exception {
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", "mail.example");
        props.setProperty("mail.from", "server@mail.example");
        // JavaMailResource builds its own reference; the properties given to it should come back
        // from Session.getProperty.
        Object obj = NamingManager.getObjectInstance(
            new JavaMailResource("mail/test", props).getReference(), null, null, null);
        Session session = (Session) obj;
        assertEquals("mail.example", session.getProperty("mail.smtp.host"));
        assertEquals("server@mail.example", session.getProperty("mail.from"));
    }
}
