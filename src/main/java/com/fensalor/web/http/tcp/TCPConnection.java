/*
 * Exposes the address, port and security details of a connection by reading them from the socket
 * that each subclass supplies through getSocket. Every accessor calls getSocket again, so it must
 * return a non-null socket whenever these methods are used.
 */
package com.fensalor.web.http.tcp;

import com.fensalor.server.VMOptions;
import com.fensalor.web.http.AbstractConnection;
import com.fensalor.web.http.Endpoint;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

/**
 * This represents a connection over a TCP socket.
 */
public abstract class TCPConnection extends AbstractConnection {

    public TCPConnection(Endpoint endpoint) {
        super(endpoint);
    }

    /**
     * Gets the socket.
     */
    public abstract java.net.Socket getSocket();

    // ----------------------------------------------------------------------

    public InetAddress getLocalAddress() {
        return getSocket().getLocalAddress();
    }

    public int getLocalPort() {
        return getSocket().getLocalPort();
    }

    public String getRemoteAddr() {
        return getSocket().getInetAddress().getHostAddress();
    }

    /**
     * A reverse DNS lookup happens only when lookups are enabled in VMOptions. Otherwise the
     * numeric address text is returned, the same as getRemoteAddr.
     */
    public String getRemoteHost() {
        if (VMOptions.enableLookups())
            return getSocket().getInetAddress().getHostName();
        else
            return getRemoteAddr();
    }

    public int getRemotePort() {
        return getSocket().getPort();
    }

    /**
     * True only when the supplied socket is an SSLSocket instance.
     */
    public boolean isSecure() {
        return getSocket() instanceof SSLSocket;
    }    

    // ----------------------------------------------------------------------

    public String toString() {
        return "TCPConnection [" + getSocket() + "," + super.toString() + "]";
    }
    
    /**
     * Always reports zero bytes available at this level, whatever the socket holds.
     */
    public int socketInputStreamAvailable() throws IOException {
        return 0;
    }
    

}
