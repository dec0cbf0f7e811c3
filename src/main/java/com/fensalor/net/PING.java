package com.fensalor.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * PING can be used to determine if a server is running. It connects to the
 * server and returns the server name and port number if the server is running
 * successfully otherwise an IOException is thrown.
 */

public final class PING {
 
    /**
     * A reply line starting with this text carries the server address after it.
     */
    private static String ADDRESS_PREFIX = "Address: ";

    // Server is start pending
    private static final int SERVER_START_PENDING = 0;
    // Server is running
    private static final int SERVER_RUNNING = 1;

    /**
     * Queries a web server.
     *
     * @param host host name of the server.
     * @param port port number of the server.
     *
     * @return end point object containing host:port address of the server.
     *
     * @throws IOException if error occurred while creating socket connection.
     */
    public static Endpoint query(String host, int port) throws IOException {
	// The returned endpoint pairs the address the server reports with the port that was queried.
	MuxSocket socket = new MuxSocket(host, port, "ping");
	try {
	    String addr = getPingResponse(socket);
	    return new Endpoint(addr, port);
	} finally {
	    socket.close();
	}
    }

    /**
     * Returns the status of a web server.
     *
     * @param host host name of the server.
     * @param port port number of the server.
     *
     * @param timeout timeout in milliseconds.
     *
     * @return end point object containing host:port address of the server.
     *
     * @throws IOException if error occurred while creating socket connection.
     */
    public static Endpoint query(String host, int port, int timeout)
        throws IOException
    {
	// timeout is the connect timeout in milliseconds. The socket is closed in finally even when
	// the query throws.
	Socket socket = new Socket();
	try {
	    socket.connect(new InetSocketAddress(host, port), timeout);
	    return query(socket);
	} finally {
	    socket.close();
	}
    }

    /**
     * Returns the status of a web server.
     *
     * @param host host address of the server.
     * @param port port number of the server.
     *
     * @return end point object containing host:port address of the server.
     *
     * @throws IOException if error occurred while creating socket connection.
     */
    public static Endpoint query(InetAddress host, int port)
        throws IOException
    {
	MuxSocket socket = new MuxSocket(host, port, "ping");
	try {
	    String addr = getPingResponse(socket);
	    return new Endpoint(addr, port);
	} finally {
	    socket.close();
	}
    }

    /**
     * Returns the status of a web server.
     *
     * @param socket socket for server.
     *
     * @return end point object containing host:port address of the server.
     *
     * @throws IOException if error occurred.
     */
    public static Endpoint query(Socket socket) throws IOException {
	// Switches the already connected socket to the ping protocol; the endpoint uses the socket's
	// remote port.
	MuxSocket.connect(socket, "ping");
	String addr = getPingResponse(socket);
	return new Endpoint(addr, socket.getPort());
    }

    /**
     * Reads the ping response from the passed socket and returns the
     * address following the address prefix.
     */
    private static String getPingResponse(Socket socket) throws IOException {
	// Lines end with LF or CRLF. The first line starting with the prefix wins and its remainder is
	// trimmed, so "Address:  a \r\n" yields "a".
	InputStream in = socket.getInputStream();
	StringBuffer replyBuf = new StringBuffer();
	int c;
	while ((c = in.read()) != -1) {
	    // A CR not followed by LF is kept as part of the line
	    if (c == '\r' && (c = in.read()) != '\n')
		replyBuf.append('\r');
	    if (c == '\n') {
		String reply = replyBuf.toString();
		replyBuf.setLength(0);
		if (reply.startsWith(ADDRESS_PREFIX))
		    return reply.substring(ADDRESS_PREFIX.length()).trim();
	    } else
		replyBuf.append((char)c);
	}
	// The stream ended with no address line: returns the text after the last line break, empty if
	// there was none.
	return replyBuf.toString();
    }

    /**
     * Method useful for testing, takes two arguments: Host name and
     * port number. This methods prints out the end point address of the server
     * if it is running successfully. If there is an errors while retriving the
     * server status, then it prints the stack trace.
     */
    public static void main(String[] args) {
	try {
	    // Expects args[0] as host and args[1] as port; a missing or bad argument ends up as a
	    // printed stack trace.
	    String host = args[0];
	    int port = Integer.parseInt(args[1]);
	    Endpoint ep = query(host, port);
	    System.out.println(ep.toURLString("http"));
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    /**
     * Queries the status of MUX server.
     *
     * @param host host name of the MUX server.
     * @param port port of the MUX server.
     *
     * @return integer indicating the status of MUX server, return
     *	       SERVER_RUNNING if the server is running otherwise
     *	       SERVER_START_PENDING.
     *
     * @throws IOException in case of errors.
     */
    public static int query2(String host, int port) throws IOException {
	// Default connect timeout is 60 * 60 * 1000 = 3,600,000 ms, one hour.
	return query2(host, port, 60 * 60 * 1000);
    }

    /**
     * Queries the status of MUX server.
     *
     * @param host host name of the MUX server.
     * @param port port of the MUX server.
     * @param timeout timeout in milliseconds.
     *
     * @return integer indicating the status of MUX server, return
     *	       SERVER_RUNNING if the server is running otherwise
     *	       SERVER_START_PENDING.
     *
     * @throws IOException in case of errors.
     */
    public static int query2(String host, int port, int timeout)
        throws IOException
    {
    	Socket socket = null;
    	try {
	    // The socket is closed in finally once created, including when connect or the query fails.
	    socket = new Socket();
	    socket.connect(new InetSocketAddress(host, port), timeout);
	    return query2(socket);
	} finally {
	    if (socket != null)
		socket.close();
	}
    }

    private static int query2(Socket socket) throws IOException {
	OutputStream out = null;
	InputStream in = null;

	try {
	    out = socket.getOutputStream();
	    in = socket.getInputStream();

	    // The request is encoded with the platform default charset.
	    byte[] bytes = "MUX ping\r\n".getBytes();
	    out.write(bytes);
	    out.flush();

	    // read the server status
	    StringBuffer replyBuf = new StringBuffer();
	    int c;
	    // Reads until the server closes the stream, so this returns only after end of stream.
	    while ((c = in.read()) != -1)
		replyBuf.append((char)c);
	    String result = replyBuf.toString();
	    // Any reply containing "running" anywhere counts as running.
	    if (result.indexOf("running") != -1)
		return SERVER_RUNNING;
	    else
		return SERVER_START_PENDING;
	} finally {
	    // Closing either socket stream also closes the socket.
	    if (in != null)
		in.close();
	    if (out != null)
		out.close();
	}
    }    
}
