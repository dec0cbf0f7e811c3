/*
 * Runs the embeddable container through javax.ejb.embeddable.EJBContainer and checks both a
 * successful start and failure paths. The first test adds a jar built by TestDomain to
 * java.class.path, points the home properties at that domain, and calls a stateful bean and a
 * stateless no-interface bean through the container context. It snapshots and later restores all
 * system properties and also stops the embedded server, because those settings are global to the
 * JVM. The other tests check that a start that throws reaches its waiting caller, and that a
 * request naming another provider ends in EJBException.
 */
package com.fensalor.embed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fensalor.tools.appctl.TestDomain;
import com.fensalor.tools.appctl.beans.CounterBean;
import com.fensalor.tools.appctl.beans.CounterLocal;
import com.fensalor.tools.appctl.beans.CounterLocalHome;

import java.io.File;
import java.util.Collections;
import java.util.Properties;

import javax.ejb.EJBException;
import javax.ejb.embeddable.EJBContainer;

import org.junit.Test;

public class EmbedEJBContainerTest {

    @Test
    public void ejbJarOnTheClassPathIsDeployedAndLookedUp() throws Exception {
        TestDomain domain = new TestDomain("embed");
        File jar = domain.jar("counter.jar", CounterBean.class, "<ejb-jar version=\"3.1\"><enterprise-beans>"
            + "<session><ejb-name>EmbedCounter</ejb-name><local-home>" + CounterLocalHome.class.getName()
            + "</local-home><local>" + CounterLocal.class.getName() + "</local><ejb-class>"
            + CounterBean.class.getName() + "</ejb-class><session-type>Stateful</session-type></session>"
            + "<session><ejb-name>Tally</ejb-name><ejb-class>" + CounterBean.class.getName()   // no-interface view
            + "</ejb-class><session-type>Stateless</session-type></session></enterprise-beans></ejb-jar>");
        // setProperty changes the live Properties object, so a copy is taken to restore
        // afterwards.
        Properties saved = (Properties) System.getProperties().clone();
        // With no provider properties, createEJBContainer looks for modules on the JVM class path,
        // which is why the jar is appended here.
        System.setProperty("java.class.path", System.getProperty("java.class.path") + File.pathSeparator + jar);
        System.setProperty("com.fensalor.home", domain.home.getPath());
        System.setProperty("com.fensalor.domain.home", domain.domain.getPath());
        try {
            EJBContainer container = EJBContainer.createEJBContainer();
            try {
                CounterLocalHome home = (CounterLocalHome) container.getContext().lookup("local/EmbedCounter");
                CounterLocal counter = home.create();
                counter.next();
                // The stateful bean keeps its count across calls, so the second next returns 2.
                assertEquals(2, counter.next());
                // an EJB 3 bean of a standalone module is named after the module's file
                assertEquals(1, ((CounterBean) container.getContext().lookup("java:global/counter/Tally")).next());
            } finally {
                container.close();
            }
        } finally {
            // This runs even when createEJBContainer fails, so a partly started server is stopped
            // and the properties are restored.
            FensalorEmbedServer.getInstance(null).stop(true);
            System.setProperties(saved);
        }
    }

    /**
     * The timeout turns a caller left waiting forever into a failed test instead of a hung build.
     */
    @Test(timeout = 30000)
    public void aStartThatThrowsFailsTheWaitingCaller() throws Exception {
        EmbedServer server = new EmbedServer();
        server.serverLoader = getClass().getClassLoader();
        // a File where the home path is read as a String: the start throws before the server runs
        server.initProps = Collections.singletonMap("com.fensalor.home", new File("home"));
        try {
            // start(true) has to report the failure as IllegalStateException instead of returning.
            server.start(true);
            fail("a failed start was waited for as a running server");
        } catch (IllegalStateException expected) {
        }
    }

    @Test(expected = EJBException.class)
    public void anotherNamedProviderIsLeftToItself() {
        // When PROVIDER names another class, no provider creates a container, and the API reports
        // that as EJBException.
        EJBContainer.createEJBContainer(Collections.singletonMap(EJBContainer.PROVIDER, "org.example.OtherProvider"));
    }
}
