/*
 * Picks a broker address for a host ID from a comma-separated server list, hashing the ID to a
 * starting entry and probing entries with a TCP connect until one answers. The list is static and
 * set by initialize; before that, getBrokerAddress returns null.
 */
package com.fensalor.util.broker;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

public class BrokerMgrDirect implements BrokerMgr {
    private static BrokerMgr inst = new BrokerMgrDirect();
    private static List<String> servers = null;
    private static String cacheServer = null;
    private static int connect_timeout = 2000;


    public static BrokerMgr getInstance() {
        return inst;
    }

    @Override
    public String getBrokerAddress(String hostID) {
        int size = servers == null ? 0 : servers.size();
        if (size > 0) {
            // hashCode can be negative, so the remainder can be too, and Math.abs brings it into
            // range; for example, hash -7 with size 3 gives -1, which becomes index 1.
            int dest = hostID.hashCode() % size;
            String cacheServer = servers.get(Math.abs(dest));
            
            // Probe the chosen server; on failure walk the list in order
            boolean isok = false;
            // Starting at -1 makes the first failure move to index 0. Once every entry has failed,
            // the loop ends and the last entry is returned without a successful probe.
            int count = -1;
            while (!isok && count < size) {
                try {
                    String[] ipPorts = cacheServer.split(":");
                    Socket socket = new Socket();
                    InetSocketAddress address = new InetSocketAddress(ipPorts[0], Integer.parseInt(ipPorts[1]));
                    // The probe waits half of connect_timeout, which is 1000 ms.
                    socket.connect(address, connect_timeout/2);
                    socket.close();
                    isok = true;
                    System.out.println("g"+cacheServer);
                } catch (Exception ex) {
                    System.err.println("e"+cacheServer);
                    count++;
                    cacheServer = servers.get(count < size ? count : size -1 );
                }
            }
            return cacheServer;
        } else {
            return null;
        }
    }

    @Override
    public boolean isUseable() {
        return true;
    }

    @Override
    public boolean close() {
        return false;
    }

    @Override
    public boolean initialize(Object obj) {
        // Entries are not trimmed, and each one must be host:port for the probe to parse it.
        servers = Arrays.asList(((String) obj).split(","));
        return true;
    }

}
