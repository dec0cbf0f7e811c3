package com.fensalor.jmx.remote.jmxmp.mux;

import com.fensalor.net.MuxProtocolHandler;

import java.io.IOException;
import java.net.Socket;

/**
 * Receives "jmxmp" connections from the muxer and passes each socket to a waiting accept() through
 * the shared holder and monitor.
 */
public class JmxmpMuxProtocolHandler implements MuxProtocolHandler {
    private ObjectHolder<Socket> holder;
    private Object monitor;

    public JmxmpMuxProtocolHandler(Object monitor, ObjectHolder<Socket> holder) {
        // Checked only when assertions are enabled; otherwise nulls fail later, at first use.
        assert(holder != null && monitor != null);
        this.holder = holder;
        this.monitor = monitor;
    }

    public void handleConnection(String protocol, Socket socket)
        throws IOException {
        // Checked only when assertions are enabled.
        assert("jmxmp".equals(protocol));

        // Socket options are best effort: a failure is ignored and the socket is still handed
        // over.
        try {
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(0);
        }
        catch (Exception e) {}

        // The holder is set and waiters notified under the same lock that accept() waits on, so
        // the waiter reads this socket. A socket that accept() has not taken yet keeps the slot,
        // and this one waits until accept() empties it.
        synchronized (monitor) {
            boolean interrupted = false;
            while (holder.get() != null) {
                try {
                    monitor.wait();
                }
                catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            replaceSocket(socket);
            monitor.notifyAll();
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The holder has one slot; it is set only when empty, and accept() empties it.
     */
    private void replaceSocket(Socket socket) {
        holder.set(socket);
    }
}
