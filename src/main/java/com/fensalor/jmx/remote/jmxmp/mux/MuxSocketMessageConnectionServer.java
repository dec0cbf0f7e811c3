/*
 * Accepts JMXMP connections that arrive through the shared Muxer instead of a listening socket of
 * its own. The constructor checks the URL and builds a one-slot holder and a lock object, both
 * shared with a JmxmpMuxProtocolHandler. start registers that handler under "jmxmp" with the
 * Muxer. For each incoming socket the handler's handleConnection puts the socket in the slot and
 * notifies. accept waits on the same lock, takes the socket, empties the slot and wraps the socket
 * in a SocketConnection. stop unregisters the handler and closes any socket left in the slot.
 */
package com.fensalor.jmx.remote.jmxmp.mux;

import com.fensalor.logging.Level2;
import com.fensalor.logging.Logger;
import com.fensalor.net.Muxer;
import com.sun.jmx.remote.socket.SocketConnection;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.util.Map;

import javax.management.remote.JMXServiceURL;
import javax.management.remote.generic.MessageConnection;
import javax.management.remote.generic.MessageConnectionServer;

public class MuxSocketMessageConnectionServer
        implements MessageConnectionServer {

    private final static Logger logger =
            Logger.getLogger(MuxSocketMessageConnectionServer.class.getName());

    /**
     * The service URL as passed to the constructor, returned as is by getAddress.
     */
    private JMXServiceURL addr;
    /**
     * Only read for the debug message below; nothing else in this class depends on it.
     */
    private boolean wildcard;
    /**
     * Zero-length array used purely as the lock and wait/notify object; getMonitor hands it out so
     * other code can synchronize on the same lock as accept and the handler.
     */
    private byte[] monitor;
    private JmxmpMuxProtocolHandler handler;
    /**
     * One-slot hand-off from the handler thread to accept; null means empty.
     */
    private ObjectHolder<Socket> holder;
    /**
     * Socket returned by the previous accept; the wait loop rejects it even if it reappears in the
     * slot.
     */
    private Socket lastSocket;

    public byte[] getMonitor() {
        return monitor;
    }

    private final static String DEFAULT_PROTOCOL = "jmxmp";

    public MuxSocketMessageConnectionServer(JMXServiceURL addr, Map env)
            throws IOException {

        if (logger.isLoggable(Level2.FINEST)) {
            logger.log(Level2.FINEST, "constructs a MuxSocketMessageConnectionServer on " + addr);
        }

        if (addr == null) {
            throw new NullPointerException("address should NOT be null");
        }

        // Compared ignoring case, so a URL with protocol "JMXMP" is accepted too.
        if (!(DEFAULT_PROTOCOL.equalsIgnoreCase(addr.getProtocol()))) {
            throw new MalformedURLException("UNKNOWN protocol: " + addr.getProtocol());
        }

        String wildcardS = null;
        if (env != null) {
            wildcardS = (String) env.get("jmx.remote.server.address.wildcard");
        }
        // A missing property counts as true; any other value is true only if it equals "true"
        // ignoring case, e.g. "yes" gives false.
        wildcard = (wildcardS == null ? true : wildcardS.equalsIgnoreCase("true"));
        if (wildcard) {
            if (logger.isLoggable(Level2.DEBUG)) {
                logger.log(Level2.DEBUG, "property 'wildcard' is currently UNSUPPORTED by " +
                        "MuxSocketMessageConnectionServer");
            }
        }

        this.addr = addr;

        // The handler must be given these exact lock and holder objects, so both are created
        // before it.
        monitor = new byte[0];
        holder = new ObjectHolder<Socket>();
        handler = new JmxmpMuxProtocolHandler(monitor, holder);
    }

    public void start(Map env) throws IOException {
        Muxer muxer = Muxer.getMuxer();
        // Until this registration no socket reaches the holder, so an accept called before start
        // keeps waiting.
        muxer.registerProtocolHandler(DEFAULT_PROTOCOL, handler);
    }


    /**
     * Blocks until the handler hands over a socket not yet returned; an interrupt does not end the
     * wait and is restored afterwards.
     */
    public MessageConnection accept() throws IOException {
        SocketConnection connection;

        // Waits until the protocol handler hands over a new socket
        synchronized (monitor) {
            boolean interrupted = false;
            Socket socket = holder.get();
            // Wakeups that find the slot empty, or still holding the last returned socket, loop
            // back to waiting.
            while (socket == null || socket == lastSocket) {
                try {
                    monitor.wait();
                }
                catch (InterruptedException e) {
                    interrupted = true;
                }
                socket = holder.get();
            }
            lastSocket = socket;
            // Empties the slot for a handler waiting with the next socket.
            holder.set(null);
            monitor.notifyAll();
            connection = new SocketConnection(socket);
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        return connection;
    }

    /**
     * Unregisters the protocol handler by name. A socket still in the slot is never taken now: it
     * is closed and the slot emptied, so that a handler waiting for it returns.
     */
    public void stop() throws IOException {
        Muxer muxer = Muxer.getMuxer();
        muxer.unregisterProtocolHandler(DEFAULT_PROTOCOL);
        synchronized (monitor) {
            // Takes the pending socket and clears the slot, and notifyAll wakes handler threads
            // blocked on the lock.
            Socket socket = holder.get();
            holder.set(null);
            monitor.notifyAll();
            if (socket != null) {
                socket.close();
            }
        }
    }

    public JMXServiceURL getAddress() {
        return addr;
    }
}
