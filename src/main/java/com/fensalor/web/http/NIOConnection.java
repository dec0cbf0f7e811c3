package com.fensalor.web.http;

import java.io.IOException;
import java.net.Socket;
import java.nio.channels.SelectionKey;

/**
 * Selector-driven connection: input is processed per selection key, and the connection records the
 * sub-selector that owns it.
 */
public interface NIOConnection extends Accessible
{
    /**
     * Get the <tt>Socket</tt> used by the connection.
     * @return the <tt>Socket</tt> used by the connection
     */
    Socket getSocket();

    /**
     * Process the input available on the connection for the given selection key.
     * @throws IOException Read I/O exception
     */
    boolean processInput(SelectionKey selkey, boolean isKeepAliveSocket) throws IOException;

    boolean isIdle();

    /**
     * Abort the connection.
     */
    void abort();

    HttpReaderThread.SubSelector getSelector();

    void setSelector(HttpReaderThread.SubSelector selector);
}
