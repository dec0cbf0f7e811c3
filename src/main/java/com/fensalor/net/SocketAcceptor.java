package com.fensalor.net;

import java.net.Socket;

/**
 * Receives sockets that are already connected.
 */
public interface SocketAcceptor {
    /**
     * Passes the connected socket to this socket acceptor.
     */
    void acceptSocket(Socket socket);
}
