/*
 * Starts a TestDomain that runs ORB, session, file session store, licensed web and J2EE deployer
 * services, and deploys a war containing HelloResource. The test then fetches a URL through the
 * domain. The system property and allowedApps are set before the domain is built, because the
 * domain reads them once it runs.
 */
package com.fensalor.rs;

import static org.junit.Assert.assertEquals;

import com.fensalor.persistence.TestDomain;
import com.fensalor.rs.app.HelloResource;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With fensalor.restful.enabled, a war with a JAX-RS resource deployed through J2EEDeployer to
 * the web service (behind the licence check, which the test's web service passes for this war).
 */
public class RestDeploymentTest {
    private static TestDomain domain;

    @BeforeClass
    public static void deploy() throws Exception {
        // Set before the domain starts, so RESTful support is on when the war is deployed.
        System.setProperty("fensalor.restful.enabled", "true");
        // Equals the application name the war is deployed under below, so the licence check lets
        // this war through.
        TestDomain.allowedApps = "rstest";
        domain = new TestDomain("com.fensalor.corba.ORBService", "com.fensalor.web.session.SessionService",
                                "com.fensalor.web.session.FileSessionStoreService",
                                TestDomain.LicensedWebService.class.getName(),
                                "com.fensalor.deploy.runtime.J2EEDeployer");
        // The war holds HelloResource's class under WEB-INF/classes and a bare version 3.0 web.xml
        // that declares no servlet.
        File war = domain.archive("rstest.war", "WEB-INF/classes/", new Class<?>[] {HelloResource.class},
                                  "WEB-INF/web.xml", "<web-app version=\"3.0\"/>");
        domain.start();
        domain.deploy("rstest", war);
    }

    @AfterClass
    public static void shutdown() {
        // Null when construction of the domain failed inside deploy(), so there is nothing to shut
        // down.
        if (domain != null)
            domain.shutdown();
    }

    @Test
    public void resourceAnswersUnderRest() throws Exception {
        // Context /rstest, mapping prefix /rest, resource path hello, and name=bob gives "hello "
        // + "bob".
        assertEquals("hello bob", domain.get("/rstest/rest/hello?name=bob"));
    }
}
