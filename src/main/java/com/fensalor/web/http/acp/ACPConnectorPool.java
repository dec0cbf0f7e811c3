/*
 * Keeps idle ACPConnectors on a LIFO list linked through their next fields and guarded by lock.
 * When the list is empty it opens a new multiplexed "acp" socket instead. Callers take a connector
 * with getConnector or pingConnector and hand it back with returnConnector. close shuts only the
 * idle connectors.
 */
package com.fensalor.web.http.acp;

import com.fensalor.net.MuxSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Manages a pool of ACPConnector objects.
 */
public class ACPConnectorPool {
    private InetAddress addr;
    private int port;
    private ACPConnector pool;
    private Object lock = new Object();

    public ACPConnectorPool(String host, int port) throws UnknownHostException {
        this(InetAddress.getByName(host), port);
    }

    public ACPConnectorPool(InetAddress addr, int port) {
        this.addr = addr;
        this.port = port;
    }

    public ACPConnector getConnector() throws IOException {
        ACPConnector conn = null;
        synchronized (lock) {
            if (pool != null) {
                conn = pool;
                pool = conn.next;
            }
        }
        if (conn != null) {
            // A self-link marks the connector as taken from the pool, and null marks it as new.
            // pingConnector relies on this marker, and returnConnector overwrites it.
            conn.next = conn;
        } else {
            Socket sock = new MuxSocket(addr, port, "acp");
            conn = new ACPConnector(sock);
            conn.next = null;
        }
        return conn;
    }

    public void returnConnector(ACPConnector conn) {
        synchronized (lock) {
            conn.next = pool;
            pool = conn;
        }
    }

    public ACPConnector pingConnector() throws IOException {
        for (;;) {
            ACPConnector conn = getConnector();
            try {
                conn.ping();
                return conn;
            } catch (IOException ex) {
                conn.close();
                // A pooled connector that fails its ping is dropped and the next one is tried, so
                // stale pooled connections drain until a fresh socket is opened. A failure on a
                // new socket is rethrown.
                if (conn.next != null) // a pooled connection?
                {
                    continue;
                }
                throw ex;
            }
        }
    }

    public void close() {
        synchronized (lock) {
            while (pool != null) {
                ACPConnector conn = pool;
                pool = conn.next;
                conn.close();
            }
        }
    }
}
