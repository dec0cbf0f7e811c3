package com.fensalor.web.http.tcp;

import com.fensalor.util.UPool;
import com.fensalor.web.http.Endpoint;
import com.fensalor.web.http.HttpProtocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Blocking-socket connection. Instances are pooled and keep their single TCP_BIOProtocol across
 * reuse.
 */
public class TCP_BIOConnection extends TCPConnection {
    private static final UPool<TCP_BIOConnection> connPool =
        new UPool<TCP_BIOConnection>();
    private Socket socket;
    private OutputStream out;
    private TCP_BIOProtocol req;

    /**
     * A pooled instance is rebound to the new socket, and its protocol object is re-initialised
     * rather than recreated.
     */
    public static TCP_BIOConnection getInstance(Endpoint endpoint, Socket socket) {
        TCP_BIOConnection con = connPool.poll();
        if (con == null) {
            con = new TCP_BIOConnection(endpoint, socket);
        } else {
            con.init(endpoint, socket);
        }
        return con;
    }

    public TCP_BIOConnection(Endpoint endpoint, Socket socket) {
        super(endpoint);
        this.socket = socket;
        req = new TCP_BIOProtocol(this);
    }

    protected void init(Endpoint endpoint, Socket socket) {
        super.init(endpoint);
        this.socket = socket;
        req.init();
    }

    public Socket getSocket() {
        return socket;
    }

    public int socketInputStreamAvailable() throws IOException {
        return socket.getInputStream().available();
    }

//-------------------------------------------------------------------------
// public: implements interface Connection

    /**
     * Get the OutputStream of this Connection to send a Response to the client.
     *
     * @return the OutputStream of this Connection
     */
    public OutputStream getOutputStream() throws IOException {
        if (out == null) {
            out = socket.getOutputStream();
        }
        return out;
    }

    /**
     * Flush OutputStream if necessary.
     */
    public void releaseOutputStream() throws IOException {
        if (out != null) out.flush();
    }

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
    public void releaseInputStream() {
    }

    /**
     * Get the next request from the input stream.
     */
    public HttpProtocol getNextRequest(int timeout) throws IOException {
        // Blocks until the request line and headers are parsed.
        req.read(socket.getInputStream());
        return req;
    }

    /**
     * Release the request.
     */
    public boolean releaseRequest(boolean keepAlive) {
        // On keep-alive the protocol is reset for the next request. Otherwise the socket is closed
        // and the instance returned to the pool.
        if (keepAlive) {
            req.recycleForNextRequest();
        } else {
            try {
                close();
            } catch (IOException ignore) {
            }
        }
        return keepAlive;
    }

    /**
     * Close the Connection.
     */
    public void close() throws IOException {
        // The null check makes a second close a no-op, so the instance is offered to the pool only
        // once.
        if (socket != null) {
            socket.close();
            recycle();
        }
    }

    public void recycle() {
        super.recycle();
        req.recycle();
        socket = null;
        out = null;
        // Offered only after socket and out are cleared.
        connPool.offer(this);
    }
}
