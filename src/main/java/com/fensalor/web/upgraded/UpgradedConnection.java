/*
 * Wraps a TCP connection after an HTTP upgrade as a servlet WebConnection. It owns one input
 * stream and one output stream bound to itself. It keeps volatile read, write, finish and
 * last-access state that pool threads and the poller thread share. Listeners, the upgrade handler
 * and the class loader are delegated to the underlying TCP connection. Construction registers the
 * connection with the poller singleton, which later picks up its channel; close releases the
 * streams, request, response and socket.
 */
package com.fensalor.web.upgraded;

import com.fensalor.web.http.HttpProtocol;
import com.fensalor.web.http.tcp.TCPConnection;
import com.fensalor.web.session.Session;

import java.io.IOException;
import java.net.Socket;
import java.nio.channels.SocketChannel;

import javax.servlet.ReadListener;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.WebConnection;

public class UpgradedConnection implements WebConnection {

    private final TCPConnection conn;
    private final HttpProtocol http;
    private final UpgradedServletInputStream in;
    private final UpgradedServletOutputStream out;
    private volatile boolean readReady;
    private volatile boolean readFinished;
    private volatile boolean writeReady = true;
    /**
     * Epoch millis of the last stream read or data event; the poller closes the connection once
     * this is older than the idle limit.
     */
    private volatile long lastAccess;
    private volatile boolean closed;// 只执行一次关闭的逻辑

    public UpgradedConnection(TCPConnection conn, HttpProtocol http) {
        this.conn = conn;
        this.http = http;
        this.in = new UpgradedServletInputStream(this);
        this.out = new UpgradedServletOutputStream(this);
        updateLastAccess();
        // Registering here starts the poller on first use; the channel is configured and added to
        // the selector later, on the poller thread.
        UpgradedConnectionsPoller.getInstance().addConnection(this);
    }

    /**
     * Returns null when the TCP connection has no socket, and the poller then skips registration.
     */
    SocketChannel getSocketChannel() {
        Socket socket = conn.getSocket();
        if (socket != null) {
            return socket.getChannel();
        } else {
            return null;
        }
    }

    ClassLoader getApplicationClassLoader() {
        return conn.getApplicationClassLoader();
    }

    HttpUpgradeHandler getHttpUpgradeHandler() {
        return conn.getHttpUpgradeHandler();
    }

    @Override
    public UpgradedServletInputStream getInputStream() throws IOException {
        return in;
    }

    @Override
    public UpgradedServletOutputStream getOutputStream() throws IOException {
        return out;
    }

    ReadListener getReadListener() {
        return conn.getReadListener();
    }

    void setReadListener(ReadListener readListener) {
        conn.setReadListener(readListener);
    }

    boolean isReadReady() {
        return readReady;
    }

    void setReadReady(boolean v) {
        this.readReady = v;
    }

    boolean isReadFinished() {
        return readFinished;
    }

    void setReadFinished(boolean v) {
        this.readFinished = v;
    }

    WriteListener getWriteListener() {
        return conn.getWriteListener();
    }

    void setWriteListener(WriteListener writeListener) {
        conn.setWriteListener(writeListener);
    }

    boolean isWriteReady() {
        return writeReady;
    }

    void setWriteReady(boolean v) {
        writeReady = v;
    }

    void updateLastAccess() {
        // getSession(false) never creates a session; an existing one gets access() called on it,
        // so its access time follows the upgraded traffic.
        Session httpSession = (Session) http.request.getSession(false);
        if (httpSession != null) {
            httpSession.access();
        }
        lastAccess = System.currentTimeMillis();
    }

    long getLastAccess() {
        return lastAccess;
    }

    @Override
    public void close() throws Exception {
        // closed is set before anything is released, so later calls return at once and processors
        // see isClosed while teardown runs.
        if (closed) {
            return;
        }
        try {
            closed = true;
            // Marks input finished so that the stream's isFinished reports true after close.
            setReadFinished(true);
            in.close();
            out.close();
            http.request.release();
            http.response.close();
            conn.releaseInputStream();
            conn.releaseOutputStream();
            conn.close();
        } finally {
            // Kept in finally so the request is released even if closing a stream or the socket
            // throws.
            conn.releaseRequest(false);
        }
    }

    public boolean isClosed() {
        return closed;
    }
}
