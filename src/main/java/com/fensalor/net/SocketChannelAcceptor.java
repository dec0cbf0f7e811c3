package com.fensalor.net;

import java.nio.channels.SocketChannel;

/**
 * Receives socket channels that are already connected.
 */
public interface SocketChannelAcceptor {
    /**
     * Passes the connected socket channel to this socket channel acceptor.
     */
    void acceptSocketChannel(SocketChannel sc);
}
