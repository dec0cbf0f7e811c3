package com.fensalor.web.http.ajp;

import com.fensalor.util.UPool;
import com.fensalor.web.http.AbstractConnection;
import com.fensalor.web.http.HttpProtocol;
import com.fensalor.web.http.ajp12.AJP12Protocol;
import com.fensalor.web.http.ajp13.AJP13BIOProtocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Blocking connection that serves AJP 1.2 or 1.3 over a plain socket. It is pooled like the NIO
 * connection.
 */
public class AJPBIOConnection extends AbstractConnection {
    private static final UPool<AJPBIOConnection> connPool = new UPool<AJPBIOConnection>();

    private Socket socket;

    private int version;

    private AJPProtocol req;

    public static AJPBIOConnection getInstance(AJPEndpoint endpoint, Socket socket, int version) {
	AJPBIOConnection con = connPool.poll();
	if (con == null) {
	    con = new AJPBIOConnection(endpoint, socket, version);
	} else {
	    con.init(endpoint, socket, version);
	}
	return con;
    }

    AJPBIOConnection(AJPEndpoint endpoint, Socket socket, int version) {
	super(endpoint);
	this.socket = socket;
	this.version = version;

	req = newProtocol(version);
    }

    /**
     * init for connection pool.
     * 
     * @param endpoint The calling endpoint
     * @param socket The request socket
     * @param version The AJP version
     */
    void init(AJPEndpoint endpoint, Socket socket, int version) {
	super.init(endpoint);
	this.socket = socket;
	// A pooled connection keeps its protocol object when the version is unchanged and builds a new
	// one otherwise. An unsupported version throws before the version field changes.
	if (this.version != version) {
	    req = newProtocol(version);
	}
	this.version = version;
    }

    private AJPProtocol newProtocol(int version) {
	if (version == AJPProtocol.AJP_1_2) {
	    return new AJP12Protocol(this);
	} else if (version == AJPProtocol.AJP_1_3) {
	    return new AJP13BIOProtocol(this);
	} else {
	    // Only AJP_1_2 and AJP_1_3 get a protocol. Any other value, including AJP_1_4, ends here.
	    throw new IllegalArgumentException("not support version " + version);
	}
    }

    public Socket getSocket() {
	return socket;
    }

    public OutputStream getOutputStream() throws IOException {
	return req.getAJPOutputStream();
    }

    /**
     * Release the output stream when the response has been sent to the peer.
     * 
     * @exception IOException if an input/output error has occurred
     */
    public void releaseOutputStream() throws IOException {
    }

    public InputStream getInputStream() throws IOException {
	return req.getAJPInputStream();
    }

    /**
     * Release the input stream after each request.
     */
    public void releaseInputStream() {
    }

    /**
     * Gets next bio request and return it.
     * 
     * @return Returns the next http protocol request
     * @param timeout Max keep alive timeout
     * @exception IOException if an input/output error has occurred
     */
    public HttpProtocol getNextRequest(int timeout) throws IOException {
	// Blocks until the protocol has read one request from the socket stream.
	req.read(socket.getInputStream());
	return req;
    }

    /**
     * Releases the bio request and recycle it.
     * 
     * @param keepAlive true if current connection is keep-alive
     */
    public boolean releaseRequest(boolean keepAlive) {
	// Request state is cleared for reuse only when the connection stays open. The flag is returned
	// unchanged.
	if (keepAlive) {
	    req.recycleForNextRequest();
	}

	return keepAlive;
    }

    /**
     * Close this connection. This method will close the socket, and recycle the
     * connection to the connection pool.
     * 
     * @see #recycle()
     */
    public void close() throws IOException {
	// recycle sets the socket to null, so a second close does nothing and does not offer the
	// connection to the pool twice.
	if (socket != null) {
	    socket.close();
	    recycle();
	}
    }

    /**
     * Recycle the connection.
     */
    public void recycle() {
	super.recycle();
	req.recycle();
	socket = null;
	// Offered last, after the protocol is recycled and the socket released.
	connPool.offer(this);
    }

}
