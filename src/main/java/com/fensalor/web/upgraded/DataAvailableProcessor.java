/*
 * Delivers a read event to the servlet ReadListener on a pool thread. begin marks the connection
 * readable and binds the input stream to the channel, and then the listener reads. end unbinds the
 * stream and re-arms OP_READ, which the poller cleared before it scheduled this task.
 */
package com.fensalor.web.upgraded;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import javax.servlet.ReadListener;

class DataAvailableProcessor extends Processor<ReadListener> {

    DataAvailableProcessor(UpgradedConnectionsPoller poller,
            UpgradedConnection conn, SocketChannel channel, ReadListener listener) {
        super(poller, conn, channel, listener);
    }

    @Override
    void begin() throws Throwable {
        connection.updateLastAccess();
        connection.setReadReady(true);
        connection.getInputStream().setContext(channel, poller);
    }

    @Override
    void callback() throws Throwable {
        listener.onDataAvailable();
    }

    @Override
    void onError(Throwable t) {
        listener.onError(t);
    }

    @Override
    void end() throws Throwable {
        // A closed connection has already released its stream context and cancelled its key, so
        // there is nothing to restore.
        if (connection.isClosed()) {
            return;
        }
        connection.setReadReady(false);
        connection.getInputStream().setContext(null, null);
        if (channel.isOpen() && channel.isRegistered()) {
            SelectionKey key = channel.keyFor(poller.selector);
            if (key != null && key.isValid()) {
                key.interestOps(key.interestOps() | SelectionKey.OP_READ);
                // Wakes the selector so the changed interest set applies right away instead of
                // after the current select times out.
                poller.selector.wakeup();
            }
        }
    }
}
