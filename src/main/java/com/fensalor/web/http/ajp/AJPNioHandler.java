package com.fensalor.web.http.ajp;

import com.fensalor.logging.Logger;
import com.fensalor.web.http.ReactorHandler;
import com.fensalor.web.http.tcp.NioConnection;

public class AJPNioHandler extends ReactorHandler {
    private static final Logger log = Logger.getLogger("web.NioHandler");

    /**
     * Constructor.
     * 
     * @param connection nioConnection for nio
     */
    public AJPNioHandler(NioConnection connection) {
	super(connection);
    }

    /**
     * Processes pending input of the connection, aborting it on any error.
     */
    public void handle() {
	// Assumes the connection is an AJP13NIOConnection; any other type throws ClassCastException.
	final AJP13NIOConnection con = (AJP13NIOConnection) this.getNioConnection();
	con.access();
	try {
	    // Throwable is caught so an error aborts only this connection and does not escape the
	    // handler.
	    con.processInput(true);
	} catch (Throwable e) {
	    if (log.isDebugable())
		log.debug("Error occurred while process input for socket " + con.getSocket(), e);
	    con.abort();
	}
    }
}
