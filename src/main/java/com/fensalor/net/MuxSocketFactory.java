package com.fensalor.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

/**
 * Instances of a MuxSocketFactory produce socket connections over the MUX
 * protocol.
 */
public class MuxSocketFactory {

    /**
     * factory opens the plain TCP socket; protocol is passed to MuxSocket.connect for every socket
     * this factory returns.
     */
    private SocketFactory factory;
    private String protocol;

    /**
     * Construct a MuxSocketFactory with the specified socket factory and
     * the protocol type.
     *
     * @param factory the specified socket factory.
     * @param protocol string indicating the protocol type.
     */
    public MuxSocketFactory(SocketFactory factory, String protocol) {
	this.factory = factory;
	this.protocol = protocol;
    }

    /**
     * Construct a MuxSocketFactory with the default socket factory
     * and the specified protocol type.
     *
     * @param protocol string indicating the protocol type.
     */
    public MuxSocketFactory(String protocol) {
	// Same as the two-argument constructor, but the plain sockets come from the platform default
	// SocketFactory.
	this.factory = SocketFactory.getDefault();
	this.protocol = protocol;
    }

    /**
     * Create a socket for the specified host and port and return the 
     * initiated socket.
     *
     * @param host The specified host
     * @param port The specified port
     */
    public Socket createSocket(String host, int port)
	throws IOException, UnknownHostException
    {
	return connect(factory.createSocket(host, port));
    }

    /**
     * Create a socket for the specified host and port and a local host
     * and local port.  This socket is then returned. The local host and
     * port arguments are used to reach the host.
     *
     * @param host The specified host
     * @param port The specified port
     * @param clientHost The local host name to use for making the connection
     * @param clientPort The local port number to use for making the connection
     */
    public Socket createSocket(String host, int port, InetAddress clientHost,
	int clientPort) throws IOException, UnknownHostException
    {
	return connect(factory.createSocket(host, port, clientHost, clientPort));
    }

    /**
     * Create a socket for the specified host and port and return the 
     * initiated socket.
     *
     * @param host The specified host
     * @param port The specified port
     */
    public Socket createSocket(InetAddress host, int port) throws IOException {
	return connect(factory.createSocket(host, port));
    }

    /**
     * Create a socket for the specified host and port and a local host
     * and local port.  This socket is then returned. The local host and
     * port arguments are used to reach the host.
     *
     * @param host The specified host
     * @param port The specified port
     * @param clientHost The local host name to use for making the connection
     * @param clientPort The local port number to use for making the connection
     */
    public Socket createSocket(InetAddress host, int port,
	InetAddress clientHost, int clientPort) throws IOException
    {
	return connect(factory.createSocket(host, port, clientHost, clientPort));
    }

    /**
     * Hands the socket out only after MuxSocket.connect has run on it with this factory's
     * protocol; a socket whose connect fails is closed before the exception propagates.
     */
    private Socket connect(Socket sock) throws IOException {
	try {
	    MuxSocket.connect(sock, protocol);
	    return sock;
	} catch (IOException ex) {
	    sock.close();
	    throw ex;
	}
    }
}
