/*
 * Creates the plain and SSL sockets the ORB uses; ORBFactoryImpl names this class in the ORB's
 * socket factory property. The type string picks the path: "SSL" goes to SSL factories taken from
 * the muxer when one exists, and any other value gets a plain socket. For plain sockets the ORB
 * data settings choose between an NIO channel socket and an ordinary java.net socket. setORB must
 * run before any plain socket is made, because those paths read the ORB's data.
 */
package com.fensalor.corba.plugin.ee;

import com.fensalor.corba.ee.pept.transport.Acceptor;
import com.fensalor.corba.ee.spi.orb.ORB;
import com.fensalor.corba.ee.spi.transport.ORBSocketFactory;
import com.fensalor.net.Muxer;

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

public class ORBSocketFactoryImpl implements ORBSocketFactory {
    private ORB orb;

    public void setORB(ORB orb) {
        this.orb = orb;
    }

    public ServerSocket createServerSocket(String type,
                                           InetSocketAddress inetSocketAddress)
        throws IOException
    {
        // For SSL only the port is used, so the server socket listens on all local addresses
        // rather than the host in inetSocketAddress.
        if (type.equals("SSL")) {
            return createSSLServerSocket(inetSocketAddress.getPort());
        } else {
            return createServerSocket(inetSocketAddress);
        }
    }

    public Socket createSocket(String type, InetSocketAddress inetSocketAddress)
        throws IOException
    {
        if (type.equals("SSL")) {
            return createSSLSocket(inetSocketAddress.getHostName(),
                                   inetSocketAddress.getPort());
        } else {
            return createSocket(inetSocketAddress);
        }
    }

    private ServerSocket createServerSocket(InetSocketAddress inetSocketAddress)
        throws IOException
    {
        ServerSocket serverSocket;
        // When the acceptor type is "SocketChannel", the server socket is taken from an opened
        // ServerSocketChannel, so getChannel() on it returns that channel; a plain ServerSocket
        // has none.
        if (orb.getORBData().acceptorSocketType()
                .equals("SocketChannel")) {
            ServerSocketChannel serverSocketChannel =
                ServerSocketChannel.open();
            serverSocket = serverSocketChannel.socket();
        } else {
            serverSocket = new ServerSocket();
        }
        // Binding happens after creation, in one step that serves both socket kinds.
        serverSocket.bind(inetSocketAddress);
        return serverSocket;
    }

    private Socket createSocket(InetSocketAddress inetSocketAddress)
        throws IOException
    {
        Socket socket;
        if (orb.getORBData().connectionSocketType()
                .equals("SocketChannel")) {
            SocketChannel socketChannel =
                SocketChannel.open(inetSocketAddress);
            socket = socketChannel.socket();
        } else {
            socket = new Socket(inetSocketAddress.getHostName(), 
                                inetSocketAddress.getPort());
        }
        // Disabling Nagle's algorithm sends small request and reply messages at once instead of
        // holding them for coalescing.
        socket.setTcpNoDelay(true);
        return socket;
    }

    private ServerSocket createSSLServerSocket(int port)
        throws IOException
    {
        Muxer muxer = Muxer.getMuxer();
        ServerSocketFactory factory;
        if (muxer != null)
            factory = muxer.getSSLServerSocketFactory();
        else
            factory = SSLServerSocketFactory.getDefault();
        // The cast requires the chosen factory to produce SSLServerSocket instances; any other
        // socket type throws ClassCastException here.
        return (SSLServerSocket) factory.createServerSocket(port);
    }

    private Socket createSSLSocket(String host, int port)
        throws IOException
    {
        Muxer muxer = Muxer.getMuxer();
        SocketFactory factory;
        if (muxer != null)
            factory = muxer.getSSLSocketFactory();
        else
            factory = SSLSocketFactory.getDefault();
        return factory.createSocket(host, port);
    }

    public void setAcceptedSocketOptions(Acceptor acceptor,
                                         ServerSocket serverSocket,
                                         Socket socket)
        throws SocketException
    {
        // Accepted sockets get the same no-delay setting as outgoing plain sockets, so both
        // directions of a connection behave alike.
        socket.setTcpNoDelay(true);
    }
}
