/*
 * Starts a MuxHandler thread pool with MaxThreads 37, a Muxer and the SNMP service on the platform
 * MBean server. They are loaded from a temporary fensalor.conf on free TCP and UDP ports. The
 * tests then query the agent as an SNMPv2c client over UDP, sending GET, GETNEXT and GETBULK for
 * fixed OIDs. The answers are compared with the JVM's VM name, the pool's MaxThreads attribute and
 * the Muxer port. After the tests the client is closed first, then the services are stopped in
 * reverse start order.
 */
package com.fensalor.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.fensalor.org.snmp4j.CommunityTarget;
import com.fensalor.org.snmp4j.PDU;
import com.fensalor.org.snmp4j.Snmp;
import com.fensalor.org.snmp4j.event.ResponseEvent;
import com.fensalor.org.snmp4j.mp.SnmpConstants;
import com.fensalor.org.snmp4j.smi.GenericAddress;
import com.fensalor.org.snmp4j.smi.Integer32;
import com.fensalor.org.snmp4j.smi.Null;
import com.fensalor.org.snmp4j.smi.OID;
import com.fensalor.org.snmp4j.smi.OctetString;
import com.fensalor.org.snmp4j.smi.VariableBinding;
import com.fensalor.org.snmp4j.transport.DefaultUdpTransportMapping;
import com.fensalor.server.Config;
import com.fensalor.service.Service;
import com.fensalor.service.ServiceInstance;
import com.fensalor.service.ServiceManager;

import java.io.File;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SnmpServiceTest {
    /**
     * Fixed OIDs. The assertions tie VM_NAME to the runtime MXBean's VM name, MUX_POOL_MAX_THREADS
     * to the MuxHandler pool's MaxThreads, and MUXER_PORT to the Muxer port. MUX_POOL_MIN_SPARE is
     * used only as the object that GETNEXT steps past.
     */
    private static final String VM_NAME = "1.3.6.1.4.1.6888.1.1.2.12.0";
    private static final String MUX_POOL_MIN_SPARE = "1.3.6.1.4.1.6888.1.2.2.4.0";
    private static final String MUX_POOL_MAX_THREADS = "1.3.6.1.4.1.6888.1.2.2.5.0";
    private static final String MUXER_PORT = "1.3.6.1.4.1.6888.1.3.1.1.0";

    /**
     * Services are inserted at the front, so iterating gives reverse start order for stopAgent.
     */
    private static List<Service> started = new ArrayList<Service>();
    private static MBeanServer mbs;
    private static int muxerPort;
    private static int snmpPort;
    private static Snmp client;

    @BeforeClass
    public static void startAgent() throws Exception {
        // Binding port 0 obtains free TCP and UDP port numbers; the sockets are closed so the
        // Muxer and the agent can bind them.
        ServerSocket ss = new ServerSocket(0);
        muxerPort = ss.getLocalPort();
        ss.close();
        DatagramSocket ds = new DatagramSocket(0);
        snmpPort = ds.getLocalPort();
        ds.close();

        // started as the server does: the platform MBean server, a ServiceManager reading fensalor.conf
        mbs = ManagementFactory.getPlatformMBeanServer();
        ServiceManager sm = new ServiceManager();
        mbs.registerMBean(sm, null);
        Config.setServiceManager(sm);
        File conf = File.createTempFile("fensalor", ".conf");
        conf.deleteOnExit();
        FileWriter w = new FileWriter(conf);
        // MaxThreads 37 is the value the tests expect back over SNMP. SecurityName "public" is the
        // community the agent answers; other communities get no reply.
        w.write("<CONFIG>\n"
                + "<SERVICE CLASS=\"com.fensalor.util.ThreadPoolService\" NAME=\"fensalor:service=ThreadPool,name=MuxHandler\">\n"
                + "  <ATTRIBUTE NAME=\"MaxThreads\" VALUE=\"37\"/>\n"
                + "</SERVICE>\n"
                + "<SERVICE CLASS=\"com.fensalor.net.Muxer\">\n"
                + "  <ATTRIBUTE NAME=\"Address\" VALUE=\"127.0.0.1\"/>\n"
                + "  <ATTRIBUTE NAME=\"Port\" VALUE=\"" + muxerPort + "\"/>\n"
                + "</SERVICE>\n"
                + "<SERVICE CLASS=\"com.fensalor.snmp.SnmpService\">\n"
                + "  <ATTRIBUTE NAME=\"Address\" VALUE=\"127.0.0.1\"/>\n"
                + "  <ATTRIBUTE NAME=\"Port\" VALUE=\"" + snmpPort + "\"/>\n"
                + "  <ATTRIBUTE NAME=\"SecurityName\" VALUE=\"public\"/>\n"
                + "</SERVICE>\n</CONFIG>\n");
        w.close();
        // A Throwable in the list aborts setup. Each service is started in config order and
        // recorded for shutdown.
        for (Object o : sm.loadServicesFromURL(conf.toURI().toURL())) {
            if (o instanceof Throwable) {
                throw new Exception((Throwable) o);
            }
            Service service = (Service) ((ServiceInstance) o).getInstance();
            service.start();
            started.add(0, service);
        }
        // The client binds a system-chosen UDP port; listen must run before send, or responses are
        // never received.
        client = new Snmp(new DefaultUdpTransportMapping());
        client.listen();
    }

    @AfterClass
    public static void stopAgent() throws Exception {
        if (client != null) {
            client.close();
        }
        for (Service s : started) {
            s.stop();
        }
    }

    /**
     * Builds a v2c request for the given community with zero retries and a 1500 ms timeout, so an
     * ignored request returns null after about 1.5 s. For GETBULK, maxRepetitions is 2. The
     * response lists bindings in request order.
     */
    private static PDU send(int type, String community, String... oids) throws Exception {
        CommunityTarget target = new CommunityTarget();
        target.setCommunity(new OctetString(community));
        target.setAddress(GenericAddress.parse("udp:127.0.0.1/" + snmpPort));
        target.setVersion(SnmpConstants.version2c);
        target.setRetries(0);
        target.setTimeout(1500);
        PDU pdu = new PDU();
        pdu.setType(type);
        if (type == PDU.GETBULK) {
            pdu.setMaxRepetitions(2);
        }
        for (String oid : oids) {
            pdu.add(new VariableBinding(new OID(oid)));
        }
        ResponseEvent event = client.send(pdu, target);
        return event.getResponse();
    }

    @Test
    public void getAnswersFromTheMBeans() throws Exception {
        PDU response = send(PDU.GET, "public", VM_NAME, MUX_POOL_MAX_THREADS, MUXER_PORT);
        assertNotNull(response);
        assertEquals(new OctetString(ManagementFactory.getRuntimeMXBean().getVmName()),
                response.get(0).getVariable());
        // Confirms the configured 37 reached the MBean, so a wrong SNMP value must come from the
        // agent.
        Object maxThreads = mbs.getAttribute(new ObjectName("fensalor:service=ThreadPool,name=MuxHandler"), "MaxThreads");
        assertEquals(37, maxThreads);
        assertEquals(new Integer32(37), response.get(1).getVariable());
        assertEquals(new Integer32(muxerPort), response.get(2).getVariable());
    }

    @Test
    public void getNextWalksToTheFollowingObject() throws Exception {
        // GETNEXT on MUX_POOL_MIN_SPARE lands on MUX_POOL_MAX_THREADS, valued 37. GETNEXT on the
        // prefix ending .1.3.1 lands on .1.3.1.1, which carries the Muxer port.
        PDU response = send(PDU.GETNEXT, "public", MUX_POOL_MIN_SPARE, "1.3.6.1.4.1.6888.1.3.1");
        assertNotNull(response);
        assertEquals(new OID(MUX_POOL_MAX_THREADS), response.get(0).getOid());
        assertEquals(new Integer32(37), response.get(0).getVariable());
        assertEquals(new OID("1.3.6.1.4.1.6888.1.3.1.1"), response.get(1).getOid());
        assertEquals(new Integer32(muxerPort), response.get(1).getVariable());
    }

    @Test
    public void getNextWhereNoObjectsLieEndsTheWalk() throws Exception {
        // A GETNEXT past every object answers endOfMibView rather than failing.
        PDU response = send(PDU.GETNEXT, "public", "1.3.6.1.4.1.6888.9");
        assertNotNull(response);
        assertEquals(Null.endOfMibView, response.get(0).getVariable());
        // The responder reports no successor for this OID by returning null.
        assertNull(new ResponderForAll().getNextOID(new OID("1.3.6.1.4.1.6888.1.1.1.1")));
    }

    @Test
    public void getBulkAnswersWithTheWalkedValues() throws Exception {
        // With one binding and maxRepetitions 2, two bindings come back. The first is the same
        // successor that GETNEXT returns.
        PDU response = send(PDU.GETBULK, "public", MUX_POOL_MIN_SPARE);
        assertNotNull(response);
        assertEquals(2, response.size());
        assertEquals(new OID(MUX_POOL_MAX_THREADS), response.get(0).getOid());
        assertEquals(new Integer32(37), response.get(0).getVariable());
    }

    @Test
    public void otherCommunityGetsNoAnswer() throws Exception {
        // An unknown community gets no reply, so send returns null after its timeout.
        assertNull(send(PDU.GET, "private", MUXER_PORT));
    }
}
