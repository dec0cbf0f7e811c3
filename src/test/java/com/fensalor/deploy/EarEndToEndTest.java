/*
 * Builds an EAR on disk that holds an EJB jar with Hello and HelloBean and a WAR with
 * HelloServlet, a web.xml and a JSP. It names the EAR in the domain's server.xml and boots the
 * server through WebTestBase with the EJB service added. Tests run in name order. a_ checks the
 * servlet and the JSP over HTTP, then starts a second JVM whose main looks the bean up over IIOP.
 * b_ undeploys through the deployer MBean, checks that the web path and the name are gone,
 * redeploys the same EAR and checks both again. b_ relies on the state a_ leaves, and both rely on
 * the ear field set at class start.
 */
package com.fensalor.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensalor.deploy.ear.Hello;
import com.fensalor.deploy.ear.HelloBean;
import com.fensalor.deploy.ear.HelloServlet;
import com.fensalor.deploy.runtime.J2EEDeployer;
import com.fensalor.server.Config;
import com.fensalor.web.WebTestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.rmi.PortableRemoteObject;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * An EAR (an EJB jar and a WAR) named in the domain's config/server.xml starts with the server; its
 * EJB answers a client JVM over IIOP, and behind the licence check (the test's web service allows
 * the WAR) its servlet and JSP call the EJB. It is undeployed and deployed again through the
 * J2EEDeployer MBean.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EarEndToEndTest extends WebTestBase {
    /**
     * Kept so b_ can redeploy the very archive the server started with.
     */
    private static File ear;

    @BeforeClass
    public static void startWithEar() throws Exception {
        // The EAR goes under applications and server.xml under config of this directory, and
        // server.xml names the EAR by that relative path.
        File dir = new File(tmp.getRoot(), "domains/web");
        // The inner jar and war are first written as standalone zips under the temporary root,
        // then their bytes become EAR entries; application.xml maps the WAR to the context root
        // earweb, which every test URL starts with.
        ear = archive(new File(dir, "applications/hello.ear"),
            "META-INF/application.xml", ("<application xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"7\">"
                + "<module><ejb>hello-ejb.jar</ejb></module><module><web><web-uri>hello.war</web-uri>"
                + "<context-root>earweb</context-root></web></module></application>").getBytes("UTF-8"),
            "hello-ejb.jar", Files.readAllBytes(archive(new File(tmp.getRoot(), "hello-ejb.jar"),
                classEntry("", Hello.class), classEntry("", HelloBean.class)).toPath()),
            "hello.war", Files.readAllBytes(archive(new File(tmp.getRoot(), "hello.war"),
                classEntry("WEB-INF/classes/", HelloServlet.class),
                "WEB-INF/web.xml", ("<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\"><servlet>"
                    + "<servlet-name>hello</servlet-name><servlet-class>" + HelloServlet.class.getName()
                    + "</servlet-class></servlet><servlet-mapping><servlet-name>hello</servlet-name>"
                    + "<url-pattern>/hello</url-pattern></servlet-mapping></web-app>").getBytes("UTF-8"),
                "hello.jsp", ("<%@ page contentType=\"text/plain\" %><%= ((" + Hello.class.getName()
                    + ") new javax.naming.InitialContext().lookup(\"java:comp/env/ejb/hello\"))"
                    + ".hello(request.getParameter(\"name\")) %>").getBytes("UTF-8")).toPath()));
        write(new File(dir, "config/server.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE server PUBLIC "
              + "\"-//Fensalor//DTD Fensalor Server Application 1.1//EN\" \"http://www.fensalor.com/dtds/server_1_1.dtd\">\n"
              + "<server><application name=\"hello\" path=\"applications/hello.ear\"/></server>\n");
        // The extra SERVICE elements add the EJB service after SESSIONS, so the EAR's EJB module
        // has a container when the server starts.
        boot("earweb", SESSIONS + "<SERVICE CLASS=\"com.fensalor.ejb.EJBService\"/>\n");
    }

    /**
     * Reads the compiled class file by its resource name, e.g.
     * com/fensalor/deploy/ear/Hello.class, and pairs it with that name under prefix; new File on
     * the resource URI needs the class to come from a directory on the class path, not from a jar.
     */
    private static Object[] classEntry(String prefix, Class<?> c) throws Exception {
        String name = c.getName().replace('.', '/') + ".class";
        return new Object[] { prefix + name, Files.readAllBytes(new File(c.getResource("/" + name).toURI()).toPath()) };
    }

    /** A zip of entries given as name, bytes pairs (or {name, bytes} arrays). */
    private static File archive(File file, Object... entries) throws Exception {
        List<Object> flat = new ArrayList<Object>();
        // Flattening lets callers mix name, bytes pairs with the two-element arrays classEntry
        // returns; afterwards even positions hold names and odd positions hold bytes.
        for (Object e : entries)
            flat.addAll(e instanceof Object[] ? Arrays.asList((Object[]) e) : Arrays.asList(e));
        // Creates missing parent directories, e.g. applications for hello.ear.
        file.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        // Steps two at a time over the flat list, so it must have an even size, or get(i + 1) runs
        // past the end.
        for (int i = 0; i < flat.size(); i += 2) {
            out.putNextEntry(new ZipEntry((String) flat.get(i)));
            out.write((byte[]) flat.get(i + 1));
            out.closeEntry();
        }
        out.close();
        return file;
    }

    @Test
    public void a_earFromServerXmlServesItsWarAndEjbAtStart() throws Exception {
        assertEquals("Hello web", get("/earweb/hello?name=web", "").body);
        // The JSP body is trimmed before comparing, unlike the servlet's body, since the page can
        // emit whitespace outside the expression.
        assertEquals("Hello jsp", get("/earweb/hello.jsp?name=jsp", "").body.trim());
        // The client JVM gets the Muxer port as its only argument; exit value 0 means it received
        // "Hello client".
        assertEquals("client JVM", 0, runJava(EarEndToEndTest.class, String.valueOf(port)));
    }

    @Test
    public void b_undeployAndRedeployThroughTheDeployerMBean() throws Exception {
        // MBeanServer.invoke selects the operation by name and parameter types, hence the String
        // signature array.
        Config.getMBeanServer().invoke(J2EEDeployer.OBJECT_NAME, "undeploy", new Object[] { "hello" },
                                       new String[] { String.class.getName() });
        // Once undeployed, the earweb context no longer answers, so the same request gets 404.
        assertEquals(404, get("/earweb/hello?name=web", "").status);
        try {
            new InitialContext().lookup("HelloBean");
            fail("undeployed EJB still bound");
        } catch (NameNotFoundException expected) {
        }
        // Redeploys, under the name hello, the same EAR file that the server started with.
        deploy("hello", ear);
        assertEquals("Hello again", get("/earweb/hello?name=again", "").body);
        assertEquals("Hello again", ((Hello) new InitialContext().lookup("HelloBean")).hello("again"));
    }

    /** Runs main of the class in a JVM like this one; returns its exit value. */
    private static int runJava(Class<?> main, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        // Same java binary, JVM input arguments and class path as this JVM, so the child loads the
        // same classes with the same options.
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), main.getName()));
        cmd.addAll(Arrays.asList(args));
        // inheritIO sends the child's output, including its println, to this process's streams.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // waitFor with a timeout returns false if the child still runs after 60 seconds, which
        // fails the test instead of hanging it.
        assertTrue(main.getSimpleName() + " did not end in time", p.waitFor(60, TimeUnit.SECONDS));
        return p.exitValue();
    }

    /** The client JVM: calls the EJB of the server at iiop://127.0.0.1:args[0]; exits 0 on the right answer. */
    public static void main(String[] args) throws Exception {
        Hashtable<String, String> env = new Hashtable<String, String>();
        // A naming context over IIOP at the given port, so the lookup reaches the server's name
        // service from outside its JVM.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.fensalor.naming.jndi.CNContextFactory");
        env.put(Context.PROVIDER_URL, "iiop://127.0.0.1:" + args[0]);
        Hello hello = (Hello) PortableRemoteObject.narrow(new InitialContext(env).lookup("HelloBean"), Hello.class);
        String answer = hello.hello("client");
        System.err.println("client JVM got: " + answer);
        // The exit status carries the verdict back to runJava: 0 only for the exact expected
        // answer.
        System.exit("Hello client".equals(answer) ? 0 : 1);
    }
}
