package com.fensalor.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;

/**
 * Client library for querying IIOP endpoints of an Fensalor server instance
 * or cluster using multicast.
 *
 * @server.internal
 */
public final class Discovery {
    /**
     * The default multicast group address.
     */
    public static final String DEFAULT_GROUP_ADDRESS = "230.0.0.2";

    /**
     * The default multicast group port.
     */
    public static final int DEFAULT_GROUP_PORT = 1500;

    /**
     * The default timeout period in milliseconds.
     */
    public static final int DEFAULT_TIMEOUT = 5000;

    /**
     * The default cluster name.
     */
    public static final String DEFAULT_CLUSTER_NAME = "FensalorCluster";

    private Discovery() {
    }

    /**
     * Discovers all accessible IIOP endpoints of the default server instance.
     * This is equivalent to invoking discover(null).
     *
     * @see #discover(String)
     */
    public static Endpoint[] discover() throws IOException {
        return discover(DEFAULT_GROUP_ADDRESS, DEFAULT_GROUP_PORT, null, DEFAULT_TIMEOUT);
    }

    /**
     * Discovers all accessible IIOP endpoints of the specified cluster.
     * This is equivalent to invoking
     * discover(DEFAULT_GROUP_ADDRESS, DEFAULT_GROUP_PORT, clusterName, DEFAULT_TIMEOUT).
     *
     * @param  clusterName The name of the cluster. Use <code>null</code>
     *                     to query the default server instance.
     *
     * @see #discover(String, int, String, int)
     */
    public static Endpoint[] discover(String clusterName) throws IOException {
        return discover(DEFAULT_GROUP_ADDRESS, DEFAULT_GROUP_PORT, clusterName, DEFAULT_TIMEOUT);
    }

    /**
     * Discovers all accessible IIOP endpoints of the specified cluster.
     * This method contacts the multicast group at the specified address
     * and port and waits for responses from the members of the specified
     * cluster. It stops gathering responses once all members have replied
     * or no response arrives within the specified timeout period.
     *
     * @param  address     The multicast group address
     * @param  port        The multicast group port
     * @param  clusterName The name of the cluster. Use <code>null</code>
     *                     to query the default server instance.
     * @param  timeout     The timeout period in milliseconds
     *
     * @return The endpoints of the clustered server instances
     */
    public static Endpoint[] discover(String address, int port, String clusterName, int timeout) throws IOException {
        // The timeout bounds each wait for a reply, not the whole discovery.
        DatagramSocket socket = new DatagramSocket();
        socket.setSoTimeout(timeout);
        try {
            sendRequest(socket, address, port, clusterName);
            return getResponses(socket);
        } finally {
            socket.close();
        }
    }

    private static void sendRequest(DatagramSocket socket, String address, int port, String clusterName) throws IOException {
        byte[] buf;
        if (clusterName != null) {
            buf = clusterName.getBytes();
        } else {
            // An empty request means the default server instance; the service then replies with a
            // member count of 1.
            buf = new byte[0];
        }
        InetAddress group = InetAddress.getByName(address);
        DatagramPacket packet = new DatagramPacket(buf, buf.length, group, port);
        socket.send(packet);
    }

    private static Endpoint[] getResponses(DatagramSocket socket) {
        ArrayList<Endpoint> endpoints = new ArrayList<Endpoint>();
        boolean hasMore = true;
        // Collects replies until the expected member count is reached or a receive times out.
        while (hasMore) {
            hasMore = receiveReply(socket, endpoints);
        }
        return endpoints.toArray(new Endpoint[endpoints.size()]);
    }

    private static boolean receiveReply(DatagramSocket socket, ArrayList<Endpoint> endpoints) {
        Endpoint ep = null;
        // Replies longer than 256 bytes are truncated.
        byte[] buf = new byte[256];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        try {
            socket.receive(p);
        } catch (IOException ex) {
            // A timeout or other receive error ends collection; endpoints gathered so far are
            // still returned.
            return false;
        }
        // Reply format: "address:port:memberCount"
        String response = new String(p.getData(), p.getOffset(), p.getLength());
        int sep1 = response.indexOf(':');
        int sep2 = response.indexOf(':', sep1 + 1);
        // A reply without two colons, or with non-numeric fields, throws at runtime and is not
        // caught here.
        String address = response.substring(0, sep1);
        int port = Integer.parseInt(response.substring(sep1 + 1, sep2));
        int counter = Integer.parseInt(response.substring(sep2 + 1));
        ep = new Endpoint(address, port);
        endpoints.add(ep);
        // Each reply carries the cluster size; e.g. a count of 3 stops after the third reply.
        // Duplicate replies count too.
        return endpoints.size() < counter;
    }

    /**
     * Discovers all accessible IIOP endpoints of a specified cluster
     * and prints their IIOP URLs on stdout.
     */
    public static void main(String[] args) {
        final String clusterName = args.length > 0 ? args[0] : null;
        try {
            Endpoint[] ep = discover(clusterName);
            for (int i = 0; i < ep.length; i++) {
                // Prints each endpoint as an IIOP URL, one per line.
                System.out.println(ep[i].toURLString("iiop"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
