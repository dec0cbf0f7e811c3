/*
 * Starts a test domain with the ORB, naming and deployer services and deploys an EAR whose only
 * content is an application descriptor with one mail-session. While the application runs, the
 * session must be bound under its JNDI name with the listed properties and have a management bean;
 * undeploy must remove both. domain is assigned inside the test, so the After method can shut it
 * down even when an assertion fails.
 */
package com.fensalor.deploy.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensalor.persistence.TestDomain;
import com.fensalor.server.Config;

import java.io.File;

import javax.mail.Session;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.junit.After;
import org.junit.Test;

/**
 * A mail session as an application declares it: a mail-session element of its
 * META-INF/fensalor-application.xml, bound while the deployed application runs (here an EAR
 * that has nothing else).
 */
public class JavaMailResourceTest {
    private TestDomain domain;

    @After
    public void shutdown() {
        if (domain != null)
            domain.shutdown();
    }

    @Test
    public void applicationMailSessionIsBoundWithItsProperties() throws Exception {
        domain = new TestDomain("com.fensalor.corba.ORBService", "com.fensalor.naming.NameService",
                                "com.fensalor.deploy.runtime.J2EEDeployer");
        File ear = domain.archive("mailtest.ear", "", new Class<?>[0],
            "META-INF/fensalor-application.xml", "<fensalor-application><mail-session><jndi-name>mail/App</jndi-name>"
            + "<property name=\"mail.smtp.host\" value=\"smtp.example\"/>"
            + "<property name=\"mail.from\" value=\"app@example\"/></mail-session></fensalor-application>");
        domain.start();
        domain.deploy("mailtest", ear);

        // The properties read here are those of the mail-session element, so the descriptor's
        // entries reached the bound Session.
        Session session = (Session) new InitialContext().lookup("mail/App");
        assertEquals("smtp.example", session.getProperty("mail.smtp.host"));
        assertEquals("app@example", session.getProperty("mail.from"));
        // The management bean's name carries the JNDI name mail/App.
        ObjectName mbean = new ObjectName("j2ee:j2eeType=JavaMailResource,name=mail/App,J2EEServer=fensalor");
        assertTrue(Config.getMBeanServer().isRegistered(mbean));

        ((J2EEDeployer) Config.getService(J2EEDeployer.OBJECT_NAME)).undeploy("mailtest");
        // The management bean is checked first after undeploy, then the JNDI name.
        assertFalse(Config.getMBeanServer().isRegistered(mbean));
        try {
            new InitialContext().lookup("mail/App");
            fail("still bound");
        } catch (NameNotFoundException expected) {
        }
    }
}
