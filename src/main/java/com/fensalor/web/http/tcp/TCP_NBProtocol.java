package com.fensalor.web.http.tcp;

import com.fensalor.net.SocketAdaptor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class TCP_NBProtocol extends TCPProtocol {
	/**current connection*/
    private TCP_NBConnection nbCon = null;
    
    /** A ByteBuffer which wraps the #buf */
    private ByteBuffer inputBuffer = ByteBuffer.wrap(buf);
    
	/** input socket adaptor */
    private SocketAdaptor socketAdaptor = null;
    
    /**  input stream for parsing the post data*/
    private InputStream inStream = null;
	  /**
	   * create a server side TCP protocol object.
	   */
	protected TCP_NBProtocol(TCPConnection con) {
		super(con);
		//Set the connection
		nbCon = (TCP_NBConnection)getConnection();
		// The adaptor is read here and again in init(); recycle() clears it, so init() must run
		// before this protocol reads again.
		socketAdaptor = nbCon.getSocketAdaptor();
	}
	
	public void init() {
		socketAdaptor = nbCon.getSocketAdaptor();
	}

	public void read() throws IOException {
	   parse();
	}
	
	/**
	 * parse input: http request line, http request header, prepare to receive post data 
	 * @throws IOException 
	 */
	public void parse() throws IOException {
	    parseRequestLine();
	    parseHeaders();
	    prepareRequest();
	}

	/**actual read method*/
	@Override
	protected int doRead(boolean block) throws IOException {
		int c;
		//read socket data
		if (inputBuffer.array() != buf) inputBuffer = ByteBuffer.wrap(buf); // fill() may replace buf
		inputBuffer.position(lastValid);
		c = socketAdaptor.read(inputBuffer);
	    // A zero-byte read with block set falls back to a wait on the connection, bounded by the
	    // socket timeout.
	    if (c == 0 && block){
	    	c = nbCon.readSocket(inputBuffer, socketAdaptor.getSoTimeout(), block);
	    } else {
		    nbCon.access();
	    }
	    return c;
	}
	
	public InputStream getInputStream() {
		if(inStream == null) {
			inStream = new BufferedInputStream();
		}
		return inStream;
	}
	
	/**
	 * Recycle the TCP protocol
	 */
	@Override
	public void recycle() {
		super.recycle();
		socketAdaptor = null;
	}
	
	@Override
	protected boolean isSendFile() {
		// With no serverConfig, send-file is treated as off.
		return serverConfig == null? false: serverConfig.isSendFile();
	}

}
