/*
 * Boots two ClusterService nodes in one JVM, each with its own MBeanServer and ServiceManager, and
 * joins them into one JGroups cluster over loopback. The test checks view formation, the
 * member-changed notification, state transfer, and two-way replication of a distributed map. It
 * also checks a cluster RPC, and replicant registration and removal when a node leaves. Before
 * either node boots, setup copies the shipped JGroups config into a temporary domain, sets the
 * server root to it, and picks a free port through system properties. boot writes a one-service
 * config file, loads it, and starts the service.
 */
package com.fensalor.cluster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fensalor.cluster.spi.CallMode;
import com.fensalor.cluster.spi.ClusterManager;
import com.fensalor.cluster.spi.ReplicantListener;
import com.fensalor.cluster.spi.ReplicantManager;
import com.fensalor.server.Config;
import com.fensalor.service.Service;
import com.fensalor.service.ServiceInstance;
import com.fensalor.service.ServiceManager;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.NotificationListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClusterServiceTest {
    /**
     * The temporary folder holding the domain is removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** RPC target registered on the second node. */
    public static class Echo {
        public String hello(String s) {
            return s + "@node2";
        }
    }

    @Test
    public void twoNodesFormAViewOverLoopbackAndShareState() throws Exception {
        File domain = tmp.newFolder("domain");
        // Tries the path from the working directory first, then one level up, so the test runs
        // from the module or from its parent directory.
        File shipped = new File("src/main/home/domains/mydomain/config/jgroups.xml");
        if (!shipped.exists()) {
            shipped = new File("../" + shipped.getPath());
        }
        new File(domain, "config").mkdir();
        Files.copy(shipped.toPath(), new File(domain, ClusterService.JGROUPS_CONFIG).toPath());
        // The JGroups config was copied under this root, so the root must be set before the nodes
        // boot.
        Config.setServerRoot(domain.getPath());
        relocatedJGroupsMaps(domain);
        // Binding port 0 lets the OS pick a free port; the socket is closed so JGroups can use the
        // port, which both properties name.
        ServerSocket ss = new ServerSocket(0);
        int port = ss.getLocalPort();
        ss.close();
        System.setProperty("jgroups.bind_port", String.valueOf(port));
        System.setProperty("jgroups.tcpping.initial_hosts", "127.0.0.1[" + port + "]");

        MBeanServer mbs = MBeanServerFactory.newMBeanServer();
        ServiceManager sm1 = new ServiceManager();
        mbs.registerMBean(sm1, null);
        Config.setServiceManager(sm1);
        // No cluster manager exists before the first node starts.
        assertNull(ClusterService.getClusterManager());

        // The weight given to boot is read back as 40.
        ClusterService s1 = (ClusterService) boot(sm1, "TestCluster", "40");
        assertEquals(40, s1.getLoadWeight());
        final BlockingQueue<String> changes = new LinkedBlockingQueue<String>();
        // Registered before the second node joins, so the join's notification is captured.
        s1.addNotificationListener(new NotificationListener() {
            public void handleNotification(Notification n, Object handback) {
                changes.add(n.getType());
            }
        }, null, null);
        ClusterManager m1 = ClusterService.getClusterManager();
        assertEquals("TestCluster", m1.getClusterName());
        assertEquals(1, m1.getView().size());
        // written while alone; the second node receives it by state transfer when it joins
        m1.getDistributedState("apps").put("shop", "deployed");

        MBeanServer mbs2 = MBeanServerFactory.newMBeanServer();
        ServiceManager sm2 = new ServiceManager();
        mbs2.registerMBean(sm2, null);
        ClusterService s2 = (ClusterService) boot(sm2, "TestCluster", "100");
        // The second node's manager is read from its field rather than from the static getter.
        ClusterManager m2 = s2.clusterManager;
        try {
            // Polls up to 100 times at 100 ms, about 10 seconds, until both views hold two
            // members; the asserts below report a timeout.
            for (int i = 0; i < 100 && (m1.getView().size() < 2 || m2.getView().size() < 2); i++) {
                Thread.sleep(100);
            }
            assertEquals(2, m1.getView().size());
            assertEquals(m1.getView(), m2.getView());
            // Waits up to 10 seconds for the notification.
            assertEquals("member changed", changes.poll(10, TimeUnit.SECONDS));
            // each node pairs with the other one
            assertEquals(m2.getLocalAddress(), m1.getBindAddress());
            assertEquals(m1.getLocalAddress(), m2.getBindAddress());

            // The shop entry arrived by state transfer; the put and remove below are checked on
            // node 1 with no wait.
            Map<String, String> apps2 = m2.getDistributedState("apps");
            assertEquals("deployed", apps2.get("shop"));
            apps2.put("bank", "stopped");
            assertEquals("stopped", m1.getDistributedState("apps").get("bank"));
            apps2.remove("shop");
            assertFalse(m1.getDistributedState("apps").containsKey("shop"));

            m2.registerRPCHandler("echo", new Echo());
            // Only node 2 registered the echo handler, so the single reply is "hi" with "@node2"
            // appended.
            Object[] replies = m1.invokeCluster("echo", "hello", new Object[] {"hi"},
                    new Class[] {String.class}, CallMode.SYNCHRONOUS, true);
            assertArrayEquals(new Object[] {"hi@node2"}, replies);

            final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
            // The listener on node 1 sees both its own replicants and replicants added by node 2.
            ReplicantManager<String, String> r1 = m1.getReplicantManager("EJB");
            r1.registerReplicantListener(new ReplicantListener() {
                public void replicantAdded(Object name, String server, Object replicant, boolean local) {
                    events.add("added " + name + " " + replicant + " " + local);
                }
                public void replicantRemoved(Object name, String server, Object replicant, boolean local) {
                    events.add("removed " + name + " " + replicant + " " + local);
                }
            });
            ReplicantManager<String, String> r2 = m2.getReplicantManager("EJB");
            r1.addReplicant("Cart", "node1:6888");
            // The local add is reported before addReplicant returns, with local true, so the poll
            // does not wait.
            assertEquals("added Cart node1:6888 true", events.poll());
            r2.addReplicant("Cart", "node2:6888");
            // The remote add arrives asynchronously with local false, so the poll waits up to 5
            // seconds.
            assertEquals("added Cart node2:6888 false", events.poll(5, TimeUnit.SECONDS));
            assertEquals(2, r1.getReplicantCount("Cart"));
            assertEquals("node1:6888", r1.getLocalReplicant("Cart"));
            // Exactly one of the two nodes is master for Cart.
            assertEquals(r1.isMasterReplica("Cart"), !r2.isMasterReplica("Cart"));
            // Both nodes list the same replicants in the same order; the second form takes an
            // array for the result type.
            assertArrayEquals(r1.getReplicants("Cart"), r2.getReplicants("Cart", new String[0]));

            // the second node leaves: its replicant goes with it
            s2.stop();
            // Removal follows the view change and may take up to 20 seconds.
            assertEquals("removed Cart node2:6888 false", events.poll(20, TimeUnit.SECONDS));
            assertEquals(1, m1.getView().size());
            assertEquals(1, r1.getReplicantCount("Cart"));
        } finally {
            // Stops both nodes even when an assertion fails; s2 may already be stopped by then.
            s2.stop();
            s1.stop();
        }
        // Once both nodes are stopped, the static manager is cleared.
        assertNull(ClusterService.getClusterManager());
    }

    /**
     * Writes a temporary config declaring one ClusterService with the given ClusterName and
     * weight, then has the ServiceManager load and start it. A load failure comes back as a
     * Throwable in the list and is rethrown wrapped; otherwise the entry is a ServiceInstance
     * holding the service.
     */
    private static Service boot(ServiceManager sm, String cluster, String weight) throws Exception {
        File conf = File.createTempFile("fensalor", ".conf");
        conf.deleteOnExit();
        FileWriter w = new FileWriter(conf);
        w.write("<CONFIG>\n<SERVICE CLASS=\"com.fensalor.cluster.ClusterService\">\n"
                + "  <ATTRIBUTE NAME=\"ClusterName\" VALUE=\"" + cluster + "\"/>\n"
                + "  <ATTRIBUTE NAME=\"LoadWeigth\" VALUE=\"" + weight + "\"/>\n"
                + "</SERVICE>\n</CONFIG>\n");
        w.close();
        List<Object> services = sm.loadServicesFromURL(conf.toURI().toURL());
        Object o = services.get(0);
        if (o instanceof Throwable) {
            throw new Exception((Throwable) o);
        }
        Service service = (Service) ((ServiceInstance) o).getInstance();
        service.start();
        return service;
    }

    /**
     * The shaded JGroups jar keeps its class maps with the original package names; while it does,
     * the test points JGroups at relocated copies.
     */
    private static void relocatedJGroupsMaps(File dir) throws Exception {
        // Each pair holds a classpath resource name and the JGroups system property that names the
        // file to read instead.
        String[][] maps = {{"jg-magic-map.xml", "jgroups.conf.magic_number_file"},
                           {"jg-protocol-ids.xml", "jgroups.conf.protocol_id_file"}};
        for (String[] map : maps) {
            InputStream in = ClusterService.class.getClassLoader().getResourceAsStream(map[0]);
            // The "\\A" delimiter makes the Scanner return the whole stream as one token.
            String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            in.close();
            // Rewrites only maps that still use original package names, so a quoted
            // "org.jgroups.X" becomes "com.fensalor.org.jgroups.X"; other maps keep their
            // defaults.
            if (text.contains("\"org.jgroups.")) {
                File copy = new File(dir, map[0]);
                Files.write(copy.toPath(), text.replace("\"org.jgroups.", "\"com.fensalor.org.jgroups.")
                        .getBytes(StandardCharsets.UTF_8));
                System.setProperty(map[1], copy.getPath());
            }
        }
    }
}
