/*
 * Runs a write listener's onWritePossible for an upgraded connection through the begin, callback,
 * onError and end hooks of Processor: begin refreshes the connection's last-access time, and end
 * flushes the connection's output stream so that bytes the listener buffered reach the socket.
 */
package com.fensalor.web.upgraded;

import java.nio.channels.SocketChannel;

import javax.servlet.WriteListener;

class WritePossibleProcessor extends Processor<WriteListener> {
    WritePossibleProcessor(UpgradedConnectionsPoller poller,
                           UpgradedConnection connection,
                           SocketChannel channel,
                           WriteListener listener) {
        super(poller, connection, channel, listener);
    }

    void begin() throws Throwable {
        connection.updateLastAccess();
    }

    void callback() throws Throwable {
        listener.onWritePossible();
    }

    void onError(Throwable ex) {
        listener.onError(ex);
    }

    void end() throws Throwable {
        UpgradedServletOutputStream out = connection.getOutputStream();
        out.flush();
    }
}
