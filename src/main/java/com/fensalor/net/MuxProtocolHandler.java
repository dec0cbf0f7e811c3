package com.fensalor.net;

import java.io.IOException;
import java.net.Socket;

/**
 * This interface must be implemented by vendors to
 * process incoming connections to MUX services.
 *
 * @see com.fensalor.net.Muxer
 */
public interface MuxProtocolHandler {
    /**
     * The Muxer calls this method to process the incoming
     * connection over the protocol the handler has been
     * registered for.
     */
    public void handleConnection(String protocol, Socket socket) throws IOException;
}
