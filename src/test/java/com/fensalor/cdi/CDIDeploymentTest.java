/*
 * Deploys an EJB jar holding CDI_BEANS, with a beans.xml that enables LogInterceptor, into a
 * TestDomain running ORB, naming, transaction, EJB and deployer services, with
 * com.fensalor.cdi.enabled set for the run. The single test looks GreetingBean up by its
 * java:global name, then checks the greeting, that the interceptor saw a greet call, and that
 * GreetingLog received the message.
 */
package com.fensalor.cdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fensalor.cdi.beans.Greeted;
import com.fensalor.cdi.beans.Greeter;
import com.fensalor.cdi.beans.GreetingBean;
import com.fensalor.cdi.beans.GreetingLog;
import com.fensalor.cdi.beans.LogInterceptor;
import com.fensalor.cdi.beans.Logged;
import com.fensalor.persistence.JPADeploymentTest;
import com.fensalor.persistence.TestDomain;

import java.io.File;

import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With com.fensalor.cdi.enabled, an EJB jar with beans.xml deployed through J2EEDeployer: its
 * CDI beans are injected into a session bean, with an interceptor and an event.
 */
public class CDIDeploymentTest {
    /** The CDI beans of the jar (and of CDIWebTest's war) and the session bean. */
    static final Class<?>[] CDI_BEANS = {Greeter.class, Greeted.class, GreetingLog.class, Logged.class,
                                         LogInterceptor.class, GreetingBean.class};
    private static TestDomain domain;

    @BeforeClass
    public static void deploy() throws Exception {
        // Set before the domain is built and started, and cleared in shutdown so later tests in
        // the same JVM run without CDI.
        System.setProperty("com.fensalor.cdi.enabled", "true");
        domain = new TestDomain("com.fensalor.corba.ORBService", "com.fensalor.naming.NameService",
                                "com.fensalor.transaction.TransactionService", JPADeploymentTest.EJB_SERVICE,
                                "com.fensalor.deploy.runtime.J2EEDeployer");
        // CDI interceptors stay off unless listed in beans.xml, so this entry is what makes
        // LogInterceptor run.
        File jar = domain.archive("cditest.jar", "", CDI_BEANS, "META-INF/beans.xml",
            "<beans><interceptors><class>" + LogInterceptor.class.getName() + "</class></interceptors></beans>");
        domain.start();
        domain.deploy("cditest", jar);
    }

    @AfterClass
    public static void shutdown() {
        if (domain != null)
            domain.shutdown();
        System.clearProperty("com.fensalor.cdi.enabled");
    }

    @Test
    public void cdiBeansAreInjectedIntoASessionBean() throws Exception {
        // The java:global name is the module cditest, then the bean GreetingBean, then its view
        // after the '!'.
        GreetingBean bean = (GreetingBean) new InitialContext()
            .lookup("java:global/cditest/GreetingBean!" + GreetingBean.class.getName());
        assertEquals("Hello bob", bean.hello("bob"));
        assertTrue(LogInterceptor.CALLS.contains("greet"));
        assertTrue(GreetingLog.SEEN.contains("Hello bob"));
    }
}
