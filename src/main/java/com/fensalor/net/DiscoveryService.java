/*
 * Answers multicast discovery requests for this server instance. startService joins the group at
 * the configured address and port and starts a thread on run, which receives each datagram and
 * replies to its sender. Each reply carries this muxer's host and port and a member count. An
 * empty request is answered with a count of one, and a request naming this server's cluster with
 * the size of the cluster view. Any other request gets no reply. stopService leaves the group and
 * closes the socket, which makes a blocked receive fail. The Discovery client stops collecting
 * replies once it holds as many as that count says.
 */
package com.fensalor.net;

import com.fensalor.cluster.ClusterService;
import com.fensalor.cluster.spi.ClusterManager;
import com.fensalor.service.Service;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Implements multicast discovery for this server instance or cluster.
 *
 * @server.internal
 */
public class DiscoveryService extends Service implements DiscoveryServiceMBean, Runnable {
    public static final String SERVICE_NAME = "Discovery";
    public static final ObjectName OBJECT_NAME = createServiceName(SERVICE_NAME);

    private String groupAddress = Discovery.DEFAULT_GROUP_ADDRESS;
    private int groupPort = Discovery.DEFAULT_GROUP_PORT;
    private MulticastSocket socket;
    private InetAddress group;

    public DiscoveryService() {
        super(SERVICE_NAME);
    }

    @Override
    protected ObjectName getObjectName(MBeanServer server, ObjectName name) {
        return OBJECT_NAME;
    }

    public String getGroupAddress() {
        return groupAddress;
    }

    /**
     * The address and port are read only in startService, so changes take effect on the next
     * start.
     */
    public void setGroupAddress(String newValue) {
        String oldValue = groupAddress;
        this.groupAddress = newValue;
        sendAttributeChangeNotification("GroupAddress", "java.lang.String", oldValue, newValue);
    }

    public int getGroupPort() {
        return groupPort;
    }

    public void setGroupPort(int newValue) {
        int oldValue = groupPort;
        this.groupPort = newValue;
        sendAttributeChangeNotification("GroupPort", "java.lang.Integer", new Integer(oldValue), new Integer(newValue));
    }

    @Override
    protected void initService() throws Exception {
        // The priority is defaulted to "L" only when none was configured.
        if (servicePriority == null) {
            servicePriority = "L";
        }
    }

    @Override
    protected void startService() throws Exception {
        group = InetAddress.getByName(groupAddress);
        socket = new MulticastSocket(groupPort);
        socket.joinGroup(group);
        new Thread(this, SERVICE_NAME).start();
    }

    @Override
    protected void stopService() throws Exception {
        if (socket != null) {
            try {
                socket.leaveGroup(group);
                socket.close();
            } finally {
                socket = null;
            }
        }
    }

    public void run() {
        // The state is checked only between packets, so a thread blocked in receive waits until a
        // packet arrives or the socket is closed.
        while (getState() != 2 && getState() != 3) {
            try {
                // A fresh 256-byte buffer per packet; receive truncates longer requests to that
                // size.
                byte[] buf = new byte[256];
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                handleRequest(packet);
            } catch (Exception ex) {
                // Failures are logged only while the socket is still open, so the one caused by
                // stopService closing it stays quiet.
                if (socket != null && !socket.isClosed()) {
                    log.error("Error occurred while processing discovery request", ex);
                }
            }
        }
    }

    private void handleRequest(DatagramPacket packet) throws IOException {
        String request = new String(packet.getData(), packet.getOffset(), packet.getLength());
        ClusterManager cmgr = ClusterService.getClusterManager();
        int counter = 1;
        if (request.length() != 0) {
            // A named request for another cluster, or arriving when no cluster manager exists, is
            // ignored so only members of that cluster answer.
            if (cmgr == null || !request.equals(cmgr.getClusterName())) {
                return;
            }
            counter = cmgr.getView().size();
        }
        Muxer muxer = Muxer.getMuxer();
        // For host h, port 3700 and a three-member view the reply is "h:3700:3", the format
        // Discovery parses.
        String response = muxer.getHost() + ":" + muxer.getPort() + ":" + counter;
        // The request packet is reused, so the reply goes back to the sender's address and port.
        packet.setData(response.getBytes());
        socket.send(packet);
    }
}
