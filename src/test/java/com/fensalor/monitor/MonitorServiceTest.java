/*
 * Runs the monitor service together with a Muxer and a MuxHandler pool loaded from a written
 * configuration, and checks the three JSON datagrams it sends to a UDP listener at start. Attrs
 * MBeans on the platform MBean server supply the web service's connection figures and one
 * application with its web module, so each report field traces back to a value set here. Services
 * start in configuration order and are stopped in reverse. The reports, keyed by index, are
 * checked after the sockets close.
 */
package com.fensalor.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fensalor.com.google.gson.JsonObject;
import com.fensalor.com.google.gson.JsonParser;
import com.fensalor.server.Config;
import com.fensalor.server.Version;
import com.fensalor.service.Service;
import com.fensalor.service.ServiceInstance;
import com.fensalor.service.ServiceManager;

import java.io.File;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

public class MonitorServiceTest {

    /** Stands in for the MBeans of the web part that the monitor reads. */
    public static class Attrs implements DynamicMBean {
        /**
         * Holds the values given to the constructor; getAttribute returns null for any other name.
         */
        private Map<String, Object> values = new HashMap<String, Object>();

        /**
         * Arguments alternate name then value; an odd count throws ArrayIndexOutOfBoundsException
         * on the last name.
         */
        Attrs(Object... pairs) {
            for (int i = 0; i < pairs.length; i += 2) {
                values.put((String) pairs[i], pairs[i + 1]);
            }
        }
        public Object getAttribute(String name) {
            return values.get(name);
        }
        /**
         * Only getAttribute carries data; the other DynamicMBean methods do nothing or return
         * empty lists.
         */
        public void setAttribute(Attribute attribute) {
        }
        public AttributeList getAttributes(String[] names) {
            return new AttributeList();
        }
        public AttributeList setAttributes(AttributeList attributes) {
            return new AttributeList();
        }
        public Object invoke(String name, Object[] params, String[] signature) {
            return null;
        }
        public MBeanInfo getMBeanInfo() {
            // Null arrays for attributes, constructors, operations and notifications describe an
            // MBean with none of them.
            return new MBeanInfo(Attrs.class.getName(), "stand-in", null, null, null, null);
        }
    }

    @Test
    public void sendsItsJsonDatagramsToTheServer() throws Exception {
        // The listener is bound to loopback on a free port. The 10 second timeout makes receive
        // throw SocketTimeoutException instead of blocking when a report never comes.
        DatagramSocket listener = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        listener.setSoTimeout(10000);
        // A free port for the Muxer, released at once so the Muxer can bind it.
        ServerSocket ss = new ServerSocket(0);
        int muxerPort = ss.getLocalPort();
        ss.close();

        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        // MaxKeepAliveConnections 200 comes back as maxConnNum, and ConnectionCount 3 as
        // curConnNum.
        mbs.registerMBean(new Attrs("MaxKeepAliveConnections", 200, "ConnectionCount", 3),
                new ObjectName("fensalor:name=Web,j2eeType=Service"));
        mbs.registerMBean(new Attrs("Name", "shop", "VirtualHost", ""),
                new ObjectName("j2ee:j2eeType=J2EEApplication,name=shop"));
        // PageViews 5 comes back as rps in the status report, and the application name shop as the
        // instance name.
        mbs.registerMBean(new Attrs("ContextRoot", "/shop", "PageViews", 5L),
                new ObjectName("j2ee:j2eeType=WebModule,J2EEApplication=shop,name=shop"));
        ServiceManager sm = new ServiceManager();
        mbs.registerMBean(sm, null);
        // The manager is registered and set in Config before the services load.
        Config.setServiceManager(sm);
        File conf = File.createTempFile("fensalor", ".conf");
        conf.deleteOnExit();
        FileWriter w = new FileWriter(conf);
        // MaxThreads 30 on the MuxHandler pool comes back as maxThreadNum, and the Muxer port as
        // listenPorts and as the instance's ports.
        w.write("<CONFIG>\n"
                + "<SERVICE CLASS=\"com.fensalor.util.ThreadPoolService\" NAME=\"fensalor:service=ThreadPool,name=MuxHandler\">\n"
                + "  <ATTRIBUTE NAME=\"MaxThreads\" VALUE=\"30\"/>\n"
                + "</SERVICE>\n"
                + "<SERVICE CLASS=\"com.fensalor.net.Muxer\">\n"
                + "  <ATTRIBUTE NAME=\"Address\" VALUE=\"127.0.0.1\"/>\n"
                + "  <ATTRIBUTE NAME=\"Port\" VALUE=\"" + muxerPort + "\"/>\n"
                + "</SERVICE>\n"
                + "<SERVICE CLASS=\"com.fensalor.monitor.MonitorService\">\n"
                + "  <ATTRIBUTE NAME=\"ServerIP\" VALUE=\"127.0.0.1\"/>\n"
                + "  <ATTRIBUTE NAME=\"ServerPort\" VALUE=\"" + listener.getLocalPort() + "\"/>\n"
                + "  <ATTRIBUTE NAME=\"ClientIP\" VALUE=\"127.0.0.1\"/>\n"
                + "</SERVICE>\n</CONFIG>\n");
        w.close();
        List<Service> started = new ArrayList<Service>();
        Map<String, JsonObject> received = new HashMap<String, JsonObject>();
        try {
            // The loader returns a mix of service instances and Throwables, and the first
            // Throwable stops the run before later services start.
            for (Object o : sm.loadServicesFromURL(conf.toURI().toURL())) {
                if (o instanceof Throwable) {
                    throw new Exception((Throwable) o);
                }
                Service service = (Service) ((ServiceInstance) o).getInstance();
                service.start();
                // Adding at index 0 keeps the list in reverse start order, so finally stops the
                // monitor before the Muxer and the pool.
                started.add(0, service);
            }
            // the three reports go out at start: base, config and status
            for (int i = 0; i < 3; i++) {
                // Up to 8192 bytes are read; anything longer in a datagram is cut off.
                DatagramPacket p = new DatagramPacket(new byte[8192], 8192);
                listener.receive(p);
                // Only the received length is decoded, as UTF-8.
                JsonObject json = JsonParser.parseString(new String(p.getData(), 0, p.getLength(), "UTF-8")).getAsJsonObject();
                assertEquals("127.0.0.1", json.get("ip").getAsString());
                assertEquals("6888", json.get("port").getAsString());
                // Only the first entry of messages is kept, keyed by index so the reports can
                // arrive in any order.
                received.put(json.get("index").getAsString(), json.getAsJsonArray("messages").get(0).getAsJsonObject());
            }
        } finally {
            for (Service s : started) {
                s.stop();
            }
            listener.close();
        }
        // Index 12 holds the base report, 13 the configuration and 14 the status.
        JsonObject base = received.get("12");
        assertEquals(Version.PRODUCT, base.get("name").getAsString());
        assertEquals(Version.VERSION, base.get("version").getAsString());
        JsonObject config = received.get("13");
        assertEquals(String.valueOf(muxerPort), config.get("listenPorts").getAsString());
        assertEquals("200", config.get("maxConnNum").getAsString());
        assertEquals("30", config.get("maxThreadNum").getAsString());
        JsonObject instance = config.getAsJsonArray("instanceInfos").get(0).getAsJsonObject();
        assertEquals("shop", instance.get("name").getAsString());
        assertEquals(String.valueOf(muxerPort), instance.get("ports").getAsString());
        JsonObject status = received.get("14");
        assertEquals("3", status.get("curConnNum").getAsString());
        assertEquals("5", status.get("rps").getAsString());
        // stopping the monitor leaves the server-wide timer to the other services
        assertFalse(Config.getTimer().isShutdown());
    }
}
