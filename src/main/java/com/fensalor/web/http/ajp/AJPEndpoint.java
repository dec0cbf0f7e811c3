package com.fensalor.web.http.ajp;

import com.fensalor.net.ListenerThread;
import com.fensalor.net.SocketAdaptor;
import com.fensalor.web.http.Connection;
import com.fensalor.web.http.Server;
import com.fensalor.web.http.tcp.TCPEndpoint;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Endpoint that accepts AJP connections. The type selects the version for blocking connections,
 * while NIO connections always use AJP 1.3.
 */
public class AJPEndpoint extends TCPEndpoint implements AJPEndpointMBean {
    public static final String SERVICE_NAME = "AJPEndpoint";

    /**
     * Default protocol type.
     */
    private static final String DEFAULT_PROTOCOL_TYPE = "AJP13";

    /**
     * Default protocol version.
     */
    private static final int DEFAULT_PROTOCOL_VERSION = AJPProtocol.AJP_1_3;

    private int version = DEFAULT_PROTOCOL_VERSION;

    private String type = DEFAULT_PROTOCOL_TYPE;

    /**
     * Defaults to the JVM's platform encoding.
     */
    private String encoding = System.getProperty("file.encoding");

    /**
     * Constructor.
     */
    public AJPEndpoint() {
        super(SERVICE_NAME);
    }

    /**
     * Constructor.
     * 
     * @param intf   the interface address
     * @param port   the port number
     * @param backlog the backlog
     */
    public AJPEndpoint(String intf, int port, int backlog) {
	super(SERVICE_NAME, intf, port, backlog);
    }

    /**
     * Constructor.
     * 
     * @param intf    the interface address
     * @param port    the port number
     * @param backlog the backlog
     * @param type    the type
     */
    public AJPEndpoint(String intf, int port, int backlog, String type) {
	super(SERVICE_NAME, intf, port, backlog);
	setType(type);
    }

    /**
     * Create a listener.
     * 
     * @param port the port number
     * @param backlog the backlog
     * @param bindAddress the bind address
     * @return   the new created listener
     * @throws IOException on read/write failure
     */
    protected ListenerThread createListener(int port, int backlog, InetAddress bindAddress) throws IOException {
	return createListener(port, backlog, bindAddress, "AJPListener");
    }

    /**
     * handleNIOConnection.
     * 
     * @param server to handle the NIO connection 
     * @param socket nio socketAdaptor 
     */
    protected void handleNIOConnection(Server server, SocketAdaptor socket) {
	AJP13NIOConnection con = AJP13NIOConnection.getInstance(this, socket);
	// The handler is registered with a reactor before any input is processed on this thread.
	reactorManager.assignReactorFor(con.getReactorHandler(), false);
	try {
	    // Any failure on the first read aborts the connection instead of reaching the listener.
	    con.processInput(true);
	} catch (Throwable e) {
	    if (log.isDebugable())
		log.debug("Error occurred while process input for socket " + socket, e);
	    con.abort();
	}
    }

    /**
     * handleBIOConnection.
     * 
     * @param server to handle the BIO connection 
     * @param socket bio socket 
     */
    protected void handleBIOConnection(Server server, Socket socket) {
	// Uses the version chosen by setType, which is AJP 1.3 unless changed.
	Connection con = AJPBIOConnection.getInstance(this, socket, version);
	server.handleConnection(con);
    }

    /**
     * handleNBConnection.
     * 
     * @param server to handle the NIO connection.
     * @param socket nio socketAdaptor 
     */
    protected void handleNBConnection(Server server, SocketAdaptor socket) {
	// Non-blocking connections go through the same path as NIO ones.
	handleNIOConnection(server, socket);
    }

    /**
     * Matching ignores case. An unrecognised name leaves the version as it was, and a null name
     * throws NullPointerException.
     */
    private void setProtocol(String protocol) {
	if (protocol.equalsIgnoreCase("AJP12")) {
	    version = AJPProtocol.AJP_1_2;
	} else if (protocol.equalsIgnoreCase("AJP13")) {
	    version = AJPProtocol.AJP_1_3;
	} else if (protocol.equalsIgnoreCase("AJP14")) {
	    version = AJPProtocol.AJP_1_4;
	}
    }

    public String getType() {
	return type;
    }

    /**
     * The type is stored as given, so getType can report a name that did not change the version.
     */
    public void setType(String type) {
	this.type = type;
	setProtocol(type);
    }

    public String getURIEncoding() {
	return encoding;
    }

    public void setURIEncoding(String encoding) {
	this.encoding = encoding;
    }

}
