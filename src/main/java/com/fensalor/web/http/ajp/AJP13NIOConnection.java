package com.fensalor.web.http.ajp;

import com.fensalor.net.SocketAdaptor;
import com.fensalor.util.UPool;
import com.fensalor.web.http.Endpoint;
import com.fensalor.web.http.ajp13.AJP13NIOProtocol;
import com.fensalor.web.http.tcp.AbstractTCP_NIOConnection;
import com.fensalor.web.http.tcp.NioConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * NIO connection that speaks AJP 1.3. Instances are pooled: getInstance takes one from the pool
 * and recycle puts it back.
 */
public class AJP13NIOConnection extends AbstractTCP_NIOConnection implements NioConnection {
    /**
     * Pool of recycled connections.
     */
    private static final UPool<AJP13NIOConnection> connPool = new UPool<AJP13NIOConnection>();

    private AJP13NIOProtocol ajp13nioProtocol = null;

    /**
     * A pooled instance keeps the protocol and handler objects it was built with. Only its
     * endpoint and socket are rebound.
     */
    public static AJP13NIOConnection getInstance(Endpoint endpoint, SocketAdaptor socketAdaptor) {
	AJP13NIOConnection con = connPool.poll();
	if (con == null) {
	    con = new AJP13NIOConnection(endpoint, socketAdaptor);
	} else {
	    con.init(endpoint, socketAdaptor);
	}
	return con;
    }

    public AJP13NIOConnection(Endpoint endpoint, SocketAdaptor socketAdaptor) {
	super(endpoint, socketAdaptor);
	// One protocol object fills both the inherited http field and the typed field, so both see the
	// same request state.
	this.http = this.ajp13nioProtocol = new AJP13NIOProtocol(this);
	setReactorHandler(new AJPNioHandler(this));
    }

    /**
     * init for connection pool.
     * 
     * @param endpoint The calling endpoint
     * @param socketAdaptor The request socket
     */
    protected void init(Endpoint endpoint, SocketAdaptor socketAdaptor) {
	super.init(endpoint, socketAdaptor);
	// The handler built in the constructor is reused. It is rebound to this connection rather than
	// replaced.
	getReactorHandler().init(this);
    }

    /**
     * Read request data from the next request.
     * 
     * @return the result of the protocol read
     * @exception IOException on error
     */
    protected boolean read() throws IOException {
	return ajp13nioProtocol.read();
    }

    public InputStream getNIOConnInputStream() throws IOException {
	return nioCon.getInputStream();
    }

    /**
     * Gets the nIO conn output stream.
     * 
     * @return OutputStream   
     * 
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public OutputStream getNIOConnOutputStream() throws IOException {
	return nioCon.getOutputStream();
    }

    public OutputStream getOutputStream() throws IOException {
	return ajp13nioProtocol.getAJPOutputStream();
    }

    public Socket getSocket() {
	// Returns null when no channel is set.
	if (channel == null)
	    return null;

	return channel.socket();
    }

    public InputStream getInputStream() throws IOException {
	return ajp13nioProtocol.getAJPInputStream();
    }

    /**
     * Recycle the connection and return it to the pool.
     */
    public void recycle() {
	super.recycle();
	// The connection is offered only after super.recycle has cleared its state, so it is never
	// handed out half reset.
	connPool.offer(this);
    }

    /**
     * return the true if a request has start to read.
     * 
     * @return boolean if a request has start to read.
     */
    protected boolean isReadSomeForRequest() {
	return ajp13nioProtocol.isReadSomeForRequest();
    }
}
