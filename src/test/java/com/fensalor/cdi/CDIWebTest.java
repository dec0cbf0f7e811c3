/*
 * Deploys a war into a TestDomain with session, web and deployer services. The war holds the CDI
 * beans, GreetingServlet, HelloPage, a beans.xml that enables LogInterceptor, a web.xml that maps
 * /greet and *.xhtml to the Faces servlet, and hello.xhtml. Before the domain starts, the JSF
 * implementation jar is copied into the home's lib directory. One test fetches /cdiweb/greet and
 * checks the output, the interceptor calls and the logged greeting; the other renders hello.xhtml,
 * whose #{helloPage.text} must come from the injected managed bean.
 */
package com.fensalor.cdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fensalor.cdi.beans.Greeted;
import com.fensalor.cdi.beans.Greeter;
import com.fensalor.cdi.beans.GreetingLog;
import com.fensalor.cdi.beans.LogInterceptor;
import com.fensalor.cdi.beans.Logged;
import com.fensalor.cdi.web.GreetingServlet;
import com.fensalor.cdi.web.HelloPage;
import com.fensalor.persistence.TestDomain;

import com.sun.faces.config.ConfigureListener;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With com.fensalor.cdi.enabled, a war with beans.xml deployed through J2EEDeployer to the web
 * service (behind the licence check, which the test's web service passes for this war): a
 * servlet and a JSF page's managed bean get the war's CDI beans injected.
 */
public class CDIWebTest {
    private static TestDomain domain;

    @BeforeClass
    public static void deploy() throws Exception {
        System.setProperty("com.fensalor.cdi.enabled", "true");
        // Static, so it is set before the domain and its web service are created.
        TestDomain.allowedApps = "cdiweb";
        domain = new TestDomain("com.fensalor.corba.ORBService", "com.fensalor.naming.NameService",
                                "com.fensalor.transaction.TransactionService",
                                "com.fensalor.web.session.SessionService",
                                "com.fensalor.web.session.FileSessionStoreService",
                                TestDomain.LicensedWebService.class.getName(),
                                "com.fensalor.deploy.runtime.J2EEDeployer");
        // The classes go under WEB-INF/classes/, the war's class directory; GreetingBean is left
        // out, since this war has no session bean.
        File war = domain.archive("cdiweb.war", "WEB-INF/classes/",
            new Class<?>[] {Greeter.class, Greeted.class, GreetingLog.class, Logged.class, LogInterceptor.class,
                            GreetingServlet.class, HelloPage.class},
            "WEB-INF/beans.xml",
            "<beans><interceptors><class>" + LogInterceptor.class.getName() + "</class></interceptors></beans>",
            "WEB-INF/web.xml", "<web-app version=\"3.0\">"
            + "<servlet><servlet-name>greet</servlet-name><servlet-class>" + GreetingServlet.class.getName()
            + "</servlet-class></servlet><servlet-mapping><servlet-name>greet</servlet-name>"
            + "<url-pattern>/greet</url-pattern></servlet-mapping>"
            + "<servlet><servlet-name>faces</servlet-name><servlet-class>javax.faces.webapp.FacesServlet"
            + "</servlet-class></servlet><servlet-mapping><servlet-name>faces</servlet-name>"
            + "<url-pattern>*.xhtml</url-pattern></servlet-mapping></web-app>",
            "hello.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:h=\"http://xmlns.jcp.org/jsf/html\">"
            + "<h:body><h:outputText value=\"#{helloPage.text}\"/></h:body></html>");
        // the server home's lib/ holds Mojarra, whose tag library declares JSF's ConfigureListener
        File lib = new File(domain.home, "lib");
        lib.mkdirs();
        // The jar is located from the code source of ConfigureListener on the test classpath;
        // going through toURI turns escaped characters in the location back into a usable path.
        File jsf = new File(ConfigureListener.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Files.copy fails if the target already exists, so this needs a fresh domain home.
        Files.copy(jsf.toPath(), new File(lib, jsf.getName()).toPath());
        domain.start();
        domain.deploy("cdiweb", war);
    }

    @AfterClass
    public static void shutdown() {
        if (domain != null)
            domain.shutdown();
        System.clearProperty("com.fensalor.cdi.enabled");
    }

    @Test
    public void cdiBeansAreInjectedIntoAServlet() throws Exception {
        // get returns the response body, and name=web yields "Hello web".
        assertEquals("Hello web", domain.get("/cdiweb/greet?name=web"));
        // The interceptor and the event observer must also run inside the web module, not only
        // around a session bean.
        assertTrue(LogInterceptor.CALLS.contains("greet"));
        assertTrue(GreetingLog.SEEN.contains("Hello web"));
    }

    @Test
    public void jsfPageGetsItsManagedBeanInjected() throws Exception {
        // A contains check, since the rendered page wraps the text in HTML.
        assertTrue(domain.get("/cdiweb/hello.xhtml").contains("Hello page"));
    }
}
