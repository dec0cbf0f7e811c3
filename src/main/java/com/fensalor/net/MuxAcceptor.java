package com.fensalor.net;

import java.io.IOException;
import java.net.Socket;

/**
 * This interface must be implemented by vendors to
 * process incoming connections to MUX services.
 *
 * @see com.fensalor.net.MuxServerSocket
 */
public interface MuxAcceptor {
    /**
     * Tests if this acceptor accepts connections with the given
     * initial inbuf, which contains the first couple of input
     * bytes received on an incoming connection.
     *
     * @param  inbuf The input buffer
     *
     * @return <code>true</code> if the acceptor wants to process
     *                           a connection
     *
     * @throws java.io.IOException On I/O error
     */
    public boolean acceptConnection(InputBuffer inbuf) throws IOException;

    /**
     * The Muxer calls this method to process the incoming connection.
     */
    public void handleConnection(Socket socket);
}
