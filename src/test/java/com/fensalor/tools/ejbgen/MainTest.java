/*
 * Runs ejbgen in process with its output captured in bytes, in three cases. On the shipped
 * management EJB module it must succeed and write a generated remote home class. On a descriptor
 * whose bean lacks a remote method it must fail with an error naming that method, and with no
 * module it must print the usage text. JUnit makes a new instance for each test, so each one
 * starts with empty bytes.
 */
package com.fensalor.tools.ejbgen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fensalor.jmx.adaptors.mejb.MEJB;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final Main ejbgen = new Main(new PrintStream(bytes, true));

    /**
     * Nested types of this test, named in the descriptor through their binary names with $.
     */
    public interface GreeterHome extends EJBHome {
        Greeter create() throws CreateException, RemoteException;
    }

    public interface Greeter extends EJBObject {
        String greet() throws RemoteException;
    }

    /** Lacks greet(). */
    public static class BrokenBean implements SessionBean {
        public void ejbCreate() {}
        public void setSessionContext(SessionContext ctx) {}
        public void ejbRemove() {}
        public void ejbActivate() {}
        public void ejbPassivate() {}
    }

    private static File shippedMEJB() {
        // Tried from the module directory or from its parent.
        for (String p : new String[] {"src/main/home/domains/mydomain/system/mejb",
                                      "../src/main/home/domains/mydomain/system/mejb"}) {
            if (new File(p).isDirectory())
                return new File(p);
        }
        throw new IllegalStateException("system/mejb not found");
    }

    @Test
    public void shippedManagementEJBPassesAndItsClassesAreWritten() throws Exception {
        File dest = tmp.newFolder("gen");
        assertTrue(bytes.toString(), ejbgen.generate(new String[] {"-nowarn", "-d", dest.getPath(),
                                                                    shippedMEJB().getPath()}));
        // For example a class a.b.MEJB gives a/b/MEJB_MEJB_RemoteHomeImpl.class under dest.
        String home = MEJB.class.getName().replace('.', '/') + "_MEJB_RemoteHomeImpl.class";
        assertTrue(new File(dest, home).isFile());
    }

    @Test
    public void beanWithoutARemoteMethodIsRefused() throws Exception {
        // A directory named like a jar serves as an unpacked module.
        File module = tmp.newFolder("broken.jar");
        new File(module, "META-INF").mkdirs();
        Writer w = new OutputStreamWriter(new FileOutputStream(new File(module, "META-INF/ejb-jar.xml")), "UTF-8");
        String t = MainTest.class.getName() + "$";
        // metadata-complete marks the descriptor as the full description, so annotations are not
        // consulted.
        w.write("<ejb-jar version=\"3.0\" metadata-complete=\"true\"><enterprise-beans><session>"
            + "<ejb-name>Greeter</ejb-name><home>" + t + "GreeterHome</home><remote>" + t + "Greeter</remote>"
            + "<ejb-class>" + t + "BrokenBean</ejb-class><session-type>Stateless</session-type>"
            + "</session></enterprise-beans></ejb-jar>");
        w.close();
        assertFalse(ejbgen.generate(new String[] {module.getPath()}));
        assertTrue(bytes.toString(), bytes.toString().contains("ERROR:"));
        // The error must name the missing method.
        assertTrue(bytes.toString(), bytes.toString().contains("greet"));
    }

    @Test
    public void noFileShowsUsage() {
        assertFalse(ejbgen.generate(new String[] {"-nowarn"}));
        assertTrue(bytes.toString().startsWith("Usage: ejbgen"));
    }
}
