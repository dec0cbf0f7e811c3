package com.fensalor.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fensalor.deploy.runtime.J2EEDeployer;
import com.fensalor.deploy.runtime.J2EEDeployerMBean;
import com.fensalor.domain.DomainClusterTest;
import com.fensalor.service.Service;
import com.fensalor.service.ServiceIgnoredException;
import com.fensalor.service.ServiceInstance;
import com.fensalor.service.ServiceManager;
import com.fensalor.util.ThreadPoolService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class J2EEServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Asks to be left out while it is registered. */
    public static class IgnoredService extends Service {
        public IgnoredService() {
            super("IgnoredByTest");
        }

        /**
         * Throwing ServiceIgnoredException from initService keeps the service out of the MBean
         * server, yet its entry stays in the saved config.
         */
        protected void initService() throws Exception {
            throw new ServiceIgnoredException("not wanted in this test");
        }
    }

    /** Registers a service of its own when it starts, as the web service registers its default endpoint. */
    public static class OwnerService extends Service {
        /**
         * Static because the manager creates OwnerService by class name; boot sets it before
         * loading.
         */
        static ServiceManager svcmgr;

        public OwnerService() {
            super("OwnerByTest");
        }

        protected void startService() throws Exception {
            // The service registered here must not be written out by saveConfig.
            svcmgr.registerService(new OwnerService(), Service.createServiceName("OwnedByTest"));
        }
    }

    @Test
    public void bootsDomainSkipsBadServicesAndShutsDown() throws Exception {
        File home = tmp.getRoot();
        File domain = new File(home, "domains/testdomain");
        File config = new File(domain, "config");
        assertTrue(config.mkdirs());
        Writer out = new OutputStreamWriter(new FileOutputStream(new File(config, "fensalor.conf")), "UTF-8");
        // The file lists a missing class and an ignoring service before the thread pool; the start
        // must still succeed and bring up the pool.
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CONFIG>\n"
                + "<SERVICE CLASS=\"com.fensalor.server.NoSuchService\"></SERVICE>\n"
                + "<SERVICE CLASS=\"" + IgnoredService.class.getName() + "\"></SERVICE>\n"
                + "<SERVICE CLASS=\"com.fensalor.util.ThreadPoolService\""
                + " NAME=\"fensalor:service=ThreadPool,name=default\"></SERVICE>\n"
                + "</CONFIG>\n");
        out.close();

        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        J2EEServer server = new J2EEServer(Collections.emptyMap());
        server.addNotificationListener(new NotificationListener() {
            public void handleNotification(Notification n, Object handback) {
                events.add(n.getType());
            }
        }, null, null);

        assertTrue(server.startEmbedded(home.getPath(), domain.getPath()));
        // 4 is the state while running; after shutdown, 1 is the state whose string is "stopped".
        assertEquals(4, server.getState());
        // The same state must be readable as the State attribute through the MBean server.
        assertEquals(4, ((Integer) Config.getMBeanServer().getAttribute(J2EEServer.OBJECT_NAME, "State")).intValue());
        assertNotNull(ThreadPoolService.getThreadPoolByName("default"));
        assertFalse(Config.getMBeanServer().isRegistered(Service.createServiceName("IgnoredByTest")));
        assertEquals(1, server.getJavaVMs().length);

        server.shutdown(false);
        assertEquals(1, server.getState());
        assertEquals("stopped", server.getStateString());
        // After shutdown the thread pool is no longer a registered service.
        assertNull(Config.getService(new ObjectName("fensalor:service=ThreadPool,name=default")));
        // Exactly these four transitions, in this order, with none repeated.
        assertEquals(Arrays.asList("j2ee.state.starting", "j2ee.state.running",
                "j2ee.state.stopping", "j2ee.state.stopped"), events);
    }

    /** Loads the file into a new manager and starts what loaded, as the server's start does. */
    private static ServiceManager boot(File conf) throws Exception {
        // Set before loading, since OwnerService.startService registers through it.
        ServiceManager svcmgr = OwnerService.svcmgr = new ServiceManager();
        // A new MBean server per boot keeps the second boot's names from clashing with the
        // first's; a null name leaves the naming to the MBean.
        MBeanServerFactory.newMBeanServer().registerMBean(svcmgr, null);
        // Items that are not a ServiceInstance, such as the failure for NoSuchService, are
        // skipped.
        for (Object item : svcmgr.loadServicesFromURL(conf.toURI().toURL())) {
            if (item instanceof ServiceInstance)
                ((Service) ((ServiceInstance) item).getInstance()).start();
        }
        return svcmgr;
    }

    @Test
    public void savedConfigKeepsTheFileAndStartsTheSameServicesAgain() throws Exception {
        File conf = tmp.newFile("fensalor.conf");
        Files.write(conf.toPath(), ("<CONFIG>\n<SERVICE CLASS=\"com.fensalor.server.NoSuchService\">"
                + "<ATTRIBUTE NAME=\"Size\" VALUE=\"3\"/></SERVICE>\n"
                + "<SERVICE CLASS=\"" + IgnoredService.class.getName() + "\"></SERVICE>\n"
                + "<SERVICE CLASS=\"com.fensalor.util.ThreadPoolService\""
                + " NAME=\"fensalor:service=ThreadPool,name=default\"></SERVICE>\n"
                + "<SERVICE CLASS=\"" + OwnerService.class.getName() + "\"></SERVICE>\n</CONFIG>\n")
                .getBytes(StandardCharsets.UTF_8));
        ObjectName pool = new ObjectName("fensalor:service=ThreadPool,name=default");
        ServiceManager svcmgr = boot(conf);
        // A value changed at run time must reach the file and be applied again on the next boot.
        svcmgr.getMBeanServer().setAttribute(pool, new Attribute("MaxSpareThreads", 7));
        svcmgr.saveConfig();
        String saved = new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8);
        // Entries that failed to load or were ignored are written back with their attributes.
        assertTrue(saved, saved.contains("NoSuchService") && saved.contains("\"Size\" VALUE=\"3\""));
        assertTrue(saved, saved.contains(IgnoredService.class.getName()));
        assertFalse(saved, saved.contains("OwnedByTest"));

        svcmgr = boot(conf);
        assertEquals(7, svcmgr.getMBeanServer().getAttribute(pool, "MaxSpareThreads"));
        assertEquals("Running", svcmgr.getMBeanServer().getAttribute(Service.createServiceName("OwnerByTest"), "StateString"));
    }

    /**
     * Starts J2EEServer in a JVM of its own on a domain whose web service allows only "cl" and
     * whose server.xml holds the given applications; the JVM also takes the given options.
     */
    private static Process startLicensedServer(File domain, String applications, String... options) throws Exception {
        new File(domain, "config").mkdirs();
        Files.write(new File(domain, "config/server.xml").toPath(),
                ("<server>" + applications + "</server>").getBytes("UTF-8"));
        // Port 0 picks a free port, released at once for the server to bind; another process could
        // take it first.
        ServerSocket ss = new ServerSocket(0);
        int port = ss.getLocalPort();
        ss.close();
        Files.write(new File(domain, "config/fensalor.conf").toPath(), ("<CONFIG>\n"
                + "<SERVICE CLASS=\"com.fensalor.util.ThreadPoolService\" NAME=\"fensalor:service=ThreadPool,name=default\"/>\n"
                + "<SERVICE CLASS=\"com.fensalor.net.Muxer\"><ATTRIBUTE NAME=\"Address\" VALUE=\"127.0.0.1\"/>"
                + "<ATTRIBUTE NAME=\"Port\" VALUE=\"" + port + "\"/></SERVICE>\n"
                + "<SERVICE CLASS=\"" + DomainClusterTest.LicensedWeb.class.getName() + "\"/>\n"
                + "<SERVICE CLASS=\"com.fensalor.deploy.runtime.J2EEDeployer\"/>\n</CONFIG>\n").getBytes("UTF-8"));

        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        // The child JVM gets this JVM's options first, then the given ones.
        cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        cmd.addAll(Arrays.asList(options));
        cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"),
                "-Dcom.fensalor.home=" + domain.getParentFile().getParent(), "-Dcom.fensalor.domain.home=" + domain,
                "-Djavax.security.jacc.PolicyConfigurationFactory.provider=com.fensalor.security.jacc.PolicyConfigurationFactoryImpl",
                J2EEServer.class.getName()));
        // Output and errors both go to server.out, which assertEndsRefusingShop reads.
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(domain, "server.out")).start();
    }

    /** A web application with the context root "shop", which the licence of startLicensedServer refuses. */
    private File shop() throws Exception {
        File app = new File(tmp.getRoot(), "shop");
        new File(app, "WEB-INF").mkdirs();
        Files.write(new File(app, "WEB-INF/web.xml").toPath(), "<web-app/>".getBytes("UTF-8"));
        return app;
    }

    /** Waits at most a minute for the server's JVM to end; it must have refused shop and exited with 1. */
    private static void assertEndsRefusingShop(Process p, File domain) throws Exception {
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        if (!ended)
            p.destroyForcibly().waitFor();
        String out = new String(Files.readAllBytes(new File(domain, "server.out").toPath()), "UTF-8");
        // The server's message is matched verbatim.
        assertTrue(out, ended && out.contains("shop does not allowed!"));
        assertEquals(1, p.exitValue());
    }

    @Test
    public void applicationTheLicenceRefusesEndsTheServerJvm() throws Exception {
        File domain = new File(tmp.getRoot(), "domains/refused");
        // WebModule exits while the server starts (holding its lock)
        Process p = startLicensedServer(domain, "<application name=\"shop\" path=\"" + shop() + "\"/>");
        assertEndsRefusingShop(p, domain);
    }

    /** A call over JMX into the running server. */
    private interface JmxCall {
        void run(MBeanServerConnection mbs) throws Exception;
    }

    @Test
    public void applicationTheLicenceRefusesDeployedIntoTheRunningServerEndsItsJvm() throws Exception {
        final File app = shop();
        // WebModule exits from the deploy call, which holds the deployer's lock
        assertRunningServerEndsRefusingShop("running", "", mbs -> JMX.newMBeanProxy(mbs, J2EEDeployer.OBJECT_NAME,
                J2EEDeployerMBean.class).deploy("shop", app.getPath(), null, null, null, "auto", null, null, null, null));
    }

    @Test
    public void applicationTheLicenceRefusesStartedInTheRunningServerEndsItsJvm() throws Exception {
        // WebModule exits from the application's start (as appctl start and restart call it), which holds its lock
        assertRunningServerEndsRefusingShop("manual", "<application name=\"shop\" path=\"" + shop() + "\" start-type=\"manual\"/>",
                mbs -> mbs.invoke(mbs.queryNames(new ObjectName("*:j2eeType=J2EEApplication,name=shop,*"), null)
                        .iterator().next(), "start", null, null));
    }

    /** Starts the licensed server with the applications, makes the call once it runs, and waits for its JVM to end. */
    private void assertRunningServerEndsRefusingShop(String name, String applications, final JmxCall call) throws Exception {
        File domain = new File(tmp.getRoot(), "domains/" + name);
        ServerSocket ss = new ServerSocket(0);
        int jmxPort = ss.getLocalPort();
        ss.close();
        Process p = startLicensedServer(domain, applications, "-Dcom.sun.management.jmxremote.port=" + jmxPort,
                "-Dcom.sun.management.jmxremote.host=127.0.0.1", "-Dcom.sun.management.jmxremote.authenticate=false",
                "-Dcom.sun.management.jmxremote.ssl=false");
        // Lets the caller thread hand its failure to the test thread.
        final Exception[] thrown = new Exception[1];
        Thread caller = new Thread() {
            public void run() {
                try {
                    MBeanServerConnection mbs = null;
                    // Up to 301 connection attempts 200 ms apart, about a minute, while the server
                    // JVM starts.
                    for (int i = 0; mbs == null; i++) {
                        try {
                            mbs = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:"
                                    + jmxPort + "/jmxrmi")).getMBeanServerConnection();
                        } catch (IOException ex) {
                            if (i == 300)
                                throw ex;
                            Thread.sleep(200);
                        }
                    }
                    // The call is made only once J2EEServer is registered and in state 4, running.
                    while (!mbs.isRegistered(J2EEServer.OBJECT_NAME)
                            || !Integer.valueOf(4).equals(mbs.getAttribute(J2EEServer.OBJECT_NAME, "State")))
                        Thread.sleep(200);
                    call.run(mbs);
                } catch (Exception ex) {
                    thrown[0] = ex;
                }
            }
        };
        // Daemon, so a caller still waiting does not keep the test JVM alive.
        caller.setDaemon(true);
        caller.start();
        assertEndsRefusingShop(p, domain);
        // Gives the caller up to 10 seconds to record the exception from the lost connection.
        caller.join(10000);
        // the connection was lost as the server's JVM ended
        assertTrue(String.valueOf(thrown[0]), thrown[0] instanceof IOException);
    }
}
