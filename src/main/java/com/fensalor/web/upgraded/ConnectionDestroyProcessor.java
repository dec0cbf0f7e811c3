/*
 * Tears down an upgraded connection after a read failure. It waits, calls the upgrade handler's
 * destroy and logs any error, then queues the connection for the poller to close.
 */
package com.fensalor.web.upgraded;

import javax.servlet.http.HttpUpgradeHandler;

public class ConnectionDestroyProcessor extends Processor<HttpUpgradeHandler> {

    ConnectionDestroyProcessor(UpgradedConnectionsPoller poller, UpgradedConnection conn, HttpUpgradeHandler listener) {
        // No channel is passed because this task neither reads nor writes.
        super(poller, conn, null, listener);
    }

    @Override
    void begin() throws Throwable {
        // 延迟一段时间后再销毁HttpUpgradeHandler
        Thread.sleep(1000);
    }

    @Override
    void callback() throws Throwable {
        listener.destroy();
    }

    @Override
    void onError(Throwable t) {
        poller.logger.error("Error occured while destroying upgraded connection.", t);
    }

    @Override
    void end() throws Throwable {
        poller.connectionsToClose.add(connection);
    }
}
