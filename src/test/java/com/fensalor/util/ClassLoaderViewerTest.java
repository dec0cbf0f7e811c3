/*
 * Tests the class loader viewer service through a fresh MBean server. A ServiceManager is
 * registered, handed to Config and used to load the viewer from a one-entry temporary config file,
 * and the viewer is started. Its operations and attributes are then reached only through the MBean
 * server by OBJECT_NAME. The test covers lookup by class name, lookup by name plus loader identity
 * hash, a class held in a jar, a missing class, the system loader description and the empty
 * application loader list.
 */
package com.fensalor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fensalor.server.Config;
import com.fensalor.service.Service;
import com.fensalor.service.ServiceInstance;
import com.fensalor.service.ServiceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.Test;

public class ClassLoaderViewerTest {

    @Test
    public void findsWhichLoaderHoldsAClass() throws Exception {
        MBeanServer mbs = MBeanServerFactory.newMBeanServer();
        ServiceManager sm = new ServiceManager();
        // The manager is registered and set in Config before any service is loaded from the file.
        mbs.registerMBean(sm, null);
        Config.setServiceManager(sm);
        File conf = File.createTempFile("fensalor", ".conf");
        conf.deleteOnExit();
        FileWriter w = new FileWriter(conf);
        w.write("<CONFIG>\n<SERVICE CLASS=\"com.fensalor.util.ClassLoaderViewer\"/>\n</CONFIG>\n");
        w.close();
        ((Service) ((ServiceInstance) sm.loadServicesFromURL(conf.toURI().toURL()).get(0)).getInstance()).start();
        ObjectName on = ClassLoaderViewer.OBJECT_NAME;
        String name = ClassDesc.class.getName();
        ClassLoader system = ClassLoader.getSystemClassLoader();

        // The one-argument findClass returns an entry for each loader holding the class; here only
        // the system loader does, so there is one entry and its identity hash matches that loader.
        ClassDesc[] found = (ClassDesc[]) mbs.invoke(on, "findClass", new Object[] {name},
                new String[] {String.class.getName()});
        assertEquals(1, found.length);
        assertEquals(name, found[0].getTargetClass());
        assertEquals(System.identityHashCode(system), found[0].getClassLoaderIdentifyHashCode());
        assertNotNull(found[0].getPosition());

        // The two-argument form picks the loader by its System.identityHashCode and returns one
        // ClassDesc rather than an array.
        ClassDesc byId = (ClassDesc) mbs.invoke(on, "findClass",
                new Object[] {name, System.identityHashCode(system)},
                new String[] {String.class.getName(), Integer.class.getName()});
        assertEquals(name, byId.getTargetClass());
        // a class in a jar is found at the jar, and its description reaches a remote client
        ClassDesc inJar = ((ClassDesc[]) mbs.invoke(on, "findClass", new Object[] {javax.servlet.http.HttpServlet.class.getName()},
                new String[] {String.class.getName()}))[0];
        // Writing the description out and reading it back checks that it survives Java
        // serialization, and that its position is still a file URL ending in .jar.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(inJar);
        URL jar = ((ClassDesc) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject()).getPosition();
        assertEquals("file", jar.getProtocol());
        assertTrue(jar.getPath(), jar.getPath().endsWith(".jar"));
        // An unknown class name gives an empty array, not null.
        assertEquals(0, ((ClassDesc[]) mbs.invoke(on, "findClass", new Object[] {"no.such.Type"},
                new String[] {String.class.getName()})).length);

        ClassLoaderInfo info = (ClassLoaderInfo) mbs.getAttribute(on, "SystemClassLoader");
        assertEquals(system.getClass().getName(), info.getClassName());
        assertTrue(info.getLoadRange().length > 0);
        // no deployer, no application loaders
        assertTrue(((List) mbs.getAttribute(on, "ClassLoaders")).isEmpty());
    }
}
