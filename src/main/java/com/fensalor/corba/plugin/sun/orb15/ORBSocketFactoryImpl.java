/*
 * Creates the plain and SSL sockets the Sun ORB uses for listening and for outgoing calls,
 * choosing by the type string the ORB passes in. Plain sockets follow the ORB's configured socket
 * type, either an NIO channel's socket or a classic socket, so setORB must run before any plain
 * socket is made. SSL sockets come from the muxer's factories when a muxer exists, and otherwise
 * from the JVM default SSL factories. Client sockets from the plain path and all accepted sockets
 * get TCP_NODELAY.
 */
package com.fensalor.corba.plugin.sun.orb15;

import com.fensalor.net.Muxer;
import com.sun.corba.se.pept.transport.Acceptor;
import com.sun.corba.se.spi.orb.ORB;
import com.sun.corba.se.spi.transport.ORBSocketFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * An ORBSocketFactory creating plain and SSL ORB sockets.
 */
public class ORBSocketFactoryImpl implements ORBSocketFactory
{
    /**
     * Set through setORB; the plain-socket paths read its configuration and fail if it was never
     * set.
     */
    private ORB orb;

    /**
     * Constructor.
     */
    public ORBSocketFactoryImpl()
    {
    }

    /**
     * Sets the ORB.
     */
    public void setORB(ORB orb)
    {
        this.orb = orb;
    }

    /**
     * Create a server socket.
     */
    public ServerSocket createServerSocket(String type, InetSocketAddress inetSocketAddress)
        throws IOException
    {
        // The match is exact and case-sensitive; any type other than "SSL" gets a plain server
        // socket.
        if (type.equals("SSL")) {
            // Only the port is used, so the SSL server socket binds to the wildcard address, not
            // to the requested host.
            return createSSLServerSocket(inetSocketAddress.getPort());
        }
        return createServerSocket(inetSocketAddress);
    }

    /**
     * Create a client socket.
     */
    public Socket createSocket(String type, InetSocketAddress inetSocketAddress)
        throws IOException
    {
        if (type.equals("SSL")) {
            // SSL client sockets take the host name and port rather than the resolved address.
            return createSSLSocket(inetSocketAddress.getHostName(),
                    inetSocketAddress.getPort());
        }
        return createSocket(inetSocketAddress);
    }

    private ServerSocket createServerSocket(InetSocketAddress inetSocketAddress)
        throws IOException
    {
        ServerSocket serverSocket;

        // Uses the acceptor socket type from the ORB's configuration; any value other than
        // "SocketChannel" falls back to a classic server socket.
        if (orb.getORBData().acceptorSocketType().equals("SocketChannel")) {
            ServerSocketChannel serverSocketChannel = ServerSocketChannel.open();
            serverSocket =  serverSocketChannel.socket();
        } else { // DefaultSocket
            serverSocket = new ServerSocket();
        }

        // Both branches create an unbound socket, so binding happens here for each.
        serverSocket.bind(inetSocketAddress);
        return serverSocket;
    }

    private Socket createSocket(InetSocketAddress inetSocketAddress)
            throws IOException
    {
        Socket socket;

        if (orb.getORBData().connectionSocketType().equals("SocketChannel")) {
            // Opening with an address connects at once and blocks until the connection is made.
            SocketChannel socketChannel = SocketChannel.open(inetSocketAddress);
            socket = socketChannel.socket();
        } else {
            socket = new Socket(inetSocketAddress.getHostName(), 
                    inetSocketAddress.getPort());
        }

        // Nagle's algorithm is turned off so small GIOP messages are sent without delay.
        socket.setTcpNoDelay(true);
        return socket;
    }

    private ServerSocket createSSLServerSocket(int port)
        throws IOException
    {
        Muxer muxer = Muxer.getMuxer();
        ServerSocketFactory factory;

        if (muxer != null) {
            factory = muxer.getSSLServerSocketFactory();
        } else {
            factory= SSLServerSocketFactory.getDefault();
        }

        // The cast throws ClassCastException if the muxer's factory returns a server socket that
        // is not SSL.
        return (SSLServerSocket)factory.createServerSocket(port);
    }

    private Socket createSSLSocket(String host, int port)
        throws IOException
    {
        Muxer muxer = Muxer.getMuxer();
        SocketFactory factory;

        if (muxer != null) {
            factory = muxer.getSSLSocketFactory();
        } else {
            factory= SSLSocketFactory.getDefault();
        }

        return factory.createSocket(host, port);
    }

    /**
     * Set socket options for the given <code>socket</code> being return from
     * <code>serverSocket</code> via <code>accept</code> method.
     */
    public void setAcceptedSocketOptions(Acceptor acceptor,
            ServerSocket serverSocket, Socket socket)
            throws SocketException
    {
        // Accepted sockets get the same no-delay setting as outgoing ones.
        socket.setTcpNoDelay(true);
    }
}
