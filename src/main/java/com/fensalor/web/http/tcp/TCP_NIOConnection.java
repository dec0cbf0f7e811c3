package com.fensalor.web.http.tcp;

import com.fensalor.net.SocketAdaptor;
import com.fensalor.util.UPool;
import com.fensalor.web.http.Endpoint;
import com.fensalor.web.http.HttpProtocol;
import com.fensalor.web.http.NioHandler;

import java.io.IOException;
import java.io.InputStream;

public class TCP_NIOConnection extends AbstractTCP_NIOConnection {
	/** Pool for recycling connections */
	private static final UPool<TCP_NIOConnection> connPool = new UPool<TCP_NIOConnection>();
	
    /** Http protocol */
    private TCP_NIOProtocol tcpNIOProtocol = null;

	
	/**
	 * Pooled instances skip the constructor, so init() must reset everything the constructor sets
	 * up.
	 */
	public static TCP_NIOConnection getInstance(Endpoint endpoint, SocketAdaptor socketAdaptor) {
		TCP_NIOConnection con = connPool.poll();
		if(con == null) {
			con  = new TCP_NIOConnection(endpoint, socketAdaptor);
		} else {
			//reinitial the connection
			con.init(endpoint, socketAdaptor);
		}
		
		return con;
	}

	  /**
	   * The constructor.
	   * @param endpoint the endpoint.
	   * @param socketAdaptor the socket adaptor.
	   */
    protected TCP_NIOConnection(Endpoint endpoint, SocketAdaptor socketAdaptor) {
    	super(endpoint, socketAdaptor);
    	// http and tcpNIOProtocol are one object, created once and kept across pooling.
    	http = tcpNIOProtocol = new TCP_NIOProtocol(this);
    	setReactorHandler(new NioHandler(this));
    }

    @Override
    protected void init(Endpoint endpoint, SocketAdaptor socketAdaptor) {
    	super.init(endpoint, socketAdaptor);
    	// The protocol re-reads its socket adaptor from this connection, so super.init() must run
    	// first.
    	tcpNIOProtocol.init();
    	this.getReactorHandler().init(this);
    }

	/**
	 * Gets the instance of the protocol.
	 * @throws IOException 
	 */
	public HttpProtocol getNextRequest(int timeout) throws IOException {
		// The timeout is not used; the one protocol object is returned.
		return http;
	}

		/**
		 * Read data from the socket.
		 * @return true if the request line and headers have been parsed and
		 *   the request is ready
		 * @throws IOException if any protocol error occurs.
		 */
		protected boolean read() throws IOException {
			return tcpNIOProtocol.read();	
		}

		public InputStream getInputStream() throws IOException {
			return tcpNIOProtocol.getInputStream();
		}

	  /**
	   * Peek current request.
	   */
	  public TCPProtocol peekCurrentRequest() {
	    return tcpNIOProtocol;
	  }
	  
	  public void recycle() {
		  super.recycle();
		  // Offered only after super.recycle(), so an instance taken from the pool is already
		  // reset.
		  connPool.offer(this);
	  }

	/**
	 * Returns true if some data has been read by Protocol and request process
	 * is not triggered
	 */
	protected boolean isReadSomeForRequest() {
		// Lets the caller tell an idle connection from one with a partly received request.
		return tcpNIOProtocol.isReadSomeForRequest();
	}
}
