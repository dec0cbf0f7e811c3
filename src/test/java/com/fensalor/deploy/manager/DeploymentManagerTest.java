package com.fensalor.deploy.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fensalor.server.J2EEServer;
import com.fensalor.tools.appctl.TestDomain;
import com.fensalor.tools.appctl.beans.CounterBean;
import com.fensalor.tools.appctl.beans.CounterLocal;
import com.fensalor.tools.appctl.beans.CounterLocalHome;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.enterprise.deploy.shared.ModuleType;
import javax.enterprise.deploy.shared.factories.DeploymentFactoryManager;
import javax.enterprise.deploy.spi.DeploymentManager;
import javax.enterprise.deploy.spi.Target;
import javax.enterprise.deploy.spi.TargetModuleID;
import javax.enterprise.deploy.spi.status.DeploymentStatus;
import javax.enterprise.deploy.spi.status.ProgressObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A JSR-88 client against a running server: the factory is found by its URI, and a module goes
 * through distribute, stop, start and undeploy.
 */
public class DeploymentManagerTest {

    private static TestDomain domain;
    private static J2EEServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        domain = new TestDomain("jsr88");
        server = new J2EEServer(Collections.emptyMap());
        assertTrue(server.startEmbedded(domain.home.getPath(), domain.domain.getPath()));
    }

    @AfterClass
    public static void stopServer() {
        if (server != null)
            server.shutdown(false);
    }

    private static DeploymentManager manager(String password) throws Exception {
        // what a JSR-88 tool does with the J2EE-DeploymentFactory-Implementation-Class entry
        Class.forName("com.fensalor.deploy.manager.DeploymentFactoryImpl");
        return DeploymentFactoryManager.getInstance().getDeploymentManager(
            "deployer:fensalor:localhost:" + domain.port, "admin", password);
    }

    private static DeploymentStatus await(ProgressObject progress) throws Exception {
        for (int i = 0; i < 600 && !progress.getDeploymentStatus().isCompleted()
                 && !progress.getDeploymentStatus().isFailed(); i++)
            Thread.sleep(50);
        return progress.getDeploymentStatus();
    }

    private static boolean contains(TargetModuleID[] ids, String module) {
        for (TargetModuleID id : ids) {
            if (id.getModuleID().equals(module))
                return true;
        }
        return false;
    }

    @Test
    public void distributeStopStartUndeploy() throws Exception {
        DeploymentManager dm = manager("admin");
        Target[] targets = dm.getTargets();
        assertEquals(1, targets.length);
        assertTrue(contains(dm.getAvailableModules(ModuleType.EJB, targets), "mejb"));

        File jar = domain.jar("counter.jar", CounterBean.class, "<ejb-jar version=\"2.1\"><enterprise-beans>"
            + "<session><ejb-name>JsrCounter</ejb-name><local-home>" + CounterLocalHome.class.getName()
            + "</local-home><local>" + CounterLocal.class.getName() + "</local><ejb-class>"
            + CounterBean.class.getName() + "</ejb-class><session-type>Stateless</session-type>"
            + "</session></enterprise-beans></ejb-jar>");
        ProgressObject progress = dm.distribute(targets, jar, null);
        DeploymentStatus status = await(progress);
        assertTrue(status.getMessage(), status.isCompleted());
        TargetModuleID[] ids = progress.getResultTargetModuleIDs();
        assertEquals(1, ids.length);
        String module = ids[0].getModuleID();
        assertTrue(contains(dm.getRunningModules(ModuleType.EJB, targets), module));

        status = await(dm.stop(ids));
        assertTrue(status.getMessage(), status.isCompleted());
        assertTrue(contains(dm.getNonRunningModules(ModuleType.EJB, targets), module));

        status = await(dm.start(ids));
        assertTrue(status.getMessage(), status.isCompleted());
        assertTrue(contains(dm.getRunningModules(ModuleType.EJB, targets), module));

        status = await(dm.undeploy(ids));
        assertTrue(status.getMessage(), status.isCompleted());
        assertFalse(contains(dm.getAvailableModules(ModuleType.EJB, targets), module));
        dm.release();
    }

    @Test
    public void distributeFromStreamReadsItToTheEnd() throws Exception {
        DeploymentManager dm = manager("admin");
        Target[] targets = dm.getTargets();
        byte[] jar = Files.readAllBytes(domain.jar("stream.jar", CounterBean.class, "<ejb-jar version=\"2.1\">"
            + "<enterprise-beans><session><ejb-name>StreamCounter</ejb-name><local-home>"
            + CounterLocalHome.class.getName() + "</local-home><local>" + CounterLocal.class.getName()
            + "</local><ejb-class>" + CounterBean.class.getName() + "</ejb-class><session-type>Stateless"
            + "</session-type></session></enterprise-beans></ejb-jar>").toPath());
        // available() of a sequence is that of its current part: here the first half only
        int half = jar.length / 2;
        DeploymentStatus status = await(dm.distribute(targets, new SequenceInputStream(
            new ByteArrayInputStream(Arrays.copyOf(jar, half)),
            new ByteArrayInputStream(Arrays.copyOfRange(jar, half, jar.length))), null));
        assertTrue(status.getMessage(), status.isCompleted());
        dm.release();
    }

    @Test
    public void failedDistributeReportsTheReason() throws Exception {
        DeploymentManager dm = manager("admin");
        File bad = new File(domain.domain, "not-a-module.jar");
        Files.write(bad.toPath(), "not a jar".getBytes("UTF-8"));
        DeploymentStatus status = await(dm.distribute(dm.getTargets(), bad, null));
        assertTrue(status.isFailed());
        assertTrue(status.getMessage(), status.getMessage().contains("Invalid module file"));
    }

    @Test(expected = IllegalStateException.class)
    public void wrongPasswordIsRefused() throws Exception {
        manager("wrong").getTargets();
    }
}
