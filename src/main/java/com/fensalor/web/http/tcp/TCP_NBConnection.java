/*
 * Handles one pooled nonblocking TCP client connection. Socket I/O, timeouts, last-access tracking
 * and file sending go to an NioConnectionImpl, while a TCP_NBProtocol parses the requests read
 * through it. After each response, releaseRequest decides whether to go straight on to the next
 * request, hand the open connection back to the reactor handler to wait for data, or abort it.
 * abort closes the channel and recycle returns the object to the pool, so a pooled instance is
 * usable again only after getInstance has run init on it.
 */
package com.fensalor.web.http.tcp;

import com.fensalor.logging.Logger;
import com.fensalor.net.SocketAdaptor;
import com.fensalor.util.UPool;
import com.fensalor.web.http.Accessible;
import com.fensalor.web.http.Endpoint;
import com.fensalor.web.http.HttpProtocol;
import com.fensalor.web.http.NbHandler;
import com.fensalor.web.http.ReactorHandler;
import com.fensalor.web.http.Server;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;

public class TCP_NBConnection extends TCPConnection
implements NioConnection, Accessible {

    /**
     * Shared by all connections: recycle offers instances back here and getInstance polls them
     * out.
     */
    private static final UPool<TCP_NBConnection> connPool =
        new UPool<TCP_NBConnection>();

    private NioConnectionImpl nioCon;
    private SocketChannel channel;
    private SocketAdaptor socketAdaptor;
    private TCP_NBProtocol req;

    private Server server;

    private static final Logger log =
        Logger.getLogger(TCP_NBConnection.class.getSimpleName());

    /**
     * A pooled instance is re-initialized rather than rebuilt, so its NioConnectionImpl, protocol
     * and reactor handler are kept across client connections.
     */
    public static TCP_NBConnection getInstance(Endpoint endpoint,
                                               SocketAdaptor socketAdaptor) {
        TCP_NBConnection con = connPool.poll();
        if (con == null) {
            con = new TCP_NBConnection(endpoint, socketAdaptor);
        } else {
            con.init(endpoint, socketAdaptor);
        }
        return con;
    }

    public TCP_NBConnection(Endpoint endpoint, SocketAdaptor socketAdaptor) {
        super(endpoint);

        // Order matters: commonInit sets server, and commonInit2 reads it and calls setTimeout,
        // which delegates to nioCon, so nioCon must exist first.
        commonInit(socketAdaptor);
        nioCon = new NioConnectionImpl(socketAdaptor);
        commonInit2();
        req = new TCP_NBProtocol(this);

        // Not required in case of Blocking IO
        setReactorHandler(new NbHandler(server, this));
    }

    /**
     * Follows the constructor's order, but re-initializes the existing reactor handler instead of
     * creating a new one.
     */
    public void init(Endpoint endpoint, SocketAdaptor socketAdaptor) {
        super.init(endpoint);
        commonInit(socketAdaptor);
        nioCon.init(socketAdaptor);
        commonInit2();
        req.init();
        getReactorHandler().init(this);         // re-init
    }

    private void commonInit(SocketAdaptor socketAdaptor) {
        server = endpoint.getServer();
        this.socketAdaptor = socketAdaptor;
        channel = socketAdaptor.getChannel();
    }

    private void commonInit2() {
        // The configured keep-alive timeout is in seconds, while setTimeout takes milliseconds;
        // for example 15 becomes 15000.
        setTimeout(server.getServerConfig().getKeepAliveTimeout() * 1000);
    }

//-------------------------------------------------------------------------
// public: implements interface Connection

    /**
     * Get the InputStream of this Connection.
     *
     * @return the InputStream of this Connection
     */
    public InputStream getInputStream() throws IOException {
        return req.getInputStream();
    }

    /**
     * Release the InputStream and reclaim resources.
     */
    public void releaseInputStream() throws IOException {
    }

    /**
     * Get the OutputStream of this Connection to send Response to the client.
     *
     * @return the OutputStream of this Connection
     */
    public OutputStream getOutputStream() throws IOException {
        return nioCon.getOutputStream();
    }

    /**
     * Nothing to release for the output stream.
     */
    public void releaseOutputStream() throws IOException {
    }

    /**
     * Get the next request from the input stream.
     */
    public HttpProtocol getNextRequest(int timeout) throws IOException {
        req.read();
        return req;
    }

    /**
     * Release the request.
     */
    public boolean releaseRequest(boolean keepAlive) throws IOException {

        // A pending file transfer must finish first; while it is incomplete this returns false,
        // and the transfer goes on through doSendFile later.
        if (getReactorHandler().getSendFileData() != null) {
            boolean complete = processSendFile(keepAlive);
            if (!complete) {
                return false;
            }
        }

        if (keepAlive) {
            // Bytes already buffered mean a pipelined request is waiting. Otherwise a nonblocking
            // fill checks the socket: -1 means the peer closed, 0 means nothing has arrived yet,
            // and more than 0 means the next request has started.
            if (req.hasInputBufferRemaining()) {
                keepAlive = true;
            } else {
                int rst = req.fill(false);
                if (rst == -1) {
                    throw new EOFException();
                }
                keepAlive = rst > 0;
            }
            // Request state is reset even when keepAlive became false, because the connection
            // stays open and waits for the reactor.
            req.recycleForNextRequest();
            if (!keepAlive) {
                // With no data ready, the thread is released and the reactor resumes this
                // connection when the socket becomes readable.
                registerRead();
            }
        } else {
            abort();
        }

        return keepAlive;
    }

    private void registerRead() {
        // Refreshing the last-access time first makes the idle timeout count from this moment, not
        // from the previous request.
        access();

        ReactorHandler rh = getReactorHandler();
        rh.setMindTimeoutForMe(true);
        rh.registerRead();
    }

    public boolean prepareSendFile() {
        return nioCon.prepareSendFile(req.request);
    }

    /**
     * @return true if this op completed, otherwise set up selection interest
     * then false
     */
    private boolean processSendFile(boolean keepAlive) throws IOException {
        ReactorHandler reactorHandler = getReactorHandler();
        ReactorHandler.SendfileData sd = reactorHandler.getSendFileData();

        nioCon.prepareFileChannel(keepAlive, sd);

        // Passing false as sched keeps doSendFile from registering read interest, because
        // releaseRequest does its own keep-alive handling once the transfer completes.
        return doSendFile(reactorHandler, false);
    }

    /**
     * @return true if this op completed, otherwise set up selection interest
     * then false
     */
    public boolean doSendFile(ReactorHandler reactorHandler, boolean sched)
            throws IOException {
        ReactorHandler.SendfileData sd = reactorHandler.getSendFileData();
        boolean complete = nioCon.doSendFile(reactorHandler, sd);
        if (complete) {
            // Only a completed transfer reaches here; the connection is then either prepared for
            // another request or closed.
            if (sd.keepAlive) {
                if (log.isLoggable(Level.FINE)) {
                    log.log(Level.FINE, "connection for send file is keep alive");
                }
                req.recycleForNextRequest();
                if (sched) {
                    registerRead();
                }
            } else {
                abort();
            }
        }
        return complete;
    }

    /**
     * Does nothing; the NIO connection is closed by abort().
     */
    public void close() throws IOException {
        // nothing
    }

    /*
     * Close the NIO Connection.
     */
    public void abort() {
        // recycle sets channel to null, so a second abort does nothing until init runs again;
        // finally returns the connection to the pool even when closing fails.
        if (channel != null) {
            try {
                releaseOutputStream();
                channel.close();
            } catch (Exception ex) {
                log.debug("close exception", ex);
            } finally {
                recycle();
            }
        }
    }

    /**
     * After offering itself to the pool, this instance may be handed out again by getInstance, so
     * callers must not touch it afterwards.
     */
    public void recycle() {
        super.recycle();
        getReactorHandler().recycle();
        req.recycle();
        socketAdaptor = null;
        channel = null;
        connPool.offer(this);
    }

    public long getLastAccess() {
        return nioCon.getLastAccess();
    }

    /**
     * Indicate that this Connection/Protocol is busy.
     */
    public void access() {
       nioCon.access();
    }

    /**
     * Get timeout of this Connection in milliseconds.
     */
    public long getTimeout() {
        return nioCon.getTimeout();
    }

    /**
     * Set timeout of this Connection.
     *
     * @param timeout the timeout to be set, in milliseconds
     */
    public void setTimeout(long timeout) {
        nioCon.setTimeout(timeout);
    }


    public Socket getSocket() {
        return channel.socket();
    }

    public SocketChannel getChannel() {
        return channel;
    }

    public SocketAdaptor getSocketAdaptor() {
        return socketAdaptor;
    }

//-------------------------------------------------------------------------
// implements interface NioConnection

    public void setReactorHandler(ReactorHandler rh) {
        nioCon.setReactorHandler(rh);
    }

    public ReactorHandler getReactorHandler() {
        return nioCon.getReactorHandler();
    }

    /**
     * Timeout and blocking behaviour are left entirely to nioCon; this class only forwards the
     * call.
     */
    public int readSocket(ByteBuffer inputBuffer, long readTimeout, boolean block)
            throws IOException {
        return nioCon.readSocket(inputBuffer, readTimeout, block);
    }

    public int writeSocket(ByteBuffer outputBuffer, long writeTimeout, boolean block)
            throws IOException {
        return nioCon.writeSocket(outputBuffer, writeTimeout, block);
    }

}
