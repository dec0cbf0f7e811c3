package com.fensalor.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fensalor.service.Service;
import com.fensalor.service.ServiceIgnoredException;
import com.fensalor.util.ThreadPoolService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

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

        protected void initService() throws Exception {
            throw new ServiceIgnoredException("not wanted in this test");
        }
    }

    @Test
    public void bootsDomainSkipsBadServicesAndShutsDown() throws Exception {
        File home = tmp.getRoot();
        File domain = new File(home, "domains/testdomain");
        File config = new File(domain, "config");
        assertTrue(config.mkdirs());
        Writer out = new OutputStreamWriter(new FileOutputStream(new File(config, "fensalor.conf")), "UTF-8");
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
        assertEquals(4, server.getState());
        assertEquals(4, ((Integer) Config.getMBeanServer().getAttribute(J2EEServer.OBJECT_NAME, "State")).intValue());
        assertNotNull(ThreadPoolService.getThreadPoolByName("default"));
        assertFalse(Config.getMBeanServer().isRegistered(Service.createServiceName("IgnoredByTest")));
        assertEquals(1, server.getJavaVMs().length);

        server.shutdown(false);
        assertEquals(1, server.getState());
        assertEquals("stopped", server.getStateString());
        assertNull(Config.getService(new ObjectName("fensalor:service=ThreadPool,name=default")));
        assertEquals(Arrays.asList("j2ee.state.starting", "j2ee.state.running",
                "j2ee.state.stopping", "j2ee.state.stopped"), events);
    }
}
