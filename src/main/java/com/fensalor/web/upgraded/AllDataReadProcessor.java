/*
 * Runs when the channel reports end of stream: it marks reading finished, tells the read listener
 * that all data was read, and then hands the connection to the poller to close. The poller does
 * the closing on its own thread when it next drains its queue.
 */
package com.fensalor.web.upgraded;

import javax.servlet.ReadListener;

class AllDataReadProcessor extends Processor<ReadListener> {

    AllDataReadProcessor(UpgradedConnectionsPoller poller, UpgradedConnection conn, ReadListener listener) {
        super(poller, conn, null, listener);
    }

    @Override
    void begin() throws Throwable {
        connection.setReadFinished(true);
    }

    @Override
    void callback() throws Throwable {
        listener.onAllDataRead();
    }

    @Override
    void onError(Throwable t) {
        listener.onError(t);
    }

    @Override
    void end() throws Throwable {
        poller.connectionsToClose.add(connection);
    }
}
