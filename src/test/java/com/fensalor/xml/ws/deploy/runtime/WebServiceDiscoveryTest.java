/*
 * Tests endpoint discovery in a module's class directory and the detection of SIP modules. The
 * nested types are fixtures whose compiled class files are copied into a temporary WEB-INF/classes
 * tree for WebServiceModuleAnnoDetector to scan. The expected sets show that only concrete classes
 * annotated with WebService or WebServiceProvider count as endpoints. The SIP test builds
 * directories and a jar that do or do not hold WEB-INF/sip.xml.
 */
package com.fensalor.xml.ws.deploy.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fensalor.web.sip.SipApplicationModuleUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.jws.WebService;
import javax.xml.transform.Source;
import javax.xml.ws.Provider;
import javax.xml.ws.WebServiceProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebServiceDiscoveryTest {
    /**
     * An annotated interface: both expected sets leave it out, so the detector must skip
     * interfaces.
     */
    @WebService
    public interface HelloPort {
        String hello(String name);
    }

    @WebService(serviceName = "Greeter")
    public static class Hello implements HelloPort {
        public String hello(String name) {
            return "hello " + name;
        }
    }

    /**
     * Marked only as a provider, yet it is expected among the endpoints.
     */
    @WebServiceProvider
    public static class Raw implements Provider<Source> {
        public Source invoke(Source request) {
            return request;
        }
    }

    /**
     * Carries no annotation and must be ignored.
     */
    public static class Plain {
    }

    /**
     * Gives each test a fresh directory that is deleted after it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private void copyClass(File classes, Class<?> c) throws Exception {
        // Nested classes have binary names with '$', such as WebServiceDiscoveryTest$Hello, which
        // match their class file names.
        String path = c.getName().replace('.', '/') + ".class";
        File f = new File(classes, path);
        f.getParentFile().mkdirs();
        InputStream in = c.getClassLoader().getResourceAsStream(path);
        OutputStream out = new FileOutputStream(f);
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        out.close();
        in.close();
    }

    @Test
    public void findsEndpointClassesOfAModule() throws Exception {
        File classes = new File(tmp.getRoot(), "WEB-INF/classes");
        for (Class<?> c : Arrays.asList(HelloPort.class, Hello.class, Raw.class, Plain.class))
            copyClass(classes, c);
        // Scanning with the test's own class loader yields the very Class objects of the fixtures,
        // which the set equality needs.
        Set<Class<?>> found = WebServiceModuleAnnoDetector.findEndpoints(classes, getClass().getClassLoader());
        assertEquals(new HashSet<Class<?>>(Arrays.asList(Hello.class, Raw.class)), found);

        WebServiceModuleAnnoDetector d = new WebServiceModuleAnnoDetector();
        // A new detector reports no endpoints until classes are given to it.
        assertTrue(d.getEndpoints().isEmpty());
        // Given the interface and its implementation, only the implementation is expected back.
        d.setSatisfactoryClasses(new HashSet<Class<?>>(Arrays.asList(HelloPort.class, Hello.class)));
        assertEquals(new HashSet<Class<?>>(Arrays.asList(Hello.class)), d.getEndpoints());
        // A directory that does not exist gives an empty set rather than an exception; the null
        // loader is never needed since no class is found.
        assertTrue(WebServiceModuleAnnoDetector.findEndpoints(new File(tmp.getRoot(), "none"), null).isEmpty());
    }

    @Test
    public void sipModulesHoldSipXml() throws Exception {
        File war = tmp.newFolder("plain");
        new File(war, "WEB-INF").mkdirs();
        assertFalse(SipApplicationModuleUtils.isSipServlet(war));
        File sar = tmp.newFolder("sip");
        new File(sar, "WEB-INF").mkdirs();
        // An empty sip.xml is enough, so only its presence is tested.
        new File(sar, "WEB-INF/sip.xml").createNewFile();
        assertTrue(SipApplicationModuleUtils.isSipServlet(sar));

        // An archive file, not a directory, whose entry WEB-INF/sip.xml must also be found.
        File jar = new File(tmp.getRoot(), "app.sar");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        out.putNextEntry(new ZipEntry("WEB-INF/sip.xml"));
        out.write("<sip-app/>".getBytes("UTF-8"));
        out.close();
        assertTrue(SipApplicationModuleUtils.isSipServlet(jar));
        // A file that is not an archive, and a path that does not exist, both give false rather
        // than an exception.
        assertFalse(SipApplicationModuleUtils.isSipServlet(tmp.newFile("notes.txt")));
        assertFalse(SipApplicationModuleUtils.isSipServlet(new File(tmp.getRoot(), "missing.war")));
    }
}
